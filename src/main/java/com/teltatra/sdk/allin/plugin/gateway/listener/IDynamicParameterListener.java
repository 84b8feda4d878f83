package com.teltatra.sdk.allin.plugin.gateway.listener;

/**
 * Values the gateway reads from the host when it needs them: "getServerListPageSize" (int),
 * "getGameId", "getGameToken" (the SDK login) and "getGameHost".
 */
public interface IDynamicParameterListener {
    Object getParams(String key);
}
