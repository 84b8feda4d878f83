// Stand-in for the Kwai push SDK's API hook (com.kwai.lib.interfacies.IPushApiBuilder), not served.
package com.kwai.lib.interfacies;

import okhttp3.OkHttpClient;

/**
 * The app's HTTP client and host for the push API (token registration).
 */
public interface IPushApiBuilder {

    OkHttpClient getApiOkhttpClient();

    String getApiHost();
}
