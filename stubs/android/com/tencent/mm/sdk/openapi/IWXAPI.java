// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves: only the
// members this app calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}
