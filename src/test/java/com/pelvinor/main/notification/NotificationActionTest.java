/*
 * Robolectric tests that tap rows of the notification tab and check what each action code does.
 * Type 7 opens a friend-request dialog. Type 1 leads to a browser intent. Type 2 opens the
 * sender's thread, where an entry shows a PhotoFragment. Type 3 shows FollowListFragment, and type
 * 5 shows PhotoDetailsFragment. Rows are found by type and text with row(). Outcomes are checked
 * in the stub server's State, the local friend cache and the stored notification rows, read
 * through the two private helpers.
 */
package com.pelvinor.main.notification;

import static com.pelvinor.main.notification.NotificationSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.main.PhotoDetailsFragment;
import com.pelvinor.main.PhotoFragment;
import com.pelvinor.main.profile.FollowListFragment;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** A notification acts by its action code: a link, a photo, my followers, photo details, a friend request answered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class NotificationActionTest {

    @Test
    public void acceptingAFriendRequestMakesFriends() throws Exception {
        Main main = startSignedIn(ALICE);
        NotificationFA tab = openTabAfterFetch(main);
        // Carol's request is the stored type-7 row naming her. confirm_fd_request in the dialog
        // accepts it.
        tapRow(list(tab), row(list(tab), "7", "Carol"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        Host.screenshot(dialog, "notif-4-friend-request");
        dialog.findViewById(R.id.confirm_fd_request).performClick();
        Host.idle(2000);

        // Acceptance must show in three places: a server friendship, a cached friend record, and
        // status "1" on the stored request.
        String carol = Host.startServer().userId(CAROL);
        assertTrue(friends(PreferenceUtils.getUserId(), carol));
        assertNotNull(new CacheDbHelper(RuntimeEnvironment.getApplication()).getFriend(carol, PreferenceUtils.getUserId()));
        assertEquals("1", storedRequest("Carol").getStatus());
    }

    @Test
    public void rejectingAFriendRequestLeavesNoRequestAndNoFriendship() throws Exception {
        Main main = startSignedIn(ALICE);
        // Dave's request is made on the server before the tab fetches, so it is listed as a type-7
        // row holding his message.
        as(DAVE, "my/addfd", "userIdTarget", PreferenceUtils.getUserId(), "msg", "Dave here");
        NotificationFA tab = openTabAfterFetch(main);
        tapRow(list(tab), row(list(tab), "7", "Dave here"));
        ShadowDialog.getLatestDialog().findViewById(R.id.del_fd_request).performClick();
        Host.idle(2000);

        String dave = Host.startServer().userId(DAVE);
        assertFalse(friends(PreferenceUtils.getUserId(), dave));
        // Friend requests are keyed as sender|target, so this key is Dave's request to Alice. It
        // must be gone after the rejection.
        assertFalse(Host.startServer().state().friendRequests.containsKey(dave + "|" + PreferenceUtils.getUserId()));
        // Status "1" marks the request as answered. It has the same value after an accept, a
        // reject or a refused accept.
        assertEquals("1", storedRequest("Dave here").getStatus());
    }

    @Test
    public void aWithdrawnRequestIsNoLongerValid() throws Exception {
        Main main = startSignedIn(ALICE);
        register("erin@example.com", "Erin");
        as("erin@example.com", "my/addfd", "userIdTarget", PreferenceUtils.getUserId(), "msg", "Erin here");
        NotificationFA tab = openTabAfterFetch(main);
        // Erin withdraws with my/unfd after the list was fetched, so the row is still listed but
        // the server refuses the accept. The app reports this with a toast and still marks the
        // request "1".
        as("erin@example.com", "my/unfd", "userIdTarget", PreferenceUtils.getUserId());
        tapRow(list(tab), row(list(tab), "7", "Erin here"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_fd_request).performClick();
        Host.idle(2000);

        assertEquals("This request is no longer valid.", ShadowToast.getTextOfLatestToast());
        assertFalse(friends(PreferenceUtils.getUserId(), Host.startServer().userId("erin@example.com")));
        assertEquals("1", storedRequest("Erin here").getStatus());
    }

    @Test
    public void aLinkOpensInTheBrowser() throws Exception {
        Main main = startSignedIn(ALICE);
        NotificationFA tab = openTabAfterFetch(main);
        // The first tap opens the Orvexa row, and the second taps position 0 of the list the tab
        // shows next. The started-activity queue is cleared between the taps so that
        // waitForStartedActivity returns the browser intent.
        tapRow(list(tab), row(list(tab), "1", "Orvexa"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tapRow(list(tab), 0);
        Intent browser = Host.waitForStartedActivity(1000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.app.example/m/legal/", browser.getDataString());
    }

    @Test
    public void aPictureOpensInThePhotoScreen() throws Exception {
        Main main = startSignedIn(ALICE);
        // The URL points at an image that exists on the stub server. pushPicture sends it to Alice
        // as a type-2 message from Bob, always with the same tel value.
        String image = "https://api.global.example/img/" + Host.startServer().state().imageIdOfSeed("lobby1") + ".jpg";
        pushPicture(BOB, "Harbour Lights tonight", image);
        NotificationFA tab = openTabAfterFetch(main);
        tapRow(list(tab), row(list(tab), "2", "Bob"));
        // Tapping Bob's row opens his thread. Its first entry opens the PhotoFragment, which
        // receives the pushed URL as "bigurl" and the number as "tel".
        tapRow(list(tab), 0);

        assertTrue(shown(tab) instanceof PhotoFragment);
        assertEquals(image, shown(tab).getArguments().getString("bigurl"));
        assertEquals("+85221234567", shown(tab).getArguments().getString("tel"));
        look(main, "notif-4-photo");
    }

    @Test
    public void aFollowOpensMyFollowers() throws Exception {
        Main main = startSignedIn(ALICE);
        NotificationFA tab = openTabAfterFetch(main);
        // A type-3 row opens the followers list, and its "userIdTarget" is the signed-in user.
        tapRow(list(tab), row(list(tab), "3", "Bob"));

        assertTrue(shown(tab) instanceof FollowListFragment);
        assertEquals("followers", shown(tab).getArguments().getString("type"));
        assertEquals(PreferenceUtils.getUserId(), shown(tab).getArguments().getString("userIdTarget"));
    }

    @Test
    public void aLikeOpensThePhotoDetails() throws Exception {
        Main main = startSignedIn(ALICE);
        NotificationFA tab = openTabAfterFetch(main);
        ListView list = list(tab);
        // The type-5 row whose text holds "users" opens the details of the liked share. The share
        // id is passed as a one-element "shareid" array.
        tapRow(list, row(list, "5", "users"));

        assertTrue(shown(tab) instanceof PhotoDetailsFragment);
        assertArrayEquals(new String[] {shareId("The harbour before the show")}, shown(tab).getArguments().getStringArray("shareid"));
        look(main, "notif-4-photo-details");
    }

    /**
     * Friendships are stored once per pair as smaller|larger by String.compareTo, so the key is
     * the same whatever the argument order. For example, "u2" and "u1" both give "u1|u2". The read
     * happens under the state's lock.
     */
    private static boolean friends(String a, String b) throws Exception {
        State state = Host.startServer().state();
        synchronized (state) {
            return state.friendships.contains(a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a);
        }
    }

    /**
     * Returns the first stored type-7 row whose content contains text. If there is none, the test
     * fails with an AssertionError instead of getting null.
     */
    private static NotificationItem storedRequest(String text) {
        for (NotificationItem stored : stored()) if ("7".equals(stored.getType()) && stored.getContent().contains(text)) return stored;
        throw new AssertionError("no stored request with " + text);
    }
}
