/*
 * Tests the start from the launcher activity to Main against the stub server, and the dialogs that
 * can replace it. Most tests start with Host.startApp. The update, storage and Bluetooth tests
 * build CyPhySocial directly, idle until an alert appears and press its button. Before the start,
 * writeConfig edits one setting in the saved config text so the launcher reads the changed value.
 * Several tests then use Host.waitForStartedActivity returning null to show that no further
 * activity was launched.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

/** The start from CyPhySocial to Main, the device logon, the start-up ad and update prompt. */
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
        GridView feed = (GridView) RecommendFA.current.findViewById(R.id.list_rec);
        // Waits for the feed's adapter to be set and hold at least one item.
        assertTrue(Host.idleUntil(10000, () -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // GCM: the stand-in hands the registration to GCMIntentService, which posts it with my/pushinfo
        Intent registration;
        // Walks the started services in order until the first one with the REGISTRATION action.
        do registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!"com.google.android.c2dm.intent.REGISTRATION".equals(registration.getAction()));
        // Delivers that intent to GCMIntentService with start id 1, as the system would.
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        String regId = registration.getStringExtra("registration_id");
        // The registration id must reach AppFileUtil, the server's push tokens, and the end of the
        // device string after a comma.
        assertTrue(Host.idleUntil(10000, () -> regId.equals(AppFileUtil.getRegistrationId())));
        assertTrue(server.state().pushTokens.containsValue(regId));
        assertTrue(PreferenceUtils.getString("device", "GenInfo").endsWith("," + regId));
        Host.screenshot(main, "startup-main");
    }

    @Test
    public void startUpAdShowsAndCloses() throws Exception {
        Host.startApp();
        // Waits for a dialog that holds crazy_ad_img, so another dialog shown first does not
        // count.
        assertTrue(Host.idleUntil(20000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.crazy_ad_img) != null));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertNotNull(((android.widget.ImageView) ad.findViewById(R.id.crazy_ad_img)).getDrawable());
        Host.screenshot(ad, "startup-ad");
        ad.findViewById(R.id.crazy_ad_close_btn).performClick();
        // Idles 100 ms so the close click takes effect before isShowing is read.
        Host.idle(100);
        assertFalse(ad.isShowing());
    }

    @Test
    public void configWithANewerVersionPromptsAnUpdate() throws Exception {
        // Raises lastAppVersion from 1.0.0 to 9.9.9 in the saved config, so the app sees a newer
        // version.
        writeConfig("\"lastAppVersion\": \"1.0.0\"", "\"lastAppVersion\": \"9.9.9\"");
        Host.startApp();
        // The prompt is read with no extra idle, right after startApp returns.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ver_update_title), shadowOf(prompt).getTitle().toString());
        assertTrue(shadowOf(prompt).getMessage().toString().contains("9.9.9"));
        Host.screenshot(prompt, "startup-update-prompt");
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        assertFalse(prompt.isShowing());
    }

    @Test
    public void forcedUpdateOpensTheLinkInsteadOfMain() throws Exception {
        writeConfig("\"forceUpdate\": 0", "\"forceUpdate\": 1");
        writeConfig("\"forceUpdateTargetVersion\": \"1.0.0\"", "\"forceUpdateTargetVersion\": \"9.9.9\"");
        Host.startServer();
        CyPhySocial launcher = Robolectric.buildActivity(CyPhySocial.class).setup().get();
        // Idles up to 30000 ms for the forced-update alert; Main must not follow it.
        assertTrue(Host.idleUntil(30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please install the latest version of Orvexa.", shadowOf(dialog).getMessage().toString());
        // The positive button must start ACTION_VIEW on the download address and finish the
        // launcher, and nothing more starts within 3000 ms.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        Intent next = Host.waitForStartedActivity(1000);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.app.example/download", next.getDataString());
        assertTrue(launcher.isFinishing());
        assertEquals(null, Host.waitForStartedActivity(3000));
    }

    @Test
    public void forcedUpdateHoldsMainBackWhenTheConfigLacksALaterKey() throws Exception {
        writeConfig("\"forceUpdate\": 0", "\"forceUpdate\": 1");
        writeConfig("\"forceUpdateTargetVersion\": \"1.0.0\"", "\"forceUpdateTargetVersion\": \"9.9.9\"");
        // Renames the localImg key to localImage, so the config lacks it. The forced update must
        // still keep Main from starting.
        writeConfig("\"localImg\"", "\"localImage\"");
        Host.startServer();
        Robolectric.buildActivity(CyPhySocial.class).setup();
        assertTrue(Host.idleUntil(30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(null, Host.waitForStartedActivity(3000));
    }

    @Test
    public void noStorageShowsTheDialogAndFinishes() throws Exception {
        // With external storage reported removed, the no_sd alert appears with no wait and no
        // server.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        CyPhySocial launcher = Robolectric.buildActivity(CyPhySocial.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.no_sd), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void noBluetoothLeShowsTheDialogAndFinishes() throws Exception {
        // Reports the Bluetooth LE feature as missing from the package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Host.startServer();
        CyPhySocial launcher = Robolectric.buildActivity(CyPhySocial.class).setup().get();
        assertTrue(Host.idleUntil(30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.err_msg4), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertTrue(launcher.isFinishing());
        assertEquals(null, Host.waitForStartedActivity(1000));
    }

    /** A config an earlier run fetched (config and config_update), with one setting changed. */
    static void writeConfig(String from, String to) {
        // The saved config lives in the external files directory.
        String config = StoragePaths.externalFilesDir + "config";
        // With no config saved yet, the raw config_android resource is copied first as the base
        // text.
        if (!new File(config).exists())
            AppFileUtil.copyRawResourceText(RuntimeEnvironment.getApplication(), R.raw.config_android, StoragePaths.externalFilesDir, "config");
        String text = AppFileUtil.readTextFile(config);
        // Fails if from is absent, so a misspelled setting cannot leave the config unchanged
        // without notice.
        assertTrue(text.contains(from));
        AppFileUtil.writeTextFile(config, text.replace(from, to));
        // Both config and config_update get the same changed text, built from the text read before
        // the first write.
        AppFileUtil.writeTextFile(StoragePaths.externalFilesDir + "config_update", text.replace(from, to));
    }
}
