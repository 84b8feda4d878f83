/*
 * Derives a cache key for a media URL by trying rules in a fixed order. A non-empty clientCacheKey
 * query parameter is returned as is. Otherwise a non-empty m3u8ClientCacheKey is returned with
 * "_v2Fixed" appended. Otherwise the key is the MD5 hex of the path, optionally with the query,
 * and failing that the MD5 hex of the whole URI string.
 */
package com.kwai.video.hodor.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class HodorCacheUtil {

  public static String getCacheKey(String url, boolean includeUrlParams) {
    // A null or empty URL yields an empty key without parsing.
    return TextUtils.isEmpty(url) ? "" : getCacheKey(Uri.parse(url), includeUrlParams);
  }

  public static String getCacheKey(Uri uri, boolean includeUrlParams) {

    // 1. try get the param named "clientCacheKey"
    try{
      String clientDefinedCacheKey = uri.getQueryParameter("clientCacheKey");
      if(!TextUtils.isEmpty(clientDefinedCacheKey)) {
        return clientDefinedCacheKey;
      }
    }catch (UnsupportedOperationException e) {
      // Opaque URIs throw on query lookup; the error is logged and the next rule is tried.
      Log.e("CacheKeyUtil",
              "[getCacheKey] the uri is opaque(not hierarchical) like \"mailto:nobody@google.com\", url:" + uri.toString());
    }

    // 2. try get m3u8 definition
    try {
      String m3u8DefinedKey = uri.getQueryParameter("m3u8ClientCacheKey");
      if(!TextUtils.isEmpty(m3u8DefinedKey)) {
        return m3u8DefinedKey + "_v2Fixed";
      }
    }catch (UnsupportedOperationException e) {
      Log.e("CacheKeyUtil",
              "[getCacheKey] the uri is opaque(not hierarchical) like \"mailto:nobody@google.com\", url:" + uri.toString());
    }


    // 3. get the path and use MD5 as key
    String path = uri.getPath();
    String queryParams = uri.getQuery();
    if (!TextUtils.isEmpty(path)) {
      if (includeUrlParams) {
        // Scheme and host are left out, so with includeUrlParams false two URLs on different hosts
        // that share the path /v.mp4 both get md5Hex("/v.mp4").
        return DigestUtil.md5Hex(path + "?" + queryParams);
      } else {
        return DigestUtil.md5Hex(path);
      }
    }
    // Reached when the path is empty, as for opaque URIs, so the whole string is hashed.
    Log.w("CacheKeyUtil", "[getCacheKey] url path is empty, url:" + uri.toString());
    return DigestUtil.md5Hex(uri.toString());
  }
}
