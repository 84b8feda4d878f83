package com.teltatra.sdk.allin.plugin.share.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.io.ByteArrayOutputStream;

/**
 * Image helpers for the share platforms: decoding local images without running out of memory and
 * shrinking an image under a byte limit.
 */
public class ShareUtils {

    private static final String TAG = "ShareUtils";

    /**
     * Decodes the file sampled down (by powers of two) to about width x height; null when it is
     * not an image.
     */
    public static Bitmap decodeStreamSafely(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Flog.d(TAG, "not an image: " + path);
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return decode(path, options);
    }

    /**
     * Decodes the file at full size, halving it while memory runs out; null when it cannot be
     * decoded.
     */
    public static Bitmap decodeBitmapSafely(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        while (options.inSampleSize <= 32) {
            try {
                return BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e) {
                Flog.d(TAG, "decode out of memory at sample size " + options.inSampleSize + ", halving");
                options.inSampleSize *= 2;
            }
        }
        return null;
    }

    /**
     * Encodes the bitmap in the format and quality, scaling it down until the bytes fit maxBytes.
     */
    public static byte[] scaleToSize(Bitmap bitmap, Bitmap.CompressFormat format, int quality, int maxBytes) {
        if (bitmap == null) {
            return new byte[0];
        }
        byte[] data = compress(bitmap, format, quality);
        Bitmap current = bitmap;
        while (data.length > maxBytes && current.getWidth() > 1 && current.getHeight() > 1) {
            // The bytes grow with the area, so the sides shrink by the square root of the excess
            // (and by at least 10%).
            double scale = Math.min(0.9, Math.sqrt((double) maxBytes / data.length));
            int w = Math.max(1, (int) (current.getWidth() * scale));
            int h = Math.max(1, (int) (current.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(current, w, h, true);
            if (current != bitmap) {
                current.recycle();
            }
            current = scaled;
            data = compress(current, format, quality);
        }
        if (current != bitmap) {
            current.recycle();
        }
        return data;
    }

    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }
}
