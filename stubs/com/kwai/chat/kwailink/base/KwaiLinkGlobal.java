// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
package com.kwai.chat.kwailink.base;

import com.kwai.chat.kwailink.data.ClientAppInfo;
import com.kwai.chat.kwailink.data.ZtCommonInfo;
import com.kwai.chat.kwailink.log.KLog;

/**
 * The library's process-wide start: keeps the settings, the app's description, the common
 * parameters and the app's logger. KwaiLinkClient signs in only after it.
 */
public class KwaiLinkGlobal {

    private static LinkGlobalConfig sConfig;
    private static ClientAppInfo sClientAppInfo;
    private static ZtCommonInfo sCommonInfo;
    private static KLog sLog;

    public static synchronized void init(LinkGlobalConfig config, ClientAppInfo clientAppInfo,
                                         ZtCommonInfo commonInfo, KLog log) {
        if (config == null || clientAppInfo == null) {
            throw new IllegalArgumentException("KwaiLinkGlobal.init needs a config and the app info");
        }
        sConfig = config;
        sClientAppInfo = clientAppInfo;
        sCommonInfo = commonInfo;
        sLog = log;
    }

    public static synchronized boolean isInitialized() {
        return sConfig != null;
    }

    public static synchronized ClientAppInfo getClientAppInfo() {
        return sClientAppInfo;
    }

    public static synchronized KLog getLog() {
        return sLog;
    }
}
