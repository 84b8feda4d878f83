package com.teltatra.sdk.allin.base.allinbase.utils.NetworkState;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the device's connectivity and tells listeners each time it changes (connected,
 * disconnected or switched network).
 */
public class NetworkStateManager {

    private static final String TAG = "NetworkStateManager";

    public interface NetworkStateChangeListener {
        void onNetworkStateChange();
    }

    private final List<NetworkStateChangeListener> mListeners = new CopyOnWriteArrayList<>();

    private Context mContext;

    private boolean mRegistered;

    private static class Holder {
        private static final NetworkStateManager INSTANCE = new NetworkStateManager();
    }

    public static NetworkStateManager getInstance() {
        return Holder.INSTANCE;
    }

    private NetworkStateManager() {
    }

    /**
     * Starts watching, once; the application context is kept.
     */
    public synchronized void registerNetworkStateReceiver(Context context) {
        if (context == null || mRegistered) {
            return;
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        mRegistered = true;
        Flog.d(TAG, "registerNetworkStateReceiver");
    }

    /**
     * The application context given to registerNetworkStateReceiver; null before it.
     */
    public Context getContext() {
        return mContext;
    }

    public void addNetworkChangeListener(NetworkStateChangeListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * May be called from inside onNetworkStateChange.
     */
    public void removeNetworkChangeListener(NetworkStateChangeListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast delivered on registration is the current state, not a change.
            if (isInitialStickyBroadcast()) {
                return;
            }
            Flog.d(TAG, "network state changed");
            for (NetworkStateChangeListener listener : mListeners) {
                listener.onNetworkStateChange();
            }
        }
    };
}
