package com.velbeno.utility.uri;

/**
 * URI parsing of the utility library; the parsing is Android's.
 */
public final class Uri {

  private Uri() {
  }

  /**
   * Never null; a text without a scheme and authority gives a Uri whose getHost() is null.
   */
  public static android.net.Uri parse(String uriString) {
    return android.net.Uri.parse(uriString);
  }
}
