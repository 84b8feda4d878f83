package com.teltatra.sdk.allin.core.allin.log;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.POST;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;

import org.json.JSONObject;

/**
 * Tells the backend where an uploaded log archive lies.
 */
public interface ILogRequest {

    /**
     * The URL comes whole from LogReportManager: getHostGame() + "/log?app_id=…" plus the role
     * params when logged in, "/log/device?app_id=…&deviceId=…" when not. uri is the key
     * FileUploadManager got for the archive. Answer {"result":1,"error_msg":""}.
     */
    @POST(path = "")
    KwaiHttp.KwaiHttpDescriber<JSONObject> uploadLogCDNPath(@HostParam String logApiUrl,
                                                            @Param("uri") String uri);
}
