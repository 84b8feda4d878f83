/*
 * Runs listener callbacks on one background HandlerThread, started when the class loads. The
 * dispatcher posts one EventRunnable per listener and event to the singleton handler bound to that
 * thread's looper. Callbacks therefore run one at a time, in posting order.
 */
package com.xiaomi.gamesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.xiaomi.gamesdk.listener.BoosterListener;
import com.xiaomi.gamesdk.listener.ThermalChangedListener;

public final class EventDispatchHandler extends Handler {

    public static final class EventRunnable implements Runnable {

        public int event;
        public BoosterListener listener;
        public Bundle bundle;

        public EventRunnable(int event, BoosterListener listener, Bundle bundle) {
            this.event = event;
            this.listener = listener;
            this.bundle = bundle;
        }

        @Override
        public void run() {
            // Only the thermal event is decoded. Its level comes from the bundle key
            // thermal_level, and a missing key gives 0. Other events and non-thermal listeners are
            // ignored.
            if (event == JoyoseBridge.GameEvent.Thermal) {
                int level = bundle.getInt("thermal_level");
                if (listener instanceof ThermalChangedListener) {
                    ((ThermalChangedListener) listener).onChanged(level);
                }
            }
        }
    }

    public static EventDispatchHandler sInstance;
    public static HandlerThread sThread;

    static {
        // The thread is started here so the constructor's getLooper has a running thread to take a
        // looper from.
        sThread = new HandlerThread("GameHelperThread");
        sThread.start();
    }

    public EventDispatchHandler() {
        super(sThread.getLooper());
    }

    public static EventDispatchHandler getInstance() {
        if (sInstance == null) {
            synchronized (EventDispatchHandler.class) {
                if (sInstance == null) {
                    sInstance = new EventDispatchHandler();
                }
            }
        }
        return sInstance;
    }
}
