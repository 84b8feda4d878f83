/*
 * Receives the UTF-8 text of an async asset load, which AssetsUtil sends as empty on failure.
 */
package com.kwai.plugins.assets;

public interface OnLoadFileCallback {
  void onLoad(String content);
}
