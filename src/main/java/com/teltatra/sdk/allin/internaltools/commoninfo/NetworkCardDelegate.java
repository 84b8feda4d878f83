package com.teltatra.sdk.allin.internaltools.commoninfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.internaltools.Constants;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's two network cards, Wi-Fi and cellular, for games that send traffic over both:
 * monitorNetworkCardState keeps both networks requested (so cellular stays up next to Wi-Fi) and
 * reports each change; readNetworkCardState reports the current state; bindNetworkCard binds a
 * socket (by its fd) or, without fd, the whole process to one of them.
 * <p>
 * State: {"wifi":{"available":bool}, "cellular":{"available":bool}, "monitoring":bool}. Codes:
 * 20603 binding failed, 20604 system too old (before Android 6), 20605 monitor not started,
 * 20606 invalid fd.
 */
public class NetworkCardDelegate {

    private static final String TAG = "NetworkCardDelegate";

    private static final String FUNC_MONITOR = "monitorNetworkCardState";
    private static final String FUNC_READ = "readNetworkCardState";
    private static final String FUNC_BIND = "bindNetworkCard";

    public static final String TYPE_WIFI = "wifi";
    public static final String TYPE_CELLULAR = "cellular";

    private final Object mLock = new Object();
    private ConnectivityManager.NetworkCallback mWifiCallback;
    private ConnectivityManager.NetworkCallback mCellularCallback;
    private volatile Network mWifiNetwork;
    private volatile Network mCellularNetwork;

    private ConnectivityManager connectivity() {
        Context context = AllinBaseManager.getInstance().getContext();
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private boolean isMonitoring() {
        synchronized (mLock) {
            return mWifiCallback != null;
        }
    }

    /**
     * {"enable": false} stops monitoring; anything else starts it. Answers the state now and after
     * each change.
     */
    public void monitorNetworkCardState(Map<String, Object> params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback(FUNC_MONITOR, Constants.CODE_NETWORK_CARD_MONITOR_UNSUPPORT_SYSTEM, "system below Android 6", null);
            return;
        }
        ConnectivityManager cm = connectivity();
        if (cm == null) {
            callback(FUNC_MONITOR, Constants.CODE_NETWORK_CARD_MONITOR_UNSUPPORT_SYSTEM, "no connectivity service", null);
            return;
        }
        Object enable = params == null ? null : params.get("enable");
        if (enable != null && "false".equalsIgnoreCase(String.valueOf(enable))) {
            stopMonitor(cm);
            callback(FUNC_MONITOR, 1, "monitor stopped", state());
            return;
        }
        synchronized (mLock) {
            if (mWifiCallback == null) {
                mWifiCallback = new CardCallback(TYPE_WIFI);
                mCellularCallback = new CardCallback(TYPE_CELLULAR);
                findCurrentNetworks(cm);
                try {
                    cm.requestNetwork(request(NetworkCapabilities.TRANSPORT_WIFI), mWifiCallback);
                    cm.requestNetwork(request(NetworkCapabilities.TRANSPORT_CELLULAR), mCellularCallback);
                } catch (Exception e) {
                    // Without CHANGE_NETWORK_STATE the system refuses the request.
                    Flog.e(TAG, "requestNetwork failed", e);
                    stopMonitor(cm);
                    callback(FUNC_MONITOR, Constants.CODE_NETWORK_CARD_MONITOR_UNSUPPORT_SYSTEM,
                            "request network failed: " + e.getMessage(), null);
                    return;
                }
            }
        }
        callback(FUNC_MONITOR, 1, "monitoring", state());
    }

