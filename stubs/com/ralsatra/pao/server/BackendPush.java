// Part of the stand-in for the SDK's backend (see BackendServer): the game server's push paths,
// the push passport and the role binding (PushPassportRequest, PushBindRequest), and the push
// API's token registration.
package com.ralsatra.pao.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * POST {hostGame}/push/passport and POST {hostGame}/push/bind. Each SDK user (app id + game id)
 * gets one push uid for good, and a new service token and security with each passport; a
 * binding names a push uid this server gave out. Refusals are non-2xx statuses, which the SDK
 * retries.
 */
public final class BackendPush {

    /** The push passport's service id. */
    static final String SID = "gamecloud.account";
    private static final long FIRST_UID = 1_000_001L;

    private static final AtomicLong NEXT_UID = new AtomicLong(FIRST_UID);
    /** "app_id/game_id" → push uid. */
    private static final Map<String, Long> UIDS = new ConcurrentHashMap<>();
    private static final List<Passport> PASSPORTS = new CopyOnWriteArrayList<>();
    private static final List<Binding> BINDINGS = new CopyOnWriteArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private BackendPush() {
    }

    // ---- push passport: POST {hostGame}/push/passport, form game_id, game_token, app_id ----

    static void passport(BackendExchange ex) throws Exception {
        if (!"POST".equals(ex.method)) {
            ex.json(405, error(BackendApi.RESULT_BAD_PARAM, "POST only"));
            return;
        }
        String gameId = ex.param("game_id");
        String gameToken = ex.param("game_token");
        String appId = ex.param("app_id");
        if (isEmpty(appId)) {
            ex.json(400, error(BackendApi.RESULT_BAD_PARAM, "app_id is required"));
            return;
        }
        if (isEmpty(gameId) || isEmpty(gameToken)) {
            ex.json(401, error(BackendApi.RESULT_NOT_IDENTIFIED, "game_id and game_token are required"));
            return;
        }
        long uid = UIDS.computeIfAbsent(appId + "/" + gameId, key -> NEXT_UID.getAndIncrement());
        Passport passport = new Passport(appId, gameId, uid, randomToken(24), randomToken(16));
        PASSPORTS.add(passport);
        ex.json(200, new JSONObject()
                .put("result", BackendApi.RESULT_OK)
                .put("error_msg", "")
                .put("uid", uid)
                .put("service_token", passport.serviceToken)
                .put("ssecurity", passport.ssecurity)
                .put("sid", SID));
    }

    // ---- role binding: POST {hostGame}/push/bind, form type, uid, role_id ----

    static void bind(BackendExchange ex) throws Exception {
        if (!"POST".equals(ex.method)) {
            ex.json(405, error(BackendApi.RESULT_BAD_PARAM, "POST only"));
            return;
        }
        int type;
        long uid;
        try {
            type = Integer.parseInt(ex.param("type"));
            uid = Long.parseLong(ex.param("uid"));
        } catch (RuntimeException e) {
            ex.json(400, error(BackendApi.RESULT_BAD_PARAM, "type and uid must be numbers"));
            return;
        }
        String roleId = ex.param("role_id");
        if (type != 2 || isEmpty(roleId)) {
            ex.json(400, error(BackendApi.RESULT_BAD_PARAM, "type 2 and role_id are required"));
            return;
        }
        if (!UIDS.containsValue(uid)) {
            ex.json(404, error(BackendApi.RESULT_NOT_FOUND, "unknown push uid " + uid));
            return;
        }
        BINDINGS.add(new Binding(uid, type, roleId));
        ex.json(200, new JSONObject().put("result", BackendApi.RESULT_OK).put("error_msg", ""));
    }

    // ---- push API token registration: POST {push api}/push/api/token, form provider, token; query
    // did, c, appver (the app's common params), userId and the passport's service token ----

    static void token(BackendExchange ex) throws Exception {
        if (!"POST".equals(ex.method)) {
            ex.json(405, error(BackendApi.RESULT_BAD_PARAM, "POST only"));
            return;
        }
        if (isEmpty(ex.param("did")) || isEmpty(ex.param("c")) || isEmpty(ex.param("appver"))
                || isEmpty(ex.param("provider")) || isEmpty(ex.param("token"))) {
            ex.json(400, error(BackendApi.RESULT_BAD_PARAM, "did, c, appver, provider and token are required"));
            return;
        }
        String userId = ex.param("userId");
        String serviceToken = ex.param(SID + ".passport_st");
        for (Passport passport : PASSPORTS) {
            if (String.valueOf(passport.uid).equals(userId) && passport.serviceToken.equals(serviceToken)) {
                ex.json(200, new JSONObject().put("result", BackendApi.RESULT_OK).put("error_msg", ""));
                return;
            }
        }
        ex.json(401, error(BackendApi.RESULT_NOT_IDENTIFIED, "no push passport for user " + userId));
    }

    // ---- what the backend holds, for tests ----

    /** The passports given out, oldest first. */
    public static List<Passport> passports() {
        return Collections.unmodifiableList(new ArrayList<>(PASSPORTS));
    }

    /** The role bindings received, oldest first. */
    public static List<Binding> bindings() {
        return Collections.unmodifiableList(new ArrayList<>(BINDINGS));
    }

    /** Forgets the push users, passports and bindings. */
    public static void reset() {
        UIDS.clear();
        PASSPORTS.clear();
        BINDINGS.clear();
        NEXT_UID.set(FIRST_UID);
    }

    /** One push passport given out. */
    public static final class Passport {
        public final String appId;
        public final String gameId;
        public final long uid;
        public final String serviceToken;
        public final String ssecurity;

        Passport(String appId, String gameId, long uid, String serviceToken, String ssecurity) {
            this.appId = appId;
            this.gameId = gameId;
            this.uid = uid;
            this.serviceToken = serviceToken;
            this.ssecurity = ssecurity;
        }
    }

    /** One role binding: push uid → game role. */
    public static final class Binding {
        public final long uid;
        public final int type;
        public final String roleId;

        Binding(long uid, int type, String roleId) {
            this.uid = uid;
            this.type = type;
            this.roleId = roleId;
        }
    }

    private static String randomToken(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static JSONObject error(int result, String message) throws Exception {
        return new JSONObject().put("result", result).put("error_msg", message);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
