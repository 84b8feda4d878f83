// Stand-in for WebpageObject of the Weibo SDK (com.sina.weibo.sdk, not on Maven Central): a web
// page card — its id, title, description, address and thumbnail bytes.
package com.sina.weibo.sdk.api;

public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public byte[] thumbData;
}
