/*
 * Robolectric tests of how new notifications reach the user. A tab change or a delivered GCM
 * message makes the app fetch notifications from the server. The tests then check
 * AppState.notificationCount, the launcher badge broadcast, the notification tab's icon and the
 * posted system notification. Each test starts from startSignedIn and uses the NotificationSteps
 * helpers. The expected numbers, such as seven new items for Alice, come from the stub server's
 * data for that user.
 */
package com.pelvinor.main.notification;

import static com.pelvinor.main.notification.NotificationSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.main.Main;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** New notifications are fetched on tab changes and on a GCM message; badge, tab icon, system notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class GcmTest {

    @Test
    public void tabChangesFetchTheCountAndOpeningTheTabClearsIt() throws Exception {
        Main main = startSignedIn(ALICE);
        // Tapping tab 3 triggers the fetch. With seven new notifications, the notification tab's
        // icon switches to the red drawable and the badge reads 7.
        tapTab(main, 3);
        assertEquals(R.drawable.bottom_icon2_xhdpi_red, tabIcon(main));
        assertEquals(7, badge());
        look(main, "notif-1-count");

        // Opening the tab resets the count to 0 both in memory and in the ProfileInfo preference
        // "notifyNum". It also restores the plain icon and broadcasts a badge of 0.
        NotificationFA tab = openTab(main);
        assertEquals(0, AppState.notificationCount);
        assertEquals("0", PreferenceUtils.getString("notifyNum", "ProfileInfo"));
        assertEquals(R.drawable.button_bottom_icon2, tabIcon(main));
        assertEquals(0, badge());
        assertEquals(8, list(tab).getCount());
        look(main, "notif-1-tab");
    }

    @Test
    public void aGcmMessageFetchesAndPostsANotificationThatOpensTheTab() throws Exception {
        Main main = startSignedIn(BOB);
        // Dave's request is made on the server before the GCM message arrives, so the fetch that
        // the message triggers includes it and the count for Bob becomes 4.
        as(DAVE, "my/addfd", "userIdTarget", PreferenceUtils.getUserId(), "msg", "Dave here");
        deliverGcm(gcmMessage("Dave wants to be your friend"));
        assertEquals(4, AppState.notificationCount);
        assertEquals(4, badge());
        Notification posted = postedNotifications().get(0);
        assertEquals("Dave wants to be your friend", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The user taps it: Android hands its intent (CLEAR_TOP|SINGLE_TOP) to the running Main.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(posted.contentIntent).getSavedIntent());
        // Tab index 1 holds the notification activity, registered with the local activity manager
        // as "noti". The Dave row found there proves that the list was loaded after the new
        // intent.
        Host.idle(3000);
        assertEquals(1, main.getTabHost().getCurrentTab());
        NotificationFA tab = (NotificationFA) main.getLocalActivityManager().getActivity("noti");
        assertTrue(rowText(list(tab), row(list(tab), "7", "Dave here")).startsWith("Dave sent you a friend request"));
        look(main, "notif-1-from-gcm");
    }

    @Test
    public void aTappedNotificationStartsMainOnTheTab() throws Exception {
        startSignedIn(BOB);
        deliverGcm(gcmMessage("Something new"));
        Intent open = shadowOf(postedNotifications().get(0).contentIntent).getSavedIntent();
        // Building a fresh Main from the saved intent covers the case where the app is not
        // running. That Main must also open on tab 1.
        Main started = Robolectric.buildActivity(Main.class, open).setup().get();
        assertEquals(1, started.getTabHost().getCurrentTab());
    }

    @Test
    public void aMessageWithoutTextUpdatesTheBadgeButPostsNothing() throws Exception {
        startSignedIn(ALICE);
        // An empty JSON object has no msg, so nothing is posted. The fetch still runs, and the
        // badge and stored rows stay at Alice's seven.
        deliverGcm("{}");
        assertEquals(7, badge());
        assertEquals(7, stored().size());
        assertEquals(0, postedNotifications().size());
    }

    @Test
    public void theNotificationListsTheFiveNewestMessagesUntilTheTabIsOpened() throws Exception {
        Main main = startSignedIn(ALICE);
        // With six messages, the inbox lines are the newest five, newest first, followed by "..."
        // as a sixth line, and the summary counts all six. Opening the tab restarts the list, so
        // m7 afterwards stands alone.
        for (int i = 1; i <= 6; i++) deliverGcm(gcmMessage("m" + i));
        Notification posted = postedNotifications().get(0);
        CharSequence[] lines = posted.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertArrayEquals(new CharSequence[] {"m6", "m5", "m4", "m3", "m2", "..."}, lines);
        assertEquals("6 new messages", posted.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

        openTab(main);
        deliverGcm(gcmMessage("m7"));
        assertArrayEquals(new CharSequence[] {"m7"}, postedNotifications().get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }
}
