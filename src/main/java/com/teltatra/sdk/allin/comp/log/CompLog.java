/*
 * Exposes logging as a component by forwarding each call to the shared LogInternal object; init()
 * runs the parent setup before LogInternal's own init.
 */
package com.teltatra.sdk.allin.comp.log;

import android.content.Context;

import com.teltatra.sdk.allin.common_comp.CommonCompTemplate;
import com.teltatra.sdk.allin.core.allin.log.LogReportManager;

import java.util.Map;

public class CompLog extends CommonCompTemplate {

    private static final CompLog sInstance = new CompLog();
    /**
     * Static and assigned in the constructor, so it is set once sInstance is built, and any other
     * CompLog construction reassigns it to whatever LogInternal.getInstance() returns.
     */
    private static LogInternal logInternal;

    public static CompLog getInstance() {
        return sInstance;
    }

    public CompLog(){
        logInternal = LogInternal.getInstance();
    }

    @Override
    public void init() {
        super.init();
        logInternal.init();
    }

    @Override
    public String getName() {
        return "comp-log";
    }

    @Override
    public String getVersion() {
        return "3.6.0";
    }

    @Override
    public void attachBaseContext(Context base, String compId) {
    }

    public void uploadLog(Map<String, Object> param){
        logInternal.uploadLog(param);
    }

    public void log(Map<String, Object> param){
        logInternal.log(param);
    }

    public void startUploadLog(Map<String, Object> param) {
        LogReportManager.UploadListener uploadListener = null;
        try {
            // The listener is used only when the map holds a LogReportManager.UploadListener under
            // "uploadListener"; a null map, a missing key or another type leaves it null, and null
            // is still passed on.
            if (param != null && param.get("uploadListener") instanceof LogReportManager.UploadListener) {
                uploadListener = (LogReportManager.UploadListener) param.get("uploadListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logInternal.onStartUploadLog(uploadListener);
    }
}
