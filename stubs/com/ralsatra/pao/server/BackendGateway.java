// Part of the stand-in for the SDK's backend (see BackendServer): the game gateway (zones, servers,
// roles) on the API host and the list copies published on the gateway CDN.
package com.ralsatra.pao.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gateway paths (com.teltatra.sdk.allin.plugin.gateway.presenters.GatewayRequest), all with the
 * "result" envelope and data:
 * <ul>
 * <li>GET /game/gateway/zone-list, /all-zone-list, /entire-zone-list, /server-list?zone_id
 * [&amp;page&amp;page_size], /all-server-list?zone_id, /server-info, each with app_id, channel,
 * app_version. The same list paths under the CDN bases /bs2/image-easydata and
 * /bs2/oversea-game-cloud (cdn-online.example, cdn-oversea.example) answer the same lists,
 * without paging.</li>
 * <li>POST {hostGame}/gateway/role-list = /game/gateway/role-list (form app_id, game_id, game_token, and the game's own
 * filters zoneId/serverId) and /gateway/account-info: the signed-in account's roles.</li>
 * </ul>
 * The game's world: zone 1 (12 servers, the last one hidden), zone 2 (3 servers), zone 3 (a
 * hidden test zone). "Shown" lists leave hidden zones and servers out.
 */
final class BackendGateway {

    static final String[] CDN_BASES = {"/bs2/image-easydata", "/bs2/oversea-game-cloud"};

    /** game_id → its roles, made on the first query. */
    private static final Map<String, JSONArray> ROLES = new ConcurrentHashMap<>();

    private BackendGateway() {
    }

    /**
     * Every gateway path of the API host and the CDN.
     */
    static void handle(BackendExchange ex) throws Exception {
        String path = ex.path;
        boolean cdn = false;
        for (String base : CDN_BASES) {
            if (path.startsWith(base + "/")) {
                path = path.substring(base.length());
                cdn = true;
            }
        }
        if (isEmpty(ex.param("app_id"))) {
            ex.json(200, error(BackendApi.RESULT_BAD_PARAM, "app_id is required"));
            return;
        }
        switch (action(path)) {
            case "zone-list":
                ex.json(200, ok().put("data", new JSONObject().put("zoneList", zones(false, false))));
                return;
            case "entire-zone-list":
                ex.json(200, ok().put("data", new JSONObject().put("zoneList", zones(true, false))));
                return;
            case "all-zone-list":
                ex.json(200, ok().put("data", new JSONObject().put("zoneList", zones(false, true))));
                return;
            case "server-list":
                serverList(ex, cdn, false);
                return;
            case "all-server-list":
                serverList(ex, cdn, true);
                return;
            case "server-info":
                serverInfo(ex);
                return;
            case "role-list":
                roleList(ex);
                return;
            case "account-info":
                accountInfo(ex);
                return;
            default:
                ex.json(404, error(BackendApi.RESULT_NOT_FOUND, "no such path: " + ex.path));
        }
    }

    private static void serverList(BackendExchange ex, boolean cdn, boolean all) throws Exception {
        Integer zoneId = intParam(ex.param("zone_id"));
        if (zoneId == null) {
            ex.json(200, error(BackendApi.RESULT_BAD_PARAM, "zone_id is required"));
            return;
        }
        if (zoneId < 1 || zoneId > 3 || (!all && zoneId == 3)) {
            ex.json(200, error(BackendApi.RESULT_NOT_FOUND, "no zone " + zoneId));
            return;
        }
        JSONArray servers = servers(zoneId, all);
        JSONObject data = new JSONObject().put("zoneId", zoneId);
        Integer pageSize = cdn || all ? null : intParam(ex.param("page_size"));
        if (pageSize == null || pageSize <= 0) {
            ex.json(200, ok().put("data", data.put("serverList", servers).put("page", 1).put("hasMore", false)));
            return;
        }
        Integer pageParam = intParam(ex.param("page"));
        int page = pageParam == null || pageParam < 1 ? 1 : pageParam;
        JSONArray slice = new JSONArray();
        int from = (page - 1) * pageSize;
        for (int i = from; i < Math.min(servers.length(), from + pageSize); i++) {
            slice.put(servers.get(i));
        }
        ex.json(200, ok().put("data", data.put("serverList", slice).put("page", page)
                .put("hasMore", from + pageSize < servers.length())));
    }

    private static void serverInfo(BackendExchange ex) throws Exception {
        JSONArray shown = servers(1, false);
        ex.json(200, ok().put("data", new JSONObject()
                .put("serverTime", System.currentTimeMillis())
                .put("recommendServer", shown.getJSONObject(0))
                .put("newServer", shown.getJSONObject(shown.length() - 1))));
    }

    private static void roleList(BackendExchange ex) throws Exception {
        String gameId = signedIn(ex);
        if (gameId == null) {
            ex.json(200, error(BackendApi.RESULT_NOT_IDENTIFIED, "not logged in").put("data", new JSONArray()));
            return;
        }
        Integer zoneId = intParam(ex.param("zoneId"));
        Integer serverId = intParam(ex.param("serverId"));
        JSONArray roles = new JSONArray();
        JSONArray all = rolesOf(gameId);
        for (int i = 0; i < all.length(); i++) {
            JSONObject role = all.getJSONObject(i);
            if ((zoneId == null || role.getInt("zoneId") == zoneId)
                    && (serverId == null || role.getInt("serverId") == serverId)) {
                roles.put(role);
            }
        }
        ex.json(200, ok().put("data", roles));
    }

