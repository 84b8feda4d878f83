/*
 * Gives instance methods over the static AssetsUtil asset loaders and keeps one bytes callback and
 * one text callback for the async loads. Set a callback before starting the matching async load,
 * because the field's value at call time is what gets passed on.
 */
package com.kwai.plugins.assets;

import android.content.Context;

public class AssetsJavaProxy {
  private OnLoadBytesCallback mLoadBytesCallback;
  private OnLoadFileCallback mLoadFileCallback;

  public void asyncLoadBytes(final Context context, final String filePath, final long offset,
                             final long size) {
    // A later setLoadBytesCallback does not redirect this load, and a null callback means its
    // result is dropped.
    AssetsUtil.asyncLoadBytes(context, filePath, offset, size, mLoadBytesCallback);
  }

  public void asyncLoadFile(final Context context, final String filePath, final long offset,
                             final long size) {
    AssetsUtil.asyncLoadFile(context, filePath, offset, size, mLoadFileCallback);
  }

  public void setLoadBytesCallback(OnLoadBytesCallback callback) {
    mLoadBytesCallback = callback;
  }

  public void setLoadFileCallback(OnLoadFileCallback callback) {
    mLoadFileCallback = callback;
  }

  public byte[] syncLoadBytes(Context context, String filePath, long offset,
                              long size) {
    return AssetsUtil.syncLoadBytes(context, filePath, offset, size);
  }

  public String syncLoadFile(Context context, String filePath, long offset,
                              long size) {
    return AssetsUtil.syncLoadFile(context, filePath, offset, size);
  }

}
