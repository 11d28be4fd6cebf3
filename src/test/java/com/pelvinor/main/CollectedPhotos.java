package com.pelvinor.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.collection.CollectionFA;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.State;

/**
 * The user's way to a collected photo: CyPhySocial -> Main (guest autoLogon), the collection tab,
 * the "Untitled" folder StartingPage fills with the two sample images, a photo in DragPhoto, and
 * its upload button (the Upload screen it starts, followed as Android would); and to a server
 * photo's Share screen from its details.
 */
final class CollectedPhotos {
    private CollectedPhotos() {
    }

    /** The README start (Host.startApp), then the guest session Main's autoLogon gets. */
    static Main startApp() throws Exception {
        Main main = Host.startApp();
        Host.idleUntil(20000, () -> PreferenceUtils.getUserId() != null && !PreferenceUtils.getUserId().isEmpty());
        Host.idle(500);
        return main;
    }

    /** Signs a seed user in the way LoginActivity does, through SocialApi.login. */
    static void logIn(String email, String password) {
        String result = SocialApi.login(RuntimeEnvironment.getApplication(), email, password);
        assertTrue(result, result.startsWith("0;"));
    }

    /** Taps the collection tab, then the "Untitled" folder: the photo grid. */
    static CollectionFA openFolder(Main main) throws Exception {
        Main.tabHost.getTabWidget().getChildTabViewAt(3).performClick();
        CollectionFA col = (CollectionFA) main.getLocalActivityManager().getCurrentActivity();
        GridView folders = (GridView) col.findViewById(R.id.list);
        Host.idleUntil(10000, () -> folders.getChildCount() > 1);
        folders.getChildAt(1).findViewById(R.id.image).performClick();
        Host.idleUntil(10000, () -> col.findViewById(R.id.grid_coll) != null && ((GridView) col.findViewById(R.id.grid_coll)).getChildCount() == 2);
        return col;
    }

    /** Taps the first photo of the folder: DragPhoto. */
    static CollectionFA openPhoto(Main main) throws Exception {
        CollectionFA col = openFolder(main);
        ((GridView) col.findViewById(R.id.grid_coll)).getChildAt(0).findViewById(R.id.image_cell).performClick();
        Host.idleUntil(5000, () -> col.findViewById(R.id.upload_photo) != null);
        Host.idle(1000);
        return col;
    }

    /** The next intent started with startActivityForResult (Robolectric also lists plain starts there, with code -1), or null. */
    static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        ShadowActivity.IntentForResult next;
        do next = shadowOf(activity).getNextStartedActivityForResult(); while (next != null && next.requestCode < 0);
        return next;
    }

    /** The intent the tab's activity started with startActivityForResult (through Main, its parent). */
    static ShadowActivity.IntentForResult startedForResult(Activity tabActivity) throws InterruptedException {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        Host.idleUntil(5000, () -> (next[0] = nextForResult(tabActivity)) != null);
        assertNotNull(next[0]);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next[0];
    }

    /** Android hands the finished screen's result back to the tab's activity that asked for it. */
    static void returnResult(Activity tabActivity, ShadowActivity.IntentForResult started, Activity finished) {
        shadowOf(tabActivity).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Taps DragPhoto's upload button: the Upload screen it asks for. */
    static ShadowActivity.IntentForResult tapUpload(CollectionFA col) throws InterruptedException {
        col.findViewById(R.id.upload_photo).performClick();
        return startedForResult(col);
    }

    /** Home tab (signed in): Refresh, tap the photo with this description, then Share in its details: the intent for Share. */
    static Intent tapShareInDetails(Main main, String desc) throws Exception {
        Activity home = main.getLocalActivityManager().getCurrentActivity();
        home.findViewById(R.id.refresh_rec).performClick();
        GridView photos = (GridView) home.findViewById(R.id.list_rec);
        Host.idleUntil(10000, () -> cellWithText(photos, desc) != null);
        Host.idle(500);
        cellWithText(photos, desc).findViewById(R.id.image_item).performClick();
        Host.idleUntil(10000, () -> home.findViewById(R.id.share_btn_details) != null);
        Host.idle(2000);
        home.findViewById(R.id.share_btn_details).performClick();
        Intent intent = Host.waitForStartedActivity(5000);
        assertNotNull(intent);
        // The details screen downloads the photo it shows; Share previews and saves that copy.
        java.io.File shown = new java.io.File(StoragePaths.netImgDir + com.pelvinor.utility.MediaUtils.md5Hex(intent.getStringExtra("bigurl")));
        Host.idleUntil(10000, shown::exists);
        return intent;
    }

    private static View cellWithText(GridView grid, String desc) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((TextView) grid.getChildAt(i).findViewById(R.id.desc)).getText().toString().equals(desc)) return grid.getChildAt(i);
        return null;
    }

    /** Follows the started intent as Android does: the Upload screen, above Main in the app's task. */
    static Upload follow(Intent intent) {
        Upload upload = Robolectric.buildActivity(Upload.class, intent).setup().get();
        shadowOf(upload).setIsTaskRoot(false);
        return upload;
    }

    /** Taps the view and waits for the dialog it opens (on the UI thread or after a worker's answer); an older one is closed first. */
    static AlertDialog tapForDialog(View view) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        if (before != null) before.dismiss();
        view.performClick();
        Host.idleUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The server's share of the collected image (id as the collection names it) by this user, or null. */
    static State.Share shareOf(String userId, String id) throws Exception {
        State st = Host.startServer().state();
        synchronized (st) {
            State.Image im = st.imageByHash(id.substring(id.indexOf('/') + 1));
            for (State.Share s : st.shares.values()) if (im != null && s.imageId.equals(im.id) && s.userId.equals(userId)) return s;
            return null;
        }
    }

    /** Path of a collected image (id as the collection names it) and its .dat. */
    static String path(String id) {
        return StoragePaths.dragImgDir + id;
    }

    /** Changes one key of the image's .dat, as another push of the sender would. */
    static void setMeta(String id, String key, String value) throws java.io.IOException {
        java.nio.file.Path file = java.nio.file.Paths.get(path(id) + ".dat");
        com.google.gson.JsonObject dat = com.google.gson.JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(file), "UTF-8")).getAsJsonObject();
        dat.addProperty(key, value);
        java.nio.file.Files.write(file, dat.toString().getBytes("UTF-8"));
    }
}
