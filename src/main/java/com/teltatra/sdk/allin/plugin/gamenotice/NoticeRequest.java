package com.teltatra.sdk.allin.plugin.gamenotice;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;

import org.json.JSONObject;

/**
 * The notices in force: GET {host}/game/notice/list.
 */
public interface NoticeRequest {

    /**
     * Answers {"result":1,"error_msg":"","data":[{"noticeId","title","content","noticeType",
     * "startTime","endTime",…}]}.
     */
    @GET(path = "/game/notice/list")
    KwaiHttp.KwaiHttpDescriber<JSONObject> getNoticeList(@HostParam String host,
                                                         @Param("app_id") String appId,
                                                         @Param("app_version") String appVersion,
                                                         @Param("server_id") String serverId,
                                                         @Param("notice_type") int noticeType);
}
