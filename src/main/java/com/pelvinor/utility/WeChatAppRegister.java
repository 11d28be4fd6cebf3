/*
 * Broadcast receiver that, on any intent it receives, creates a WeChat API handle for the context
 * and registers the app under a fixed id string.
 */
package com.pelvinor.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeChatAppRegister extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
	    IWXAPI api;
		api = WXAPIFactory.createWXAPI(context, null);
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

}
