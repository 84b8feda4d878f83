package com.teltatra.sdk.allin.plugin.sensitive.listener;

import com.teltatra.sdk.allin.plugin.sensitive.model.CheckSensitiveResponse;

/**
 * Result of a sensitive-word check, success or not.
 */
public interface CheckSensitiveListener {
    void onResult(CheckSensitiveResponse response);
}
