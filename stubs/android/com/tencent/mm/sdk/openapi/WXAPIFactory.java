// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk), which no registry serves: only the
// members this app calls. The WeChat app is never installed here: requests are not sent, and sendReq answers false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class WXAPIFactory {
    /** The app ids registered so far (what WeChat would have been told), for the tests to read. */
    public static final List<String> registeredAppIds = new ArrayList<String>();

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new LocalWXAPI(appId);
    }

    private static final class LocalWXAPI implements IWXAPI {
        private String appId;

        LocalWXAPI(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            registeredAppIds.add(appId);
            return true;
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            return false;
        }

        @Override
        public String toString() {
            return "WXAPI(" + appId + ")";
        }
    }
}
