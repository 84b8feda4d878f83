package com.teltatra.sdk.allin.core.wrapper.privacy;

import com.teltatra.sdk.allin.core.wrapper.BaseCoreWrapper;

import java.util.Map;

/**
 * Base of the privacy module's wrapper: it is initialised before the other modules, which wait
 * for its onNext.
 */
public abstract class PrivacyBaseWrapper extends BaseCoreWrapper {

    public abstract void init(Map<String, String> config, OnPrivacyWrapperListener listener);
}
