/*
 * Robolectric tests of ContentActivity opened from the drag tab. The open helper starts the app,
 * switches to the drag tab, ranges the beacon, taps the content label, and builds ContentActivity
 * from the intent that tap started. Tests then check the files in the per-event collection folder,
 * the saved count, notification rows, the action bar's intents and dialogs, the demo overlay, and
 * a swipe that starts Upload. getCacheKey yields the folder name, a slash and a hash, and several
 * checks take the hash back out of it. The last test writes an image and its record by hand to
 * check the key's SHA-1 fallback.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelvinor.base.AppState;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.GPS2;
import com.pelvinor.main.Upload;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.NotificationDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.view.InAppWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * ContentActivity, an item opened from the drag tab: saved into its event's folder of the
 * collection, its action bar, the bigger image, the demo overlay, swipe up to upload, and the
 * notification row of a new sender.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentActivityTest {
    /** The Night Market stall's item as the collection names it. */
    private static final String MARKET_FOLDER = "802_Night Market";

    /** The app starts near the beacon, the user opens the drag tab and taps the item's label. */
    private static ContentActivity open(String beaconId) throws Exception {
        // Tab 2 is the drag tab; four seconds of ranging let the beacon's item show before its
        // label is tapped.
        Host.startApp().getTabHost().setCurrentTab(2);
        Beacons.keepInRange(4000, beaconId);
        DragActivity.instance.findViewById(R.id.drag_content).performClick();
        Intent opened = Host.waitForStartedActivity(3000);
        // Robolectric does not launch a started activity by itself, so it is built and taken
        // through setup from the captured intent.
        return Robolectric.buildActivity(ContentActivity.class, opened).setup().get();
    }

    private static File[] saved(String folder) {
        File[] files = new File(StoragePaths.dragImgDir + folder).listFiles();
        // listFiles gives null when the folder is missing; that becomes an empty array, so the
        // count is zero instead of an exception.
        return files == null ? new File[0] : files;
    }

    /** A fling of the finger from y0 to y1 on the view, as the touch screen reports it. */
    private static void fling(View view, float y0, float y1) {
        // The gesture is a down, four moves at equal steps 10 ms apart and an up at 50 ms, all at
        // x 240; from 600 to 150 the moves pass 487.5, 375, 262.5 and 150.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, y0, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 240, y0 + (y1 - y0) * i / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 240, y1, 0));
    }

    @Test
    public void anOpenedItemIsSavedIntoItsEventsFolderOnce() throws Exception {
        ContentActivity content = open(Beacons.MARKET);
        Host.idle(2000);
        Host.screenshot(content, "ContentActivityTest-item");
        // Two files in the event folder: the image under its hash and its .dat record.
        assertEquals(2, saved(MARKET_FOLDER).length);
        // The hash is whatever follows the folder name and its slash in the cache key.
        String hash = content.getCacheKey().substring(MARKET_FOLDER.length() + 1);
        assertTrue(new File(StoragePaths.dragImgDir + MARKET_FOLDER + "/" + hash).length() > 0);
        assertTrue(AppFileUtil.readTextFile(StoragePaths.dragImgDir + MARKET_FOLDER + "/" + hash + ".dat").contains("Fish balls two for one"));

        content.finish();
        // Opening the same item a second time must add no files and leave the saved count at one.
        DragActivity.instance.findViewById(R.id.drag_content).performClick();
        Robolectric.buildActivity(ContentActivity.class, Host.waitForStartedActivity(3000)).setup();
        assertEquals(2, saved(MARKET_FOLDER).length);
        assertEquals(1, AppState.savedDragCount);
    }

    @Test
    public void aNewSenderOfTheUsersRegionAddsANotificationRow() throws Exception {
        open(Beacons.MARKET);
        NotificationDbHelper rows = new NotificationDbHelper(DragActivity.instance);
        // Opening the stall's item adds a row for its sender; the garden item's sender must get
        // none.
        assertTrue(rows.hasSender(Host.server.userId("bob@example.com"), PreferenceUtils.getUserId()));
        // The first drag tab is finished before the app is opened again near the garden beacon.
        DragActivity.instance.finish();
        open(Beacons.GARDEN);
        assertFalse(rows.hasSender(Host.server.userId("dave@example.com"), PreferenceUtils.getUserId()));
    }

    @Test
    public void theActionBarCallsSendsAnSmsOpensTheLinkAndTheMap() throws Exception {
        ContentActivity content = open(Beacons.MARKET);
        content.findViewById(R.id.tel_drag_btn).performClick();
        // The call button first asks for confirmation; only its positive button starts the call
        // intent.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(200);
        Intent call = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+85223456789", call.getDataString());

        ImageView sms = (ImageView) content.findViewById(R.id.sms_drag);
        // The SMS icon's drawable resource is checked before its button starts an sms intent.
        assertEquals(R.drawable.content_info4, shadowOf(sms.getDrawable()).getCreatedFromResId());
        content.findViewById(R.id.sms_drag_btn).performClick();
        assertEquals("sms:+85298765432", shadowOf(content).getNextStartedActivity().getDataString());

        content.findViewById(R.id.url_drag_btn).performClick();
        Dialog web = ShadowDialog.getLatestDialog();
        assertTrue(web.isShowing());
        // The link opens in a dialog whose content view's first child is the in-app web view, and
        // that view's last loaded address is checked.
        InAppWebView page = (InAppWebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://www.app.example/market"));

        // The showingMap preference is set to g before the map button is tapped; the button then
        // starts GPS2 with the item's coordinates as data.
        PreferenceUtils.setString("showingMap", "g", "ProfileInfo");
        content.findViewById(R.id.map_drag_btn).performClick();
        Intent map = shadowOf(content).getNextStartedActivity();
        assertEquals(GPS2.class.getName(), map.getComponent().getClassName());
        assertEquals("22.3080,114.1710", map.getStringExtra("data"));
    }

    @Test
    public void theBiggerImageIsLookedUpAndRemembered() throws Exception {
        ContentActivity content = open(Beacons.MARKET);
        String hash = content.getCacheKey().substring(MARKET_FOLDER.length() + 1);
        Host.idle(3000);
        // After three seconds the bigger-image lookup must have stored an address ending in .jpg
        // under the hash.
        assertTrue(AppFileUtil.getUrl(hash).endsWith(".jpg"));
    }

    @Test
    public void theDemoShowsUntilDontShowAgain() throws Exception {
        ContentActivity content = open(Beacons.MARKET);
        assertEquals(View.VISIBLE, content.findViewById(R.id.demo).getVisibility());
        // Don't show again hides the overlay now and for the next opening of the item.
        content.findViewById(R.id.dontshow).performClick();
        assertEquals(View.GONE, content.findViewById(R.id.demo).getVisibility());
        content.finish();
        DragActivity.instance.findViewById(R.id.drag_content).performClick();
        ContentActivity again = Robolectric.buildActivity(ContentActivity.class, Host.waitForStartedActivity(3000)).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.demo).getVisibility());
    }

    @Test
    public void swipingUpOpensUploadWithTheSavedItem() throws Exception {
        ContentActivity content = open(Beacons.MARKET);
        // The overlay is dismissed first, then the finger moves up 450 pixels on the item.
        content.findViewById(R.id.dontshow).performClick();
        Host.idle(2000);
        Host.screenshot(content, "ContentActivityTest-before-swipe");
        fling(content.findViewById(R.id.drag_drag), 600, 150);
        Host.idle(1500);
        Host.screenshot(content, "ContentActivityTest-after-swipe");
        Intent upload = shadowOf(content).getNextStartedActivity();
        assertEquals(Upload.class.getName(), upload.getComponent().getClassName());
        assertEquals(content.getCacheKey(), upload.getStringExtra("id"));
        // Upload receives the cache key as its id, which lies in the market event's folder.
        assertTrue(upload.getStringExtra("id").startsWith(MARKET_FOLDER + "/"));
    }

    @Test
    public void anItemWhoseRecordHasNoHashNorDomainIsSavedUnderItsFilesSha1() throws Exception {
        Host.startApp();
        // The image and its record are written by hand; the record holds eventId 31 and an event
        // name but no hash or domain field.
        File image = new File(StoragePaths.dragDir + "5_2");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        Files.write(new File(image + ".dat").toPath(), ("{\"imgId\":\"5\",\"event\":\"Harbour Lights\",\"eventId\":\"31\","
                + "\"tel\":\"\",\"dragAction\":\"0\",\"mediaId\":\"5\",\"sndr\":\"7|Carol\",\"url\":{\"0\":\"\"}}").getBytes(StandardCharsets.UTF_8));
        Bundle showing = new Bundle();
        showing.putString("showing", "5_2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("showing", showing);
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        // The key is the eventId, an underscore, the event name, a slash and the SHA-1 of the
        // image file.
        assertEquals("31_Harbour Lights/" + MediaUtils.fileSha1(image.getPath()), content.getCacheKey());
    }
}
