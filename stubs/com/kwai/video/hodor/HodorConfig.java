// Stand-in for the maker's Hodor downloader (com.kwai.video.hodor, native code, not served): written
// for the members KwaiDownloadManager calls. Hodor's global settings.
package com.kwai.video.hodor;

import java.nio.charset.StandardCharsets;

/**
 * Global settings of Hodor: where its log lines go.
 */
public class HodorConfig {

    private static volatile KlogObserver.KlogParam sKlogParam;

    public static void setKlogParam(KlogObserver.KlogParam param) {
        sKlogParam = param;
    }

    /**
     * Hands a log line to the observer set, when its level is at least the observer's.
     */
    static void log(int level, String msg) {
        KlogObserver.KlogParam param = sKlogParam;
        if (param != null && param.logCb != null && level >= param.logLevel) {
            param.logCb.onLog(level, msg.getBytes(StandardCharsets.UTF_8));
        }
    }
}
