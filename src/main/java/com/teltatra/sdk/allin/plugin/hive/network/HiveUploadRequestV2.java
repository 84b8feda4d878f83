package com.teltatra.sdk.allin.plugin.hive.network;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Body;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.POST;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;
import com.teltatra.sdk.allin.plugin.hive.bean.ResponseBean;

import org.json.JSONArray;

/**
 * Upload of tracked events to the hive (BI) backend.
 */
public interface HiveUploadRequestV2 {

    /**
     * The host is AllinHostConstant.getHostHive(). The body is a JSON array of TrackerBean JSON
     * objects; the answer carries "status" (1 = taken).
     */
    @POST(path = "/game/hive/upload")
    KwaiHttp.KwaiHttpDescriber<ResponseBean> uploadTrackerData(@HostParam String host,
                                                               @Param("app_id") String appId,
                                                               @Body JSONArray data);
}
