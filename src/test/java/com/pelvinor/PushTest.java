/*
 * Drives push-mode beacons through the running app and counts what the stub push host recorded for
 * this user. Each test starts the app through Host and may seed CY_PHY_BEACON rows with
 * pushedBefore, so a beacon looks as if it was pushed earlier. It then keeps one or two beacons in
 * range for a few seconds and compares the pushes added since the mark taken in markPushes. The
 * push list is shared with the server, so both the mark and the count read it while holding the
 * server state's lock.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.pelvinor.db.CyPhyBeacon;
import com.pelvinor.db.CyPhyBeaconTableHandler;
import com.pelvinor.main.Main;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Push-mode beacons: NewPushJob on the job queue posts to the push host, the ad dialog shows the
 * cover, and the counters and break times in the database hold the next push back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
    /**
     * Milliseconds in a minute: 29 * MINUTE is 1,740,000 ms back from now.
     */
    private static final long MINUTE = 60 * 1000;
    /**
     * Size of the server's push list when the test starts, so entries already there are left out
     * of pushes(mark).
     */
    private int mark;

    @Before
    public void markPushes() throws Exception {
        // The size is read under the same state lock that pushes() takes.
        synchronized (Host.startServer().state()) {
            mark = Host.server.state().pushes.size();
        }
    }

    /** Pushes the push host sent to this app's user since the test began. */
    private static int pushes(int mark) {
        synchronized (Host.server.state()) {
            int n = 0;
            // subList(mark, size) covers only entries added after the mark. Pushes to another user
            // id are skipped, so with mark 3 and five entries, only entries 3 and 4 are checked
            // against the saved user id.
            for (JsonObject p : Host.server.state().pushes.subList(mark, Host.server.state().pushes.size()))
                if (p.get("to").getAsString().equals(PreferenceUtils.getUserId())) n++;
            return n;
        }
    }

    /** The beacon pushed before: its row in CY_PHY_BEACON (last push time and count). */
    private static void pushedBefore(String beaconId, long ago, int count) throws Exception {
        // The stored push time is now minus ago, so 29 * MINUTE dates the last push 29 minutes
        // back. count becomes the row's counter.
        CyPhyBeaconTableHandler.getInstance().insertData(new CyPhyBeacon(null, beaconId, System.currentTimeMillis() - ago, count));
    }

    private static int count(String beaconId) throws Exception {
        // Uses the value isDataExist returns for the beacon id as the key for getObjectByKey, then
        // reads that row's counter.
        return CyPhyBeaconTableHandler.getInstance().getObjectByKey(CyPhyBeaconTableHandler.getInstance().isDataExist(beaconId)).getCounter();
    }

    @Test
    public void aPushBeaconInRangeIsPushedAndTheAdShowsItsCover() throws Exception {
        Main main = Host.startApp();
        Beacons.keepInRange(6000, Beacons.HARBOUR_1);
        // After 6000 ms in range there is one push, and the beacon's row counter has gone from
        // none to 1.
        assertEquals(1, pushes(mark));
        assertEquals(1, count(Beacons.HARBOUR_1));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // The cover (seed image "lobby1", #1b6f8a), not the other step ("lobby2", #8a1b5e).
        Bitmap cover = ((BitmapDrawable) ((ImageView) ad.findViewById(R.id.crazy_ad_img)).getDrawable()).getBitmap();
        // Samples the pixel in the middle column, 10 pixels above the bottom edge, where blue must
        // exceed red.
        int pixel = cover.getPixel(cover.getWidth() / 2, cover.getHeight() - 10);
        assertTrue(Color.blue(pixel) > Color.red(pixel));
        Host.screenshot(ad, "PushTest-ad");
        ad.findViewById(R.id.crazy_ad_close_btn).performClick();
        // Closing the ad leaves the tab host on tab 1.
        assertEquals(1, main.getTabHost().getCurrentTab());
    }

    @Test
    public void theNextPushWaitsForThePushPeriod() throws Exception {
        Host.startApp();
        // A last push 29 minutes ago with count 1 must give no push within 5000 ms in range, so 29
        // minutes falls inside the period.
        pushedBefore(Beacons.HARBOUR_1, 29 * MINUTE, 1);
        Beacons.keepInRange(5000, Beacons.HARBOUR_1);
        assertEquals(0, pushes(mark));
    }

    @Test
    public void afterThePeriodTheBeaconPushesAgainUntilItsDailyCount() throws Exception {
        Host.startApp();
        // Both rows are dated 31 minutes back. HARBOUR_2 at count 3 must not push, while HARBOUR_1
        // at count 2 pushes once, so 3 reaches the daily count and 2 does not.
        pushedBefore(Beacons.HARBOUR_2, 31 * MINUTE, 3);
        pushedBefore(Beacons.HARBOUR_1, 31 * MINUTE, 2);
        Beacons.keepInRange(5000, Beacons.HARBOUR_2);
        assertEquals(0, pushes(mark));
        Beacons.keepInRange(6000, Beacons.HARBOUR_1);
        assertEquals(1, pushes(mark));
    }

    @Test
    public void theBreakTimeHoldsBackTheOtherBeaconsOfTheEvent() throws Exception {
        Host.startApp();
        Beacons.keepInRange(6000, Beacons.HARBOUR_1);
        assertEquals(1, pushes(mark));
        ShadowDialog.getLatestDialog().dismiss();
        // HARBOUR_2 comes into range after HARBOUR_1 was pushed, and the total stays at 1.
        Beacons.keepInRange(5000, Beacons.HARBOUR_2);
        assertEquals(1, pushes(mark));
    }

    @Test
    public void nothingIsPushedWhileTheDragTabShows() throws Exception {
        Main main = Host.startApp();
        // With tab 2 (the drag tab) current, 5000 ms in range gives no push.
        main.getTabHost().setCurrentTab(2);
        Beacons.keepInRange(5000, Beacons.HARBOUR_1);
        assertEquals(0, pushes(mark));
    }
}
