/*
 * Converts between Android bitmaps and Base64 text of PNG bytes, so that QR images can travel as
 * string parameters and results.
 */
package com.teltatra.sdk.allin.qrcode.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    /**
     * Returns null for a null bitmap and an empty string if compression or encoding throws, so
     * callers should test for both. Base64.DEFAULT inserts line breaks into long output.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            byte[] data = baos.toByteArray();
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            Flog.e("BitmapUtil", "bitmapToBase64 error: " + e.getMessage());
        }
        return "";
    }

    public static Bitmap base64ToBitmap(String base64) {
        // Returns null for empty input, for text that Base64 cannot decode, and for bytes that
        // BitmapFactory cannot read as an image.
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            Flog.e("BitmapUtil", "base64ToBitmap error: " + e.getMessage());
        }
        return null;
    }

}
