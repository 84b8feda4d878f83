package com.teltatra.sdk.allin.comp.log;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.core.allin.log.AllinLogManager;
import com.teltatra.sdk.allin.core.allin.log.LogReportManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;

import java.util.Map;

/**
 * The game's side of the SDK log: the game writes its lines into the SDK's log file ("log"),
 * uploads the log to the backend ("uploadLog", answered as commonComp/uploadLog), or has the
 * archive uploaded to the file store and told to a Java listener ("startUploadLog").
 */
public class LogInternal {
    private static final String TAG = "CompLog";
    /**
     * Tag of the game's lines when it gives none.
     */
    private static final String GAME_TAG = "Game";

    private static class Holder {
        private static final LogInternal INS = new LogInternal();
    }

    public static LogInternal getInstance() {
        return Holder.INS;
    }

    private LogInternal() {
    }

    public void init() {
        Flog.d(TAG, "log root: " + AllinLogManager.getInstance().getLogRootPath());
    }

    /**
     * {"msg": text, "tag": optional, "level": "v"/"d"/"i"/"w"/"e" (default "i")}. Nothing is
     * written without a msg.
     */
    public void log(Map<String, Object> param) {
        Object msgObj = param == null ? null : param.get("msg");
        if (msgObj == null || TextUtils.isEmpty(String.valueOf(msgObj))) {
            Flog.w(TAG, "log without msg");
            return;
        }
        String msg = String.valueOf(msgObj);
        Object tagObj = param.get("tag");
        String tag = tagObj == null || TextUtils.isEmpty(String.valueOf(tagObj)) ? GAME_TAG : String.valueOf(tagObj);
        Object levelObj = param.get("level");
        String level = levelObj == null ? "i" : String.valueOf(levelObj).toLowerCase();
        switch (level) {
            case "v":
                Flog.v(tag, msg);
                break;
            case "d":
                Flog.d(tag, msg);
                break;
            case "w":
                Flog.w(tag, msg);
                break;
            case "e":
                Flog.e(tag, msg);
                break;
            default:
                Flog.i(tag, msg);
                break;
        }
    }

    /**
     * Zips the SDK log (and the game's log folder when "gameLogDir" names one), uploads it and
     * registers it with the backend. Answers commonComp/uploadLog with the backend's code (1 on
     * success) and message.
     */
    public void uploadLog(Map<String, Object> param) {
        Object dirObj = param == null ? null : param.get("gameLogDir");
        if (dirObj != null && !TextUtils.isEmpty(String.valueOf(dirObj))) {
            LogReportManager.setGameLogDir(String.valueOf(dirObj));
        }
        ThreadUtil.execute(() -> LogReportManager.uploadLogFile(new LogReportManager.LogUploadListener() {
            @Override
            public void onResult(int code, String errorMsg) {
                Flog.d(TAG, "uploadLog result: " + code + " " + errorMsg);
                BaseWrapperManager.getInstance().wrapperCallback("commonComp", "uploadLog", code, errorMsg, null);
            }
        }));
    }

    /**
     * Zips and uploads the log to the file store; the listener (may be null) hears where it lies
     * or why it failed.
     */
    public void onStartUploadLog(final LogReportManager.UploadListener uploadListener) {
        ThreadUtil.execute(() -> LogReportManager.gotoUploadLogFile(uploadListener));
    }
}
