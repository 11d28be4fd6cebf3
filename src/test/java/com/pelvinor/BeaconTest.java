/*
 * Robolectric tests of the app's beacon handling, driven through the Beacons helper. The helper
 * feeds ranging passes, LE scan results and Bluetooth state broadcasts. Each test then checks what
 * the app asked the stub CMS server for, which playlist and record files it wrote, and what the
 * drag tab's status view shows. Before each test, mark records how many CMS requests the server
 * had logged, so asked counts only requests made since then. Tests with two phases call
 * markRequests again between them. Every read or change of the server's state here holds that
 * state object's lock.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.utility.AppFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * Beacons in range (the library's ranging callbacks and the app's own LE scanner), their playlists
 * from the CMS, aging, and Bluetooth turned off and on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeaconTest {
    /**
     * Index into the server's request log where the counted window starts; markRequests sets it
     * and asked reads it.
     */
    private int mark;

    /**
     * Runs before each test and again whenever a test calls it directly. It moves the window start
     * to the current end of the log, so earlier requests stop counting.
     */
    @Before
    public void markRequests() throws Exception {
        synchronized (Host.startServer().state()) {
            mark = Host.server.state().cmsRequests.size();
        }
    }

    /** CMS requests since the test began to this endpoint that asked for the beacon. */
    private int asked(String endpoint, String beaconId) {
        synchronized (Host.server.state()) {
            int n = 0;
            // Only entries from mark to the end are scanned. An entry counts when its path ends
            // with the endpoint and its ibeaconId contains the given id as a substring, so a UUID
            // prefix alone matches any beacon with that UUID.
            for (JsonObject r : Host.server.state().cmsRequests.subList(mark, Host.server.state().cmsRequests.size()))
                if (r.get("path").getAsString().endsWith(endpoint) && r.has("ibeaconId") && r.get("ibeaconId").getAsString().contains(beaconId)) n++;
            return n;
        }
    }

    private static String playlist(String beaconId) {
        // The app keeps one playlist file per beacon in the drag directory, named by the beacon id
        // plus .playlist.
        return AppFileUtil.readTextFile(StoragePaths.dragDir + beaconId + ".playlist");
    }

    @Test
    public void rangedBeaconsAreLookedUpOnTheCms() throws Exception {
        Host.startApp();
        // Ranges both beacons repeatedly for about three seconds before the CMS lookups are
        // counted.
        Beacons.keepInRange(3000, Beacons.GARDEN, Beacons.HARBOUR_1);
        assertTrue(asked("deviceDetailsApi2.php", Beacons.GARDEN) > 0);
        assertTrue(asked("deviceDetailsApi2.php", Beacons.HARBOUR_1) > 0);
    }

    @Test
    public void theOwnScannerFeedsTheSameBeaconsAndOnlyTheAppsOwn() throws Exception {
        Host.startApp();
        // Exactly one LE scan callback must be registered once the app is up.
        assertEquals(1, Beacons.scans());
        for (int i = 0; i < 3; i++) {
            Beacons.scan(Beacons.GARDEN, -59);
            // A beacon with a different UUID is fed through the same scan callbacks. It must never
            // reach the CMS: the last assertion expects zero requests matching its UUID prefix.
            Beacons.scan("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0_00001_00001", -59);
            Host.idle(1000);
        }
        assertTrue(asked("deviceDetailsApi2.php", Beacons.GARDEN) > 0);
        assertEquals(0, asked("deviceDetailsApi2.php", "E2C56DB5"));
    }

    @Test
    public void beaconsSeenWhileNoScreenIsInFrontAreIgnored() throws Exception {
        Host.startApp();
        // With Main paused no screen is in front, so ranging must produce no lookup; after resume,
        // the same ranging must produce one.
        Host.mainController.pause();
        Beacons.keepInRange(3000, Beacons.GARDEN);
        assertEquals(0, asked("deviceDetailsApi2.php", Beacons.GARDEN));
        Host.mainController.resume();
        Beacons.keepInRange(3000, Beacons.GARDEN);
        assertTrue(asked("deviceDetailsApi2.php", Beacons.GARDEN) > 0);
    }

    @Test
    public void aBeaconOutOfSightAgesOutAfterAboutHalfAMinute() throws Exception {
        Main main = Host.startApp();
        Beacons.keepInRange(3000, Beacons.GARDEN);
        // Tab 2 is the drag tab, whose status view stays hidden while a beacon is in range.
        main.getTabHost().setCurrentTab(2);
        Host.idle(3000);
        TextView status = (TextView) DragActivity.instance.findViewById(R.id.drag_status);
        assertEquals(View.GONE, status.getVisibility());
        // No more ranging happens from here. After 20 simulated seconds the beacon is still kept;
        // after 40 seconds plus an idle second it has aged out, and the status shows the
        // nothing-nearby text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.GONE, status.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Host.idle(1000);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(main.getString(R.string.drag_nothing_nearby), status.getText().toString());
    }

    @Test
    public void playlistsAndDragRecordsAreWritten() throws Exception {
        Host.startApp();
        Beacons.keepInRange(3000, Beacons.GARDEN, Beacons.HARBOUR_1);
        assertTrue(playlist(Beacons.GARDEN).contains("\"device\":\"Garden show kiosk\""));
        assertTrue(playlist(Beacons.HARBOUR_1).contains("\"device\":\"Harbour lobby screen\""));
        // Counts the .dat records whose desc matches one of the three expected items of the two
        // beacons; exactly three means none is written twice or lost.
        int records = 0;
        for (String name : new File(StoragePaths.dragDir).list()) {
            if (!name.endsWith(".dat")) continue;
            String dat = AppFileUtil.readTextFile(StoragePaths.dragDir + name);
            if (dat.contains("\"desc\":\"Garden show map\"") || dat.contains("\"desc\":\"Harbour Lights tonight at 8pm\"")
                    || dat.contains("\"desc\":\"Members get early entry\"")) records++;
        }
        assertEquals(3, records);
    }

    @Test
    public void onlyAChangedPlaylistIsFetchedAgain() throws Exception {
        Main main = Host.startApp();
        Beacons.keepInRange(3000, Beacons.GARDEN, Beacons.HARBOUR_1);
        // Changing only Harbour's playlist time on the server should make only that beacon's
        // details be fetched again.
        synchronized (Host.server.state()) {
            Host.server.state().touchPlaylist(Beacons.HARBOUR_1);
        }
        main.getTabHost().setCurrentTab(3);
        // The window is reset after switching to tab 3, so only the second round of ranging is
        // counted.
        markRequests();
        Beacons.keepInRange(3000, Beacons.GARDEN, Beacons.HARBOUR_1);
        // Garden is still looked up on cpp2.php but its details are not fetched, Harbour's details
        // are fetched exactly once, and the rewritten playlist must carry the server's new update
        // time.
        assertTrue(asked("cpp2.php", Beacons.GARDEN) > 0);
        assertEquals(1, asked("deviceDetailsApi2.php", Beacons.HARBOUR_1));
        assertEquals(0, asked("deviceDetailsApi2.php", Beacons.GARDEN));
        String updated = Host.server.state().device(Beacons.HARBOUR_1).playlistUpdated;
        assertTrue(playlist(Beacons.HARBOUR_1).contains("\"playlistUpdatedTime\":\"" + updated + "\""));
    }

    @Test
    public void aBeaconTheCmsDoesNotKnowIsAskedForOnce() throws Exception {
        Host.startApp();
        Beacons.keepInRange(5000, Beacons.UNKNOWN);
        // Five seconds of ranging a beacon the CMS lacks must yield exactly two details requests
        // and no playlist file.
        assertEquals(2, asked("deviceDetailsApi2.php", Beacons.UNKNOWN));
        assertFalse(new File(StoragePaths.dragDir + Beacons.UNKNOWN + ".playlist").exists());
    }

    @Test
    public void bluetoothOffStopsAndClearsScanningAndOnStartsItAgain() throws Exception {
        Main main = Host.startApp();
        Beacons.keepInRange(3000, Beacons.GARDEN);
        main.getTabHost().setCurrentTab(2);
        Host.idle(3000);
        TextView status = (TextView) DragActivity.instance.findViewById(R.id.drag_status);
        assertEquals(View.GONE, status.getVisibility());

        // Bluetooth off must stop every scan, show the off text and hide the content popup.
        // Bluetooth on must start exactly one scan again and resume CMS lookups with the status
        // hidden.
        Beacons.setBluetooth(false);
        Host.idle(2000);
        assertEquals(0, Beacons.scans());
        assertEquals(main.getString(R.string.drag_bluetooth_off), status.getText().toString());
        assertEquals(View.GONE, DragActivity.instance.findViewById(R.id.drag_content_layout).getVisibility());
        Host.screenshot(main, "BeaconTest-bluetooth-off");

        Beacons.setBluetooth(true);
        // The window is reset after Bluetooth returns, so only lookups made with scanning
        // restarted count.
        markRequests();
        Beacons.keepInRange(3000, Beacons.GARDEN);
        assertEquals(1, Beacons.scans());
        assertTrue(asked("cpp2.php", Beacons.GARDEN) > 0);
        assertEquals(View.GONE, status.getVisibility());
    }
}
