package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.GridView;

import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.main.RecommendFA;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import stubserver.StubServer;

/** Job 1-3: the start from CyPhySocial to Main, the device logon, the start-up ad and update prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest {

    @Test
    public void firstStartLogsTheDeviceOnAndShowsMain() throws Exception {
        StubServer server = Host.startServer();
        Main main = Host.startApp();
        assertTrue(main.launchedOnStart);
        // first-run copies
        assertTrue(new File(StoragePaths.externalFilesDir + "ref_data.txt").length() > 0);
        assertTrue(new File(StoragePaths.externalFilesDir + "wifi_list").length() > 0);
        assertTrue(new File(StoragePaths.dragImgDir + "_Untitled/2109a848bf5939c833c75e932728139f2a5fe34a.dat").exists());
        // Main logs the device on; the token is a live session of that user
        assertTrue(Host.idleUntil(20000, () -> !PreferenceUtils.getUserId().isEmpty()));
        assertEquals(PreferenceUtils.getUserId(), server.state().sessions.get(PreferenceUtils.getToken()));
        // the feed asked before the logon (no token) shows the public photos, with no dialog
        GridView feed = (GridView) RecommendFA.instance7.findViewById(R.id.list_rec);
        assertTrue(Host.idleUntil(10000, () -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0));
        // GCM: the stand-in hands the registration to GCMIntentService, which posts it with my/pushinfo
        Intent registration;
        do registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!"com.google.android.c2dm.intent.REGISTRATION".equals(registration.getAction()));
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        String regId = registration.getStringExtra("registration_id");
        assertTrue(Host.idleUntil(10000, () -> regId.equals(AppFileUtil.getRegistrationId())));
        assertTrue(server.state().pushTokens.containsValue(regId));
        Host.screenshot(main, "startup-main");
    }
}
