/*
 * Describes the server call that turns a coordinate pair into address data; KwaiHttp builds the
 * request from the annotations and LocationTemplate subscribes to its JSON reply.
 */
package com.teltatra.sdk.allin.comp.location;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;

import org.json.JSONObject;

/**
 * description: Location Kwai request api
 */
public interface RequestGetLocationInfo {

    /**
     * GET on the given host at this path, passing longitude as parameter long and latitude as lat.
     */
    @GET(path = "/lbs/gps/parse-location-info")
    KwaiHttp.KwaiHttpDescriber<JSONObject> getLocationInfo(@HostParam String host,
                                                           @Param("long") double longitude,
                                                           @Param("lat") double latitude);

}
