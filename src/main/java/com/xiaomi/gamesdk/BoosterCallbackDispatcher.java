/*
 * Keeps a list of booster listeners for each event, plus one remote callback registration whose
 * bit mask covers every event that has at least one listener. registerListener and
 * unregisterListener check the event against EVENT_CLASSES. Then, under mLock, they update the
 * remote mask through JoyoseBridge before changing the lists. notifyEvent, called by the remote
 * side, posts one EventRunnable per listener to the shared EventDispatchHandler. After a remote
 * call fails, mRegistered is false and later register and unregister calls return false early.
 */
package com.xiaomi.gamesdk;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.xiaomi.gamesdk.listener.BoosterListener;
import com.xiaomi.gamesdk.listener.ThermalChangedListener;
import com.xiaomi.joyose.IMiGameBoosterCallback;

import java.util.ArrayList;

public final class BoosterCallbackDispatcher extends IMiGameBoosterCallback.Stub {

    private static final String TAG = "GameHelper";

    /**
     * Maps an event id to the listener type it accepts. A call is rejected if the event has no
     * entry or the listener is not an instance of that type.
     */
    public static final SparseArray<Class> EVENT_CLASSES = new SparseArray<>();

    public static volatile BoosterCallbackDispatcher sInstance;

    public final Object mLock = new Object();
    /**
     * Starts true so the first registration can go through. It is then set from the result of each
     * remote register or unregister call.
     */
    public boolean mRegistered = true;

    public Handler mHandler;

    /**
     * OR of the event ids that currently have listeners. With Thermal = 1 and only thermal
     * listeners it is 1, and it is 0 once none remain.
     */
    public int mEventMask = 0;

    /**
     * An entry exists only while its list is non-empty. Its absence is what tells registerListener
     * that the remote mask must grow.
     */
    public SparseArray<ArrayList<BoosterListener>> mListeners
            = new SparseArray<>();

    public BoosterCallbackDispatcher() {
        mHandler = EventDispatchHandler.getInstance();
    }

    static {
        EVENT_CLASSES.put(JoyoseBridge.GameEvent.Thermal, ThermalChangedListener.class);
    }

    public static BoosterCallbackDispatcher getInstance() {
        if (sInstance == null) {
            synchronized (BoosterCallbackDispatcher.class) {
                if (sInstance == null) {
                    sInstance = new BoosterCallbackDispatcher();
                }
            }
        }
        return sInstance;
    }

    public boolean registerListener(int event, BoosterListener listener) {
        // Rejects ids outside 0..1000 before the class lookup. A null listener would throw at
        // getClass below.
        if (event > 1000 || event < 0) {
            Log.e(TAG, "register unknown event[" + event + "]!");
            return false;
        }
        if (EVENT_CLASSES.get(event) == null
                || !EVENT_CLASSES.get(event).isAssignableFrom(listener.getClass())) {
            Log.e(TAG, "register unknown event[" + event + "]!");
            return false;
        }
        if (!mRegistered) {
            return false;
        }

        synchronized (mLock) {
            if (mListeners.get(event) == null) {
                // First listener for this event: re-register the remote callback with the widened
                // mask. Only on success is the bit recorded and the list created, so local state
                // never gets ahead of the remote side.
                int mask = mEventMask | event;
                mRegistered = JoyoseBridge.registerRemoteListener(mask, this);
                if (mRegistered) {
                    mEventMask |= event;
                    mListeners.put(event, new ArrayList<>());
                }
            }
            // The same listener added twice is stored once, so it still gets each event once.
            if (mRegistered && !mListeners.get(event).contains(listener)) {
                mListeners.get(event).add(listener);
            }
            return mRegistered;
        }
    }

    public boolean unregisterListener(int event, BoosterListener listener) {

        if (event > 1000 || event < 0) {
            Log.e(TAG, "unregister unknown event[" + event + "]!");
            return false;
        }
        if (EVENT_CLASSES.get(event) == null
                || !EVENT_CLASSES.get(event).isAssignableFrom(listener.getClass())) {
            Log.e(TAG, "unregister unknown event[" + event + "]!");
            return false;
        }
        if (!mRegistered) {
            return false;
        }

        synchronized (mLock) {
            ArrayList<BoosterListener> listeners =
                    mListeners.get(event);
            // A listener that is not in the list changes nothing and just returns the current
            // mRegistered.
            if (listeners != null && listeners.contains(listener)) {
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    // For example, removing the last thermal listener turns mask 1 into 0 and
                    // drops the list entry before the remote call.
                    mEventMask &= ~event;
                    mListeners.remove(event);
                    // Drop the remote callback when no event is left, else re-register with the reduced mask
                    mRegistered = mListeners.size() == 0 ?
                            JoyoseBridge.unregisterRemoteListener(this)
                            : JoyoseBridge.registerRemoteListener(mEventMask, this);
                }
            }
            return mRegistered;
        }
    }

    @Override
    public void notifyEvent(int event, Bundle data) {
        // Checked without the lock. An event passes only if all its bits are in the mask, e.g.
        // mask 1 lets event 1 through but not event 2.
        if ((mEventMask & event) != event) {
            // nothing to do;
            return;
        }

        synchronized (mLock) {
            ArrayList<BoosterListener> listeners =
                    mListeners.get(event);
            if (listeners != null) {
                for (BoosterListener listener : listeners) {
                    // Listener code runs later on the handler thread, not inside mLock or on the
                    // thread that delivered the event.
                    mHandler.post(new EventDispatchHandler.EventRunnable(event, listener, data));
                }
            }
        }
    }

    @Override
    public Bundle queryEvent(int i, Bundle bundle) {
        // Remote queries are never answered. The result is always null.
        return null;
    }
}
