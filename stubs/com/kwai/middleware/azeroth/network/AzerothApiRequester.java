// Stand-in for the Azeroth middleware (com.kwai.middleware.azeroth), not served: written for the
// members the push plugin (KwaiPushImpl) calls.
package com.kwai.middleware.azeroth.network;

import com.kwai.middleware.azeroth.Azeroth;
import com.kwai.middleware.azeroth.AzerothCommonParams;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * An API requester of one SDK (its name, e.g. "push"): an OkHttp client whose requests go to the
 * router's host, carry the common and the requester's URL parameters, and are retried on I/O
 * failure.
 */
public class AzerothApiRequester {

    /**
     * @param sdkName the SDK the requester serves
     */
    public static Builder newBuilder(String sdkName) {
        return new Builder();
    }

    public static class Builder {

        private IApiRouter mApiRouter;
        private int mMaxRetryCount;
        private AzerothApiParams mApiParams;

        Builder() {
        }

        public Builder setApiRouter(IApiRouter apiRouter) {
            mApiRouter = apiRouter;
            return this;
        }

        public Builder setMaxRetryCount(int maxRetryCount) {
            mMaxRetryCount = Math.max(0, maxRetryCount);
            return this;
        }

        public Builder setAzerothApiParams(AzerothApiParams apiParams) {
            mApiParams = apiParams;
            return this;
        }

        public OkHttpClient.Builder getOkHttpClientBuilder() {
            final IApiRouter router = mApiRouter;
            final AzerothApiParams apiParams = mApiParams;
            final int maxRetry = mMaxRetryCount;
            return new OkHttpClient.Builder().addInterceptor(chain -> {
                IOException failure = null;
                for (int attempt = 0; attempt <= maxRetry; attempt++) {
                    if (attempt > 0 && router != null) {
                        router.switchHost();
                    }
                    try {
                        return chain.proceed(prepare(chain.request(), router, apiParams));
                    } catch (IOException e) {
                        failure = e;
                    }
                }
                throw failure;
            });
        }

        private Request prepare(Request request, IApiRouter router, AzerothApiParams apiParams) {
            HttpUrl.Builder url = request.url().newBuilder();
            HttpUrl host = router != null && router.getHost() != null ? HttpUrl.parse(router.getHost()) : null;
            if (host != null) {
                url.scheme(host.scheme()).host(host.host()).port(host.port());
            }
            AzerothCommonParams common = Azeroth.get().getCommonParams();
            url.setQueryParameter("did", common.getDeviceId());
            url.setQueryParameter("c", common.getChannel());
            url.setQueryParameter("appver", common.getAppVersion());
            if (apiParams != null) {
                Map<String, String> params = apiParams.getUrlParams();
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        url.setQueryParameter(entry.getKey(), entry.getValue());
                    }
                }
            }
            return request.newBuilder().url(url.build()).build();
        }
    }
}
