package com.teltatra.sdk.allin.platform;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.util.List;

/**
 * Hands each game call the module's two channel templates: the account template (login, logout,
 * user centre) and the pay template (products and pay). The first sdk_list entry serves accounts,
 * the second pay; with one entry it serves both.
 */
public class PlatformDistribution {

    private static final String TAG = "PlatformDistribution";

    private volatile PlatformTemplate mAccountTemplate;
    private volatile PlatformTemplate mPayTemplate;

    private static class InstanceImpl {
        private static final PlatformDistribution mInstance = new PlatformDistribution();
    }

    public static PlatformDistribution getInstance() {
        return InstanceImpl.mInstance;
    }

    private PlatformDistribution() {
    }

    /**
     * Takes the loaded templates in sdk_list order.
     */
    void setTemplates(List<PlatformTemplate> templates) {
        if (templates == null || templates.isEmpty()) {
            mAccountTemplate = null;
            mPayTemplate = null;
            return;
        }
        mAccountTemplate = templates.get(0);
        mPayTemplate = templates.size() > 1 ? templates.get(1) : templates.get(0);
        Flog.d(TAG, "account template " + mAccountTemplate.getPlatformName() + ", pay template " + mPayTemplate.getPlatformName());
    }

    public PlatformTemplate getAccountTemplate() {
        return mAccountTemplate;
    }

    public PlatformTemplate getPayTemplate() {
        return mPayTemplate;
    }

    /**
     * @param throwError false: a failure is only logged; true: it is thrown on to the caller
     */
    public void distribute(OnDistributeListener listener, final boolean throwError) {
        distribute(listener, e -> {
            Flog.e(TAG, "distribute failed: " + e.getMessage(), e);
            if (throwError) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    /**
     * Runs the listener with (account template, pay template). No loaded template, or anything the
     * listener throws (a channel SDK class missing from the build included), goes to the error
     * listener.
     */
    public void distribute(OnDistributeListener listener, OnDistributeErrorListener errorListener) {
        PlatformTemplate accountTemplate = mAccountTemplate;
        PlatformTemplate payTemplate = mPayTemplate;
        try {
            if (accountTemplate == null || payTemplate == null) {
                throw new IllegalStateException("no platform template loaded, check the platform module config");
            }
            listener.onDistribute(accountTemplate, payTemplate);
        } catch (Throwable e) {
            if (errorListener == null) {
                throw e;
            }
            errorListener.onError(e);
        }
    }

    public interface OnDistributeListener {
        void onDistribute(PlatformTemplate accountTemplate, PlatformTemplate payTemplate);
    }

    public interface OnDistributeErrorListener {
        void onError(Throwable e);
    }
}
