// Part of the stand-in for the SDK's backend (see BackendServer): the quick-jump config, its images
// and the pages its H5 jumps open.
package com.ralsatra.pao.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Quick-jump paths (com.teltatra.sdk.allin.plugin.quickjump.model.QuickJumpRequest):
 * <ul>
 * <li>GET {hostGame}/quickjump/config?app_id&amp;channel&amp;server_id&amp;role_level&amp;zone_id: the
 * entries of the game: "login_popup" (photo pop-ups: an H5 page, left out for roles from level 30,
 * an in-app shop jump, a web page opened outside), "activity_banner" (carousel: no jump, H5, in-app), "rate_us" (app-market
 * prompt), and "newbie_popup" (one in-app pop-up) for roles below level 10.</li>
 * <li>GET /game/quickjump/image?name=&amp;w=&amp;h=: a PNG of that size (16:9 by default) in a colour of
 * its name, with the name written on it.</li>
 * <li>GET /game/quickjump/page?name=: the HTML page of an H5 jump.</li>
 * </ul>
 * function_type: 1 photos, 2 app market, 3 carousel; jump_type: 0 none, 1 in-app, 2 out-of-app,
 * 3 H5; pop_show: 0 no box, 1 "not today", 2 "not this week".
 */
final class BackendQuickJump {

    static final List<String> PAGES = Arrays.asList("event", "notice", "community");

    private BackendQuickJump() {
    }

    static void config(BackendExchange ex) throws Exception {
        if (isEmpty(ex.param("app_id"))) {
            ex.json(200, error(BackendApi.RESULT_BAD_PARAM, "app_id is required"));
            return;
        }
        String origin = ex.origin();
        JSONArray entries = new JSONArray();

        JSONArray popups = new JSONArray();
        if (roleLevel(ex.param("role_level")) < 30) {
            popups.put(detail(3, origin + "/game/quickjump/page?name=event", image(origin, "event"), "event", 1, 3));
        }
        popups.put(detail(1, "pao://shop/gems", image(origin, "shop"), "shop", 2, 0))
                .put(detail(2, origin + "/game/quickjump/page?name=community", image(origin, "community"),
                        "community", 0, 0));
        entries.put(entry("登录拍脸图", "login_popup", 1, popups));

        JSONArray banners = new JSONArray()
                .put(detail(0, "", image(origin, "season"), "season", 1, 0))
                .put(detail(3, origin + "/game/quickjump/page?name=notice", image(origin, "notice"), "notice", 1, 0))
                .put(detail(1, "pao://activity/sign-in", image(origin, "sign-in"), "sign-in", 2, 0));
        entries.put(entry("活动轮播", "activity_banner", 3, banners));

        JSONObject market = detail(2, "", "", "rate", 0, 0);
        entries.put(new JSONObject().put("conf_name", "应用市场评分").put("conf_key", "rate_us")
                .put("function_type", 2).put("jump_detail", market).put("jump_rules", new JSONArray()));

        if (roleLevel(ex.param("role_level")) < 10) {
            JSONArray newbie = new JSONArray()
                    .put(detail(1, "pao://guide/newbie", image(origin, "newbie"), "newbie", 0, 1));
            entries.put(entry("新手引导", "newbie_popup", 1, newbie));
        }
        ex.json(200, ok().put("game_jump_conf", entries));
    }

    static void image(BackendExchange ex) throws Exception {
        String name = isEmpty(ex.param("name")) ? "image" : ex.param("name");
        int width = clamp(ex.param("w"), 320);
        int height = clamp(ex.param("h"), width * 9 / 16);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.55f, 0.85f));
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, height / 6)));
        g.drawString(name, width / 12, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        ex.send(200, "image/png", out.toByteArray());
    }

    static void page(BackendExchange ex) throws Exception {
        String name = ex.param("name");
        if (!PAGES.contains(name)) {
            ex.html(404, "<html><body>no such page</body></html>");
            return;
        }
        String title = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
        ex.html(200, "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>quick-jump page " + name + "</p></body></html>");
    }

    private static JSONObject entry(String name, String key, int functionType, JSONArray rules) throws Exception {
        return new JSONObject().put("conf_name", name).put("conf_key", key).put("function_type", functionType)
                .put("jump_detail", rules.getJSONObject(0)).put("jump_rules", rules);
    }

    private static JSONObject detail(int jumpType, String link, String image, String ruleName, int popShow,
                                     int timesPerDay) throws Exception {
        return new JSONObject().put("jump_type", jumpType).put("jump_link", link).put("image_link", image)
                .put("jump_rule_name", ruleName).put("pop_show", popShow).put("jump_times_per_day", timesPerDay);
    }

    private static String image(String origin, String name) {
        return origin + "/game/quickjump/image?name=" + name + "&w=320&h=180";
    }

    private static int roleLevel(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int clamp(String value, int def) {
        try {
            int v = value == null ? def : Integer.parseInt(value);
            return Math.max(16, Math.min(2048, v));
        } catch (NumberFormatException e) {
            return def;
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
