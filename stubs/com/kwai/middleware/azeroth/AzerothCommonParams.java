// Stand-in for the Azeroth middleware (com.kwai.middleware.azeroth), not served: written for the
// members the push plugin (KwaiPushImpl) calls.
package com.kwai.middleware.azeroth;

/**
 * The app's common parameters, read each time they are needed.
 */
public interface AzerothCommonParams {

    String getDeviceId();

    String getChannel();

    String getAppVersion();
}
