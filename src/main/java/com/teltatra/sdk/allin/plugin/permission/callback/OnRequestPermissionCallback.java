package com.teltatra.sdk.allin.plugin.permission.callback;

import com.teltatra.sdk.allin.plugin.permission.internal.entity.SinglePermissionResult;

/**
 * Result of a permission request, one call per requested permission, on the main thread.
 */
public abstract class OnRequestPermissionCallback {

    public void onSinglePermission(SinglePermissionResult singlePermissionResult) {
    }
}
