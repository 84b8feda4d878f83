/*
 * Receives the bytes of an async asset load, which AssetsUtil sends as empty on failure.
 */
package com.kwai.plugins.assets;

public interface OnLoadBytesCallback {
  void onLoad(byte[] bytes);
}
