// Stand-in for the Azeroth middleware (com.kwai.middleware.azeroth), not served: written for the
// members the push plugin (KwaiPushImpl) calls.
package com.kwai.middleware.azeroth.network;

/**
 * Where a requester sends its requests; switchHost is asked before a retry.
 */
public interface IApiRouter {

    void switchHost();

    /**
     * scheme://host[:port] of the API.
     */
    String getHost();
}
