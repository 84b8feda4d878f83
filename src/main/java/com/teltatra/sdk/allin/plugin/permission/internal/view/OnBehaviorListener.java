package com.teltatra.sdk.allin.plugin.permission.internal.view;

/**
 * The user's answer to one of the permission plugin's dialogs.
 */
public interface OnBehaviorListener {

    void onConfirm();

    void onCancel();
}
