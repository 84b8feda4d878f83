// Part of the stand-in for the SDK's backend (see BackendServer): the game notices.
package com.ralsatra.pao.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET {host}/game/notice/list?app_id&amp;app_version&amp;server_id&amp;notice_type
 * (com.teltatra.sdk.allin.plugin.gamenotice.NoticeRequest): the notices in force of that type, in
 * the "result" envelope with data [notices]. Type 1 is the login notice (two notices), type 2 the
 * in-game notice (one, naming the server asked for); other types have none.
 */
final class BackendNotice {

    private BackendNotice() {
    }

    static void list(BackendExchange ex) throws Exception {
        if (isEmpty(ex.param("app_id"))) {
            ex.json(200, error(BackendApi.RESULT_BAD_PARAM, "app_id is required"));
            return;
        }
        int type;
        try {
            type = Integer.parseInt(ex.param("notice_type"));
        } catch (RuntimeException e) {
            ex.json(200, error(BackendApi.RESULT_BAD_PARAM, "notice_type must be a number"));
            return;
        }
        long now = System.currentTimeMillis();
        long day = 86_400_000L;
        JSONArray notices = new JSONArray();
        if (type == 1) {
            notices.put(notice(1001, type, "停服维护公告", "本周四 06:00-08:00 停服维护，维护期间无法登录。", now - day, now + 2 * day));
            notices.put(notice(1002, type, "新版本上线", "新赛季开启，登录即可领取赛季礼包。", now - 3 * day, now + 27 * day));
        } else if (type == 2) {
            String server = isEmpty(ex.param("server_id")) ? "全服" : ex.param("server_id") + "服";
            notices.put(notice(2001, type, "活动公告", server + "周末双倍经验活动进行中。", now - day, now + 2 * day));
        }
        ex.json(200, new JSONObject().put("result", BackendApi.RESULT_OK).put("error_msg", "").put("data", notices));
    }

    private static JSONObject notice(int id, int type, String title, String content, long start, long end) throws Exception {
        return new JSONObject().put("noticeId", String.valueOf(id)).put("noticeType", type).put("title", title)
                .put("content", content).put("startTime", start).put("endTime", end);
    }

    private static JSONObject error(int result, String message) throws Exception {
        return new JSONObject().put("result", result).put("error_msg", message);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