    public void readNetworkCardState(Map<String, Object> params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback(FUNC_READ, Constants.CODE_NETWORK_CARD_MONITOR_UNSUPPORT_SYSTEM, "system below Android 6", null);
            return;
        }
        if (!isMonitoring()) {
            callback(FUNC_READ, Constants.CODE_NETWORK_CARD_MONITOR_UNREGISTERED, "call monitorNetworkCardState first", null);
            return;
        }
        callback(FUNC_READ, 1, "success", state());
    }

    /**
     * {type: "wifi"|"cellular", fd: socket file descriptor}; without fd the process is bound, and
     * type "default" (or none) with no fd releases the process binding.
     */
    public void bindNetworkCard(Map<String, Object> params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback(FUNC_BIND, Constants.CODE_NETWORK_CARD_MONITOR_UNSUPPORT_SYSTEM, "system below Android 6", null);
            return;
        }
        if (!isMonitoring()) {
            callback(FUNC_BIND, Constants.CODE_NETWORK_CARD_MONITOR_UNREGISTERED, "call monitorNetworkCardState first", null);
            return;
        }
        String type = params == null || params.get("type") == null ? "default" : String.valueOf(params.get("type"));
        Object fdValue = params == null ? null : params.get("fd");
        Integer fd = null;
        if (fdValue != null) {
            try {
                fd = Integer.parseInt(String.valueOf(fdValue));
            } catch (NumberFormatException e) {
                fd = -1;
            }
            if (fd < 0) {
                callback(FUNC_BIND, Constants.CODE_INVALID_FD, "invalid fd: " + fdValue, null);
                return;
            }
        }
        Network network = TYPE_WIFI.equals(type) ? mWifiNetwork : TYPE_CELLULAR.equals(type) ? mCellularNetwork : null;
        JSONObject data = new JSONObject();
        try {
            data.put("type", type);
            if (fd != null) {
                data.put("fd", fd.intValue());
            }
        } catch (JSONException ignored) {
        }
        ConnectivityManager cm = connectivity();
        if (fd == null) {
            if (network == null && !"default".equals(type)) {
                callback(FUNC_BIND, Constants.CODE_NETWORK_CARD_BIND_FAILED, type + " network is not available", data);
                return;
            }
            boolean bound = cm != null && cm.bindProcessToNetwork(network);
            callback(FUNC_BIND, bound ? 1 : Constants.CODE_NETWORK_CARD_BIND_FAILED,
                    bound ? "success" : "bind process failed", data);
            return;
        }
        if (network == null) {
            callback(FUNC_BIND, Constants.CODE_NETWORK_CARD_BIND_FAILED, type + " network is not available", data);
            return;
        }
        ParcelFileDescriptor pfd;
        try {
            // A duplicate of the game's descriptor refers to the same socket.
            pfd = ParcelFileDescriptor.fromFd(fd);
        } catch (IOException e) {
            callback(FUNC_BIND, Constants.CODE_INVALID_FD, "invalid fd " + fd + ": " + e.getMessage(), data);
            return;
        }
        try {
            network.bindSocket(pfd.getFileDescriptor());
            callback(FUNC_BIND, 1, "success", data);
        } catch (Exception e) {
            callback(FUNC_BIND, Constants.CODE_NETWORK_CARD_BIND_FAILED, "bind socket failed: " + e.getMessage(), data);
        } finally {
            try {
                pfd.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static NetworkRequest request(int transport) {
        return new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(transport)
                .build();
    }

    /**
     * The networks up before monitoring starts (the callbacks only report later changes on some
     * systems).
     */
    private void findCurrentNetworks(ConnectivityManager cm) {
        try {
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps == null) {
                    continue;
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    mWifiNetwork = network;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    mCellularNetwork = network;
                }
            }
        } catch (Exception e) {
            Flog.w(TAG, "findCurrentNetworks: " + e.getMessage());
        }
    }

    private void stopMonitor(ConnectivityManager cm) {
        synchronized (mLock) {
            for (ConnectivityManager.NetworkCallback callback : new ConnectivityManager.NetworkCallback[]{mWifiCallback, mCellularCallback}) {
                if (callback != null) {
                    try {
                        cm.unregisterNetworkCallback(callback);
                    } catch (Exception e) {
                        Flog.w(TAG, "unregisterNetworkCallback: " + e.getMessage());
                    }
                }
            }
            mWifiCallback = null;
            mCellularCallback = null;
            mWifiNetwork = null;
            mCellularNetwork = null;
        }
    }

    private JSONObject state() {
        JSONObject state = new JSONObject();
        try {
            state.put(TYPE_WIFI, new JSONObject().put("available", mWifiNetwork != null));
            state.put(TYPE_CELLULAR, new JSONObject().put("available", mCellularNetwork != null));
            state.put("monitoring", isMonitoring());
        } catch (JSONException e) {
            Flog.e(TAG, "state json: " + e.getMessage());
        }
        return state;
    }

    private static void callback(String func, int code, String msg, JSONObject data) {
        BaseWrapperManager.getInstance().wrapperCallback("commonComp", func, code, msg, data);
    }

    private class CardCallback extends ConnectivityManager.NetworkCallback {
        private final String type;

        CardCallback(String type) {
            this.type = type;
        }

        @Override
        public void onAvailable(Network network) {
            set(network);
        }

        @Override
        public void onLost(Network network) {
            if (network.equals(TYPE_WIFI.equals(type) ? mWifiNetwork : mCellularNetwork)) {
                set(null);
            }
        }

        private void set(Network network) {
            Network old = TYPE_WIFI.equals(type) ? mWifiNetwork : mCellularNetwork;
            if (TYPE_WIFI.equals(type)) {
                mWifiNetwork = network;
            } else {
                mCellularNetwork = network;
            }
            if (old == null ? network != null : !old.equals(network)) {
                Flog.d(TAG, type + " network " + (network == null ? "lost" : "available"));
                callback(FUNC_MONITOR, 1, type + (network == null ? " lost" : " available"), state());
            }
        }
    }
}
