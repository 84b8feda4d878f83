// Stand-in for WeiboMultiMessage of the Weibo SDK (com.sina.weibo.sdk, not on Maven Central): what
// one share sends — a web page card, an image and a text, each optional.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public WebpageObject mediaObject;
    public ImageObject imageObject;
    public TextObject textObject;
}
