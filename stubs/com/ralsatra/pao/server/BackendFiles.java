// Part of the stand-in for the SDK's backend (see BackendServer): the wiki's resource files, drawn
// here (small images in a colour of their title, a 404 page).
package com.ralsatra.pao.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The wiki resources by title, with the file names WikiManager.getLocalFileName gives them:
 * "404" an HTML page, "loading" a GIF, the others PNG ("short-bg" as .9.png).
 */
final class BackendFiles {

    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

    private BackendFiles() {
    }

    static String wikiFileName(String title) {
        switch (title) {
            case "short-bg":
                return "allin_sdk_wiki_" + title + ".9.png";
            case "404":
                return "allin_sdk_wiki_" + title + ".html";
            case "loading":
                return "allin_sdk_wiki_" + title + ".gif";
            default:
                return "allin_sdk_wiki_" + title + ".png";
        }
    }

    /** The title a file name belongs to, or null. */
    static String wikiTitleOf(String fileName) {
        for (String title : BackendApi.WIKI_TITLES) {
            if (wikiFileName(title).equals(fileName)) {
                return title;
            }
        }
        return null;
    }

    static String contentType(String fileName) {
        if (fileName.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return fileName.endsWith(".gif") ? "image/gif" : "image/png";
    }

    /** The same bytes for a title every time, so its MD5 holds between the list and the file. */
    static byte[] wikiResource(String title) {
        return CACHE.computeIfAbsent(title, BackendFiles::draw);
    }

    private static byte[] draw(String title) {
        if ("404".equals(title)) {
            return ("<html><head><meta charset=\"utf-8\"><title>404</title></head>"
                    + "<body><p>页面走丢了</p><a href=\"jsbridge://reload\">重新加载</a></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        boolean wide = title.endsWith("-bg");
        BufferedImage image = new BufferedImage(wide ? 64 : 32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((title.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "loading".equals(title) ? "gif" : "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
