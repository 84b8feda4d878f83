// Stand-in for the Kwai push SDK's notification-click chain
// (com.kwai.android.register.core.click.ClickChain), not served.
package com.kwai.android.register.core.click;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.kwai.android.common.bean.Channel;
import com.kwai.android.common.bean.PushData;
import com.kwai.android.common.intercept.Interceptor;

import java.util.List;

/**
 * One notification click passed along the click interceptors in the order they were added. Each
 * may set the Intent to open and proceed(); after the last one the chain opens that Intent (by
 * default the app's launch activity). An interceptor that does not proceed consumes the click.
 */
public class ClickChain {

    private final Context context;
    private final Channel channel;
    private final PushData pushData;
    private final List<Interceptor<ClickChain>> interceptors;
    private final int processMask;
    private int index = 0;
    private boolean finished = false;
    private Intent intent;

    public ClickChain(Context context, Channel channel, PushData pushData, List<Interceptor<ClickChain>> interceptors) {
        this.context = context;
        this.channel = channel;
        this.pushData = pushData;
        this.interceptors = interceptors;
        this.processMask = isMainProcess(context) ? 1 : 2;
        this.intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public PushData getPushData() {
        return pushData;
    }

    public Context getContext() {
        return context;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Hands the click to the next interceptor that runs in this process, or opens the Intent.
     */
    public void proceed() {
        while (index < interceptors.size()) {
            Interceptor<ClickChain> next = interceptors.get(index++);
            if ((next.supportProcess() & processMask) != 0) {
                next.intercept(this);
                return;
            }
        }
        if (finished) {
            return;
        }
        finished = true;
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static boolean isMainProcess(Context context) {
        String current = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            current = Application.getProcessName();
        } else {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == Process.myPid()) {
                        current = info.processName;
                    }
                }
            }
        }
        // An unknown process name counts as the main process.
        return current == null || current.equals(context.getApplicationInfo().processName);
    }
}
