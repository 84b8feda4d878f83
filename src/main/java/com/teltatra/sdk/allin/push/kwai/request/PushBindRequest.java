package com.teltatra.sdk.allin.push.kwai.request;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.POST;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;

import org.json.JSONObject;

/**
 * Binds the push user to the game role, so the game server can push to a role.
 */
public interface PushBindRequest {

    /**
     * The host is AllinHostConstant.getHostGame(). Form fields type (2 = role), uid (the push
     * passport's uid), role_id. Answer {"result":1,"error_msg":""}; a refusal is a non-2xx status.
     */
    @POST(path = "/push/bind")
    KwaiHttp.KwaiHttpDescriber<JSONObject> bind(@HostParam String host,
                                                @Param("type") int type,
                                                @Param("uid") String uid,
                                                @Param("role_id") String roleId);
}
