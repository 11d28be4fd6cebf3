/*
 * Checks that the manifest declares a receiver for WeChat's refresh action. Sending that broadcast
 * and idling 500 ms must leave WXAPIFactory's registeredAppIds holding the app id.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** WeChatAppRegister, the receiver the manifest declares for WeChat's refresh broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WeChatRegisterTest {

    @Test
    public void weChatsRefreshBroadcastRegistersTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        assertTrue(shadowOf(app).hasReceiverForIntent(refresh));

        app.sendBroadcast(refresh);
        Host.idle(500);
        // The list must hold exactly one id, so a second registration would fail the comparison.
        assertEquals(Arrays.asList("YOUR_WECHAT_APP_ID"), WXAPIFactory.registeredAppIds);
    }
}
