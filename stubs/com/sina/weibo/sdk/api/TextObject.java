// Stand-in for TextObject of the Weibo SDK (com.sina.weibo.sdk, not on Maven Central): a share's
// text.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
