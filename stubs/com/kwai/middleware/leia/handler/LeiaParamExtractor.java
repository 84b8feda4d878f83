// Stand-in for the Leia network middleware (com.kwai.middleware.leia), not served: written for the
// members AzerothParamProcessor reads.
package com.kwai.middleware.leia.handler;

import android.content.Context;

/**
 * The app's values that go into every request's common parameters. Strings are never null (empty
 * when unknown).
 */
public interface LeiaParamExtractor {

    Context getAppContext();

    String getServiceToken();

    String getServiceId();

    String getDeviceId();

    String getLanguage();

    String getProductName();

    String getPlatform();

    String getAppFullVersion();

    String getAppShortVersion();

    String getGlobalId();

    String getUserId();

    String getPhoneModel();

    String getChannel();

    String getCountryIso();

    String getSystemVersion();

    double getLatitude();

    double getLongitude();

    /**
     * Signs requests for the __clientSign parameter; null when the app has no signer.
     */
    LeiaSecurity getSecurity();
}
