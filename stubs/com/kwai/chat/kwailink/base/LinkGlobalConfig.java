// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
package com.kwai.chat.kwailink.base;

import android.content.Context;

/**
 * The library's settings for this process: heartbeat, crash tracing, how many server addresses
 * to race, preload clean-up and the flags of its service binding.
 */
public class LinkGlobalConfig {

    private final Context context;
    private final String processName;
    private int heartBeatInterval;
    private boolean enableCrashTracing;
    private int runHorseServerIpLimitCount;
    private boolean enablePreloadResourceClear;
    private int bindServiceFlag = Context.BIND_AUTO_CREATE;

    public LinkGlobalConfig(Context context, String processName) {
        this.context = context;
        this.processName = processName;
    }

    /**
     * @param heartBeatInterval milliseconds
     */
    public void setHeartBeatInterval(int heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }

    public void setEnableCrashTracing(boolean enableCrashTracing) {
        this.enableCrashTracing = enableCrashTracing;
    }

    public void setRunHorseServerIpLimitCount(int runHorseServerIpLimitCount) {
        this.runHorseServerIpLimitCount = runHorseServerIpLimitCount;
    }

    public void setEnablePreloadResourceClear(boolean enablePreloadResourceClear) {
        this.enablePreloadResourceClear = enablePreloadResourceClear;
    }

    public void setBindServiceFlag(int bindServiceFlag) {
        this.bindServiceFlag = bindServiceFlag;
    }

    @Override
    public String toString() {
        return "{process=" + processName + ", heartBeat=" + heartBeatInterval + "ms, crashTracing=" + enableCrashTracing
                + ", serverIpLimit=" + runHorseServerIpLimitCount + ", preloadClear=" + enablePreloadResourceClear
                + ", bindFlag=" + bindServiceFlag + "}";
    }
}
