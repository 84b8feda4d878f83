/*
 * Gives gateway requests one shared entry point: a single instance, created lazily through a
 * holder class, owns one GatewayPresenter for its whole life. init passes the configuration and
 * the dynamic-parameter listener to that presenter. Each query method logs its name and forwards
 * to the same presenter along with the caller's listener, so results arrive through listeners
 * rather than return values. Every query except queryGameAccountInfo also gets a new AtomicInteger
 * starting at zero.
 */
package com.teltatra.sdk.allin.plugin.gateway;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.plugin.gateway.listener.GatewayResultListener;
import com.teltatra.sdk.allin.plugin.gateway.listener.GetRoleListListener;
import com.teltatra.sdk.allin.plugin.gateway.listener.IDynamicParameterListener;
import com.teltatra.sdk.allin.plugin.gateway.listener.ServerListListener;
import com.teltatra.sdk.allin.plugin.gateway.listener.ZoneListener;
import com.teltatra.sdk.allin.plugin.gateway.presenters.GatewayPresenter;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GatewayManager {

    private static final String TAG = "Gateway";

    /**
     * Created once in the constructor and never replaced, so the presenter that received init's
     * configuration is the one every later call reaches.
     */
    private GatewayPresenter mGatewayPresenter;

    public static GatewayManager getIns() {
        return GatewayManagerHolder.INS;
    }

    private static class GatewayManagerHolder {
        private static final GatewayManager INS = new GatewayManager();
    }

    private GatewayManager() {
        mGatewayPresenter = new GatewayPresenter();
    }

    public void init(Context context, GatewayConfig gatewayConfig, IDynamicParameterListener listener) {
        Flog.i(TAG, "init");
        mGatewayPresenter.init(gatewayConfig, listener);
    }

    public void getGameZone(ZoneListener listener) {
        Flog.i(TAG, "getGameZone");
        // A fresh counter per call, starting at 0, so no count carries over from an earlier
        // request.
        AtomicInteger atomicInteger = new AtomicInteger(0);
        mGatewayPresenter.getGameZone(atomicInteger, listener);
    }

    public void getServerList(long tagId, ServerListListener listener) {
        Flog.i(TAG, "getServerList");
        AtomicInteger atomicInteger = new AtomicInteger(0);
        mGatewayPresenter.getServerList(atomicInteger, tagId, listener);
    }

    public void getAllZoneList(GatewayResultListener listener) {
        Flog.i(TAG, "getAllZoneList");
        AtomicInteger atomicInteger = new AtomicInteger(0);
        mGatewayPresenter.getAllZoneList(atomicInteger, listener);
    }

    public void getAllServerList(long tagId, GatewayResultListener listener) {
        Flog.i(TAG, "getAllServerList");
        AtomicInteger atomicInteger = new AtomicInteger(0);
        mGatewayPresenter.getAllServerList(atomicInteger, tagId, listener);
    }

    public void getEntireZoneList(GatewayResultListener listener) {
        Flog.i(TAG, "getEntireZoneList");
        AtomicInteger atomicInteger = new AtomicInteger(0);
        mGatewayPresenter.getEntireZoneList(atomicInteger, listener);
    }

    public void getRoleList(Map<String, Object> data, final GetRoleListListener listener) {
        // The log text reads "getHistoryServerAndRoleList", not the method name, so search logs
        // for that. The caller's map goes along as the request's parameters.
        Flog.i(TAG, "getHistoryServerAndRoleList");
        AtomicInteger atomicInteger = new AtomicInteger(0);
        mGatewayPresenter.getRoleList(atomicInteger, data, listener);
    }

    public void queryGameServerInfo(GatewayResultListener listener) {
        Flog.i(TAG, "queryGameServerInfo");
        AtomicInteger atomicInteger = new AtomicInteger(0);
        mGatewayPresenter.queryGameServerInfo(atomicInteger, listener);
    }

    public void queryGameAccountInfo(GatewayResultListener listener) {
        Flog.i(TAG, "queryGameAccountInfo");
        // Unlike the other queries, no counter is created here; the presenter gets only the
        // listener.
        mGatewayPresenter.queryGameAccountInfo(listener);
    }
}
