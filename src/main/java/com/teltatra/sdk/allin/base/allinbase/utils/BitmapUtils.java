package com.teltatra.sdk.allin.base.allinbase.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap conversions used when images are handed to share SDKs.
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * Writes the bitmap to the file in the given format (quality 100), creating missing folders.
     * False when it could not be written.
     */
    public static boolean bitmapToImage(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        if (bitmap == null || file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Flog.e(TAG, "bitmapToImage failed", e);
            return false;
        }
    }

    /**
     * Writes encoded image bytes to dir/name as they are and returns that file; null on failure.
     */
    public static File byteToImage(byte[] data, String dir, String name) {
        if (data == null || dir == null || name == null) {
            return null;
        }
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file;
        } catch (IOException e) {
            Flog.e(TAG, "byteToImage failed", e);
            return null;
        }
    }

    /**
     * Scales encoded image bytes to fit within width × height (keeping the aspect ratio) and
     * returns them as JPEG; the input unchanged when it cannot be decoded.
     */
    public static byte[] zoomBytes(byte[] data, int width, int height) {
        Bitmap bitmap = bytes2Bitmap(data);
        if (bitmap == null) {
            return data;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1f) {
            byte[] bytes = bitmap2Bytes(bitmap);
            bitmap.recycle();
            return bytes;
        }
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        byte[] bytes = bitmap2Bytes(scaled);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        bitmap.recycle();
        return bytes;
    }

    /**
     * Null for null, empty or undecodable data.
     */
    public static Bitmap bytes2Bitmap(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The bitmap as JPEG bytes (quality 100); null for null.
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
