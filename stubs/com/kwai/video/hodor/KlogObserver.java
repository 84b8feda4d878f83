// Stand-in for the maker's Hodor downloader (com.kwai.video.hodor, native code, not served): written
// for the members KwaiDownloadManager calls. The receiver of Hodor's log lines.
package com.kwai.video.hodor;

/**
 * Receives Hodor's log lines: level 0 debug, 1 info, 2 warn, 3 error; the text in UTF-8.
 */
public abstract class KlogObserver {

    public abstract void onLog(int logLevel, byte[] msg);

    /**
     * The observer and the lowest level it gets.
     */
    public static class KlogParam {
        public KlogObserver logCb;
        public int logLevel;
    }
}
