// Stand-in for the Kwai push SDK's entry point (com.kwai.android.dispatcher.KwaiPush), not served.
// The push server that commands devices is not rebuilt: this stand-in keeps the start-up config,
// the vendor channels it finds bundled (registered at start, asked for their token on refresh)
// and the click interceptors a click (Processor.clickNotification) runs through. It sends nothing
// itself: TokenManager registers the tokens with the push API.
package com.kwai.android.dispatcher;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.kwai.android.common.bean.Channel;
import com.kwai.android.common.intercept.Interceptor;
import com.kwai.android.register.Register;
import com.kwai.android.register.core.click.ClickChain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class KwaiPush {

    private static final String TAG = "KwaiPushSDK";

    /**
     * The vendor channels' registers, by class name: a channel is used when its module is bundled.
     */
    private static final Map<Channel, String> REGISTER_CLASSES = new LinkedHashMap<>();

    static {
        REGISTER_CLASSES.put(Channel.XIAOMI, "com.kwai.android.register.XiaoMiRegister");
    }

    private static Application sApplication;
    private static PushConfig sConfig;
    private static final List<Register> REGISTERS = new CopyOnWriteArrayList<>();
    private static final List<Interceptor<ClickChain>> CLICK_INTERCEPTORS = new CopyOnWriteArrayList<>();
    private static final List<Runnable> PENDING = new ArrayList<>();

    /**
     * Starts the SDK once: keeps the config, registers the bundled vendor channels, then runs what
     * waited for the start (requirePushInit).
     */
    public static void initialize(Application application, PushConfig config) {
        List<Runnable> pending;
        synchronized (KwaiPush.class) {
            if (sApplication != null) {
                Log.w(TAG, "initialize: already initialised");
                return;
            }
            if (application == null) {
                throw new IllegalArgumentException("KwaiPush.initialize needs the Application");
            }
            sApplication = application;
            sConfig = config != null ? config : new PushConfig();
            pending = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        Log.i(TAG, "initialize");
        for (Map.Entry<Channel, String> entry : REGISTER_CLASSES.entrySet()) {
            Class<?> clazz;
            try {
                clazz = Class.forName(entry.getValue());
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                Register register = (Register) clazz.getConstructor(Context.class).newInstance(application);
                if (register.register()) {
                    REGISTERS.add(register);
                    Log.i(TAG, entry.getKey() + " registered, sdk " + register.sdkVersion());
                } else {
                    Log.w(TAG, entry.getKey() + " register refused");
                }
            } catch (Throwable t) {
                Log.e(TAG, entry.getKey() + " register failed", t);
            }
        }
        for (Runnable runnable : pending) {
            runnable.run();
        }
    }

    public static void addClickInterceptor(Interceptor<ClickChain> interceptor) {
        if (interceptor != null) {
            CLICK_INTERCEPTORS.add(interceptor);
        }
    }

    /**
     * Asks every registered vendor channel to upload its token again (TokenManager skips one that
     * has not changed).
     */
    public static void refreshToken() {
        if (!isInitialized()) {
            Log.w(TAG, "refreshToken: not initialised");
            return;
        }
        for (Register register : REGISTERS) {
            try {
                register.refreshToken(false);
            } catch (Throwable t) {
                Log.e(TAG, "refreshToken of " + register.getClass().getSimpleName() + " failed", t);
            }
        }
    }

    // ---- for the SDK's own pieces (requirePushInit, Processor, TokenManager) ----

    public static synchronized boolean isInitialized() {
        return sApplication != null;
    }

    public static synchronized Application getApplication() {
        return sApplication;
    }

    public static synchronized PushConfig getConfig() {
        return sConfig;
    }

    public static List<Interceptor<ClickChain>> getClickInterceptors() {
        return new ArrayList<>(CLICK_INTERCEPTORS);
    }

    /**
     * Runs now when initialised, else right after initialize.
     */
    public static void runWhenInitialized(Runnable runnable) {
        synchronized (KwaiPush.class) {
            if (sApplication == null) {
                PENDING.add(runnable);
                return;
            }
        }
        runnable.run();
    }
}
