/*
 * Tests the beacon service's notification while the app is in the background. Beacons.scan
 * simulates sightings and Host.idle lets the service run. seenThenAway first keeps the app in
 * front long enough to cache playlists, then pauses Main. nearby scans again and looks up the
 * notification by its id, and tap replays the notification's Intent through CyPhySocial to reach
 * Main. The tests check the opened tab for each beacon mode, silence while the app is in front,
 * and the two-minute repeat limit.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.pelvinor.main.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Out of the app: the beacon service's notification for a beacon nearby, which opens the app on
 * the tab for the beacon's mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeaconNotifierTest {

    private static NotificationManager notifications() {
        // The manager is fetched on each call, from the current test's application.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app starts and sees the beacons long enough to cache their playlists; then the user goes home. */
    private static Main seenThenAway(String... ids) throws Exception {
        Main main = Host.startApp();
        // Four rounds one second apart, with every id scanned in each round.
        for (int i = 0; i < 4; i++) {
            for (String id : ids) Beacons.scan(id, -59);
            Host.idle(1000);
        }
        // Pausing Main's controller sends the app to the background; the idle lets the service
        // take over.
        Host.mainController.pause();
        Host.idle(6000);
        return main;
    }

    /** The service reports the beacon nearby for a few seconds; the notification shown, or null. */
    private static Notification nearby(String id) throws Exception {
        for (int i = 0; i < 4; i++) {
            Beacons.scan(id, -59);
            Host.idle(1000);
        }
        // The service posts under this fixed id, so null means it notified nothing.
        return shadowOf(notifications()).getNotification(65535);
    }

    /** The user taps the notification: the app starts from it and Main opens. */
    private static Main tap(Notification notification) throws Exception {
        // The last saved Intent is the one that opens the app; it is replayed through CyPhySocial
        // as a tap would.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Robolectric.buildActivity(CyPhySocial.class, intents[intents.length - 1]).setup();
        // CyPhySocial then starts Main, whose Intent says which tab to open.
        return Robolectric.buildActivity(Main.class, Host.waitForStartedActivity(60000)).setup().get();
    }

    @Test
    public void aDragBeaconNearbyWhileAwayIsNotifiedAndOpensTheDragTab() throws Exception {
        seenThenAway(Beacons.GARDEN);
        Notification notification = nearby(Beacons.GARDEN);
        assertNotNull(notification);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.beacon_detected_msg),
                shadowOf(notification).getContentText().toString());
        Main main = tap(notification);
        // A drag-mode beacon opens tab 2.
        assertEquals(2, main.getTabHost().getCurrentTab());
        Host.idle(2000);
        Host.screenshot(main, "BeaconNotifierTest-opened");
    }

    @Test
    public void aPushBeaconOpensTheNotificationTab() throws Exception {
        seenThenAway(Beacons.HARBOUR_1);
        // A push-mode beacon opens tab 1.
        assertEquals(1, tap(nearby(Beacons.HARBOUR_1)).getTabHost().getCurrentTab());
    }

    @Test
    public void whileTheAppIsInFrontTheServiceAsksNothingAndNotifiesNothing() throws Exception {
        Host.startApp();
        Beacons.keepInRange(3000, Beacons.GARDEN);
        int mark;
        synchronized (Host.server.state()) {
            // Requests already recorded are marked, so only those made while the beacon was in
            // range are checked.
            mark = Host.server.state().cmsRequests.size();
        }
        assertNull(nearby(Beacons.GARDEN));
        synchronized (Host.server.state()) {
            // None of the later requests may go to cpp.php while the app is in front.
            for (JsonObject r : Host.server.state().cmsRequests.subList(mark, Host.server.state().cmsRequests.size()))
                assertFalse(r.get("path").getAsString().endsWith("/cpp.php"));
        }
    }

    @Test
    public void aBeaconIsNotifiedAgainOnlyAfterTwoMinutes() throws Exception {
        seenThenAway(Beacons.GARDEN);
        assertNotNull(nearby(Beacons.GARDEN));
        // Cancelling clears the first notification, so a later lookup finds only a new one.
        notifications().cancelAll();
        // About 60 seconds plus one round of scans is still under two minutes, so no new
        // notification is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(nearby(Beacons.GARDEN));
        // 70 more seconds puts the total past two minutes since the first notification, so the
        // beacon is notified again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertNotNull(nearby(Beacons.GARDEN));
    }
}
