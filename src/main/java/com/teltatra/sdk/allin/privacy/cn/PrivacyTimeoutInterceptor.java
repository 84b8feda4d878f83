package com.teltatra.sdk.allin.privacy.cn;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Interceptor;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Request;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Application interceptor of the SDK's HTTP client: requests for the privacy agreement text and
 * pages get short timeouts, so a slow privacy host cannot hold up the consent dialog.
 */
public class PrivacyTimeoutInterceptor implements Interceptor {

    private static final String TAG = "PrivacyTimeoutInterceptor";

    /**
     * The agreement path of the privacy host (as PrivacyModel asks it).
     */
    private static final String PRIVACY_PATH = "/api/gm/service/sdk/reminder";

    /**
     * Seconds; the same limit PrivacyModel gives its own request.
     */
    private static final int PRIVACY_TIMEOUT = 3;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String path = request.url().encodedPath();
        if (path == null || !path.startsWith(PRIVACY_PATH)) {
            return chain.proceed(request);
        }
        Flog.v(TAG, "privacy request, timeout " + PRIVACY_TIMEOUT + "s: " + path);
        return chain.withConnectTimeout(PRIVACY_TIMEOUT, TimeUnit.SECONDS)
                .withReadTimeout(PRIVACY_TIMEOUT, TimeUnit.SECONDS)
                .withWriteTimeout(PRIVACY_TIMEOUT, TimeUnit.SECONDS)
                .proceed(request);
    }
}
