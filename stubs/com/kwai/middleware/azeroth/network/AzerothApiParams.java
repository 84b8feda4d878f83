// Stand-in for the Azeroth middleware (com.kwai.middleware.azeroth), not served: written for the
// members the push plugin (KwaiPushImpl) calls.
package com.kwai.middleware.azeroth.network;

import java.util.Map;

/**
 * URL parameters an API requester adds to each request; read again for every request.
 */
public interface AzerothApiParams {

    Map<String, String> getUrlParams();
}
