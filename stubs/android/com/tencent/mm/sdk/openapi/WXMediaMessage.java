// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves: only the
// members this app calls.
package com.tencent.mm.sdk.openapi;

public final class WXMediaMessage {
    public String title;
    public byte[] thumbData;
    public WXWebpageObject mediaObject;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
