// Part of the stand-in for the SDK's backend (see BackendServer): the wiki's H5 page.
package com.ralsatra.pao.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * GET {host_wiki_h5}/wiki?page=c5&… (or https://gamewiki.example/wiki?… online, WikiImpl): a page
 * that shows the entrance parameters it was opened with and links to the wiki's JS bridges; its
 * "dataTransfer" link sends those parameters back as the page's data.
 */
final class BackendWiki {

    private BackendWiki() {
    }

    static void wikiPage(BackendExchange ex) throws Exception {
        if (!"GET".equals(ex.method)) {
            ex.html(405, "<html><body>GET only</body></html>");
            return;
        }
        JSONObject entrance = new JSONObject();
        StringBuilder rows = new StringBuilder();
        for (Map.Entry<String, String> e : ex.query.entrySet()) {
            entrance.put(e.getKey(), e.getValue());
            rows.append("<li>").append(escape(e.getKey())).append(" = ").append(escape(e.getValue())).append("</li>");
        }
        // %20 for spaces: Uri.getQueryParameter does not read "+" as a space.
        String data = URLEncoder.encode(entrance.toString(), StandardCharsets.UTF_8).replace("+", "%20");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>游戏百科</title>"
                + "<script>function onKeyboardExpand(d){document.getElementById('kb').textContent=JSON.stringify(d);}"
                + "function onOrientation(d){document.getElementById('or').textContent=JSON.stringify(d);}"
                + "function onBaseInfo(d){document.getElementById('bi').textContent=JSON.stringify(d);}</script>"
                + "</head><body><h1>游戏百科</h1><ul>" + rows + "</ul>"
                + "<p><a href=\"jsbridge://dataTransfer?data=" + data + "\">发送数据</a></p>"
                + "<p><a href=\"jsbridge://getBaseInfo?callback=onBaseInfo\">角色信息</a> <span id=\"bi\"></span></p>"
                + "<p><a href=\"jsbridge://setSoftKeyBoard?isSupport=true\">监听键盘</a> <span id=\"kb\"></span></p>"
                + "<p><a href=\"jsbridge://getOrientationForWiki?callback=onOrientation\">屏幕方向</a> <span id=\"or\"></span></p>"
                + "<p><a href=\"jsbridge://reload\">刷新</a></p>"
                + "<p><a href=\"jsbridge://closeWebView\">关闭</a></p>"
                + "</body></html>";
        ex.html(200, html);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
