// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves: only the
// members this app calls.
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {
    private SendMessageToWX() {
    }

    public static final class Req {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;

        public Req() {
        }
    }
}
