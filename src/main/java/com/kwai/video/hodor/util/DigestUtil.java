package com.kwai.video.hodor.util;

import com.teltatra.sdk.allin.base.allinbase.utils.MD5Util;

/**
 * Digests used for cache keys.
 */
public class DigestUtil {

  /**
   * Lowercase hex MD5 of the text's UTF-8 bytes; "" for null.
   */
  public static String md5Hex(String text) {
    return MD5Util.getMd5Digest(text);
  }
}