    private static void accountInfo(BackendExchange ex) throws Exception {
        String gameId = signedIn(ex);
        if (gameId == null) {
            ex.json(200, error(BackendApi.RESULT_NOT_IDENTIFIED, "not logged in"));
            return;
        }
        JSONArray roles = rolesOf(gameId);
        JSONObject last = roles.getJSONObject(0);
        ex.json(200, ok().put("data", new JSONObject().put("gameId", gameId).put("roleCount", roles.length())
                .put("lastLoginServer", server(last.getInt("zoneId"), last.getInt("serverId") % 100))));
    }

    /**
     * The game_id of the request (form, header or cookie) when it comes with a game_token.
     */
    private static String signedIn(BackendExchange ex) {
        String gameId = !isEmpty(ex.form.get("game_id")) ? ex.form.get("game_id") : ex.gameId();
        String token = !isEmpty(ex.form.get("game_token")) ? ex.form.get("game_token") : ex.gameToken();
        if (isEmpty(gameId) || isEmpty(token) || BackendServer.EXPIRED_TOKENS.contains(token)) {
            return null;
        }
        return gameId;
    }

    /**
     * Two roles per account, most recent first: one in zone 1 and one in zone 2.
     */
    private static JSONArray rolesOf(String gameId) {
        return ROLES.computeIfAbsent(gameId, id -> {
            try {
                int seed = Math.abs(id.hashCode());
                JSONObject first = server(1, 1 + seed % 11);
                JSONObject second = server(2, 1 + seed % 3);
                return new JSONArray()
                        .put(role(id, 1, first, 30 + seed % 20, 0))
                        .put(role(id, 2, second, 5 + seed % 5, 1));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static JSONObject role(String gameId, int index, JSONObject server, int level, int daysAgo) throws Exception {
        return new JSONObject()
                .put("roleId", gameId + "0" + index)
                .put("roleName", "玩家" + gameId.substring(Math.max(0, gameId.length() - 4)) + "-" + index)
                .put("roleLevel", level)
                .put("zoneId", server.getInt("zoneId"))
                .put("serverId", server.getInt("serverId"))
                .put("serverName", server.getString("serverName"))
                .put("lastLoginTime", System.currentTimeMillis() - daysAgo * 86_400_000L);
    }

    private static JSONArray zones(boolean hidden, boolean withServers) throws Exception {
        JSONArray zones = new JSONArray();
        for (int zoneId = 1; zoneId <= 3; zoneId++) {
            boolean visible = zoneId != 3;
            if (!visible && !hidden) {
                continue;
            }
            JSONObject zone = new JSONObject().put("zoneId", zoneId).put("zoneName", zoneName(zoneId))
                    .put("visible", visible).put("serverCount", servers(zoneId, false).length());
            if (withServers) {
                zone.put("serverList", servers(zoneId, false));
            }
            zones.put(zone);
        }
        return zones;
    }

    private static JSONArray servers(int zoneId, boolean hidden) throws Exception {
        int count = zoneId == 1 ? 12 : zoneId == 2 ? 3 : 1;
        List<JSONObject> list = new ArrayList<>();
        for (int index = 1; index <= count; index++) {
            JSONObject server = server(zoneId, index);
            if (hidden || server.getBoolean("visible")) {
                list.add(server);
            }
        }
        return new JSONArray(list);
    }

    private static JSONObject server(int zoneId, int index) throws Exception {
        int count = zoneId == 1 ? 12 : zoneId == 2 ? 3 : 1;
        // Zone 1's last server and the test zone are hidden from players.
        boolean visible = zoneId != 3 && !(zoneId == 1 && index == count);
        // 0 normal, 1 busy, 2 full, 3 maintenance.
        int status = index == 2 ? 1 : index == 3 && zoneId == 1 ? 3 : index == 1 && zoneId == 1 ? 2 : 0;
        return new JSONObject()
                .put("serverId", zoneId * 100 + index)
                .put("serverName", zoneName(zoneId) + " " + index + "服")
                .put("zoneId", zoneId)
                .put("status", status)
                .put("isNew", index == count - (zoneId == 1 ? 1 : 0))
                .put("visible", visible);
    }

    private static String zoneName(int zoneId) {
        return zoneId == 1 ? "华东一区" : zoneId == 2 ? "华南二区" : "测试区";
    }

    private static String action(String path) {
        String prefix = "/game/gateway/";
        return path.startsWith(prefix) ? path.substring(prefix.length()) : "";
    }

    private static Integer intParam(String value) {
        try {
            return value == null || value.isEmpty() ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result", BackendApi.RESULT_OK).put("error_msg", "");
    }

    private static JSONObject error(int result, String message) throws Exception {
        return new JSONObject().put("result", result).put("error_msg", message);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
