/*
 * Reads an Android asset, or a window of it set by offset and size, into bytes or UTF-8 text. Both
 * sync loaders go through readBytes and turn any failure into an empty result. The async loaders
 * run a sync loader through ThreadUtil.execute and hand its result to the callback.
 */
package com.kwai.plugins.assets;

import android.content.Context;
import android.content.res.AssetManager;

import com.kwai.plugins.common.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtil {
  private static final int BUFFER_SIZE = 1024;
  private static final String DEFAULT_CHARSET = "UTF-8";

  public static void asyncLoadBytes(final Context context, final String filePath, final long offset,
                             final long size, final OnLoadBytesCallback callback) {
    ThreadUtil.execute(new Runnable() {
      @Override
      public void run() {
        byte[] bytes = syncLoadBytes(context, filePath, offset, size);
        // With a null callback the load still runs, but its result is discarded.
        if (callback != null) {
          callback.onLoad(bytes);
        }
      }
    });
  }

  public static void asyncLoadFile(final Context context, final String filePath, final long offset,
                             final long size, final OnLoadFileCallback callback) {
    ThreadUtil.execute(new Runnable() {
      @Override
      public void run() {
        String content = syncLoadFile(context, filePath, offset, size);
        if (callback != null) {
          callback.onLoad(content);
        }
      }
    });
  }

  /**
   * Null context or path throws here, before the try, so only the callers' catch blocks handle it.
   * Negative offset or size are clamped to zero.
   */
  private static byte[] readBytes(Context context, String filePath, long offset, long size) {
    if (context == null || filePath == null) {
      throw new RuntimeException("context or filePath must not be null");
    }
    if (offset < 0) {
      offset = 0;
    }
    if (size < 0) {
      size = 0;
    }
    AssetManager assetManager = context.getResources().getAssets();
    InputStream is = null;
    try {
      is = assetManager.open(filePath);
      is.skip(offset);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Each read asks for at most BUFFER_SIZE bytes and never more than what remains. For
      // example, size 2500 asks for 1024, 1024, then 452, and the loop stops early if the stream
      // ends first.
      if (size > 0) {
        int byteSize = (int) Math.min(BUFFER_SIZE, size);
        byte[] buffer = new byte[byteSize];
        int len;
        while(size > 0 && (len = is.read(buffer, 0, (int) Math.min(size, byteSize))) >= 0) {
          bos.write(buffer, 0, len);
          size -= len;
        }
      } else {
        // A size of zero reads everything up to the end of the asset
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = is.read(buffer)) != -1) {
          bos.write(buffer, 0, len);
        }
      }
      return bos.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Reached only when opening or reading failed, so errors give an empty array rather than null.
    return new byte[]{};
  }

  public static byte[] syncLoadBytes(Context context, String filePath, long offset,
                             long size) {
    try {
      return readBytes(context, filePath, offset, size);
    } catch (Exception e) {
      e.printStackTrace();
      return new byte[] {};
    }
  }

  public static String syncLoadFile(Context context, String filePath, long offset,
                             long size) {
    String content = "";
    try {
      byte[] bytes = readBytes(context, filePath, offset, size);
      // A null context or path also ends up in the catch and leaves the empty string.
      content = new String(bytes, DEFAULT_CHARSET);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return content;
  }
}
