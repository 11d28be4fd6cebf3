/*
 * Covers another user's profile in ProfileFragment, reached by open from the followers or
 * following list once its progress bar clears. Tests use the follow and friend buttons, whose
 * labels mirror the current relation. They then check the stub server's following set, its
 * friendRequests map keyed sender|receiver, and its friendships set keyed by pair. Scenarios that
 * need new users start and seed a fresh server before opening the app. The static helpers action
 * and pair are also used by FollowTest and SettingsTest.
 */
package com.pelvinor.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelvinor.R;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/** Another user's profile: header and images, follow, friend requests and answers, unfriend, contact shortcuts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = App.SCREEN)
public class ProfileTest {

    /** Signed in as the user of email, opens the profile of name from the followers or following list. */
    static App open(String email, int list, String name) throws Exception {
        App app = App.startAs(email);
        app.tap(list);
        app.shows(FollowListFragment.class);
        app.tapRow(R.id.list_followlist, name);
        app.shows(ProfileFragment.class);
        // Waiting until the progress bar is no longer visible means the profile has loaded before
        // any assert runs.
        app.until(() -> app.view(R.id.progressBar_profile).getVisibility() != View.VISIBLE);
        return app;
    }

    @Test
    public void showsAnotherUsersHeaderImagesAndRelations() throws Exception {
        App app = open("alice@example.com", R.id.following, "Bob");
        app.screenshot("profile-bob");

        assertEquals("Bob", app.text(R.id.name_me));
        assertEquals("Lumora ID: " + App.user("bob@example.com").numid, app.text(R.id.numid));
        // Bob's follower count comes from App.followers rather than a fixed number; uploads,
        // following and friends are fixed at 2, 1 and 1.
        assertEquals("2 " + App.followers("bob@example.com") + " 1 1", app.text(R.id.num_uploaded) + " " + app.text(R.id.num_followers) + " "
                + app.text(R.id.num_following) + " " + app.text(R.id.num_friend));
        assertEquals(2, App.cells((ListView) app.view(R.id.grid_me)));
        // Alice already follows Bob and they are friends, so the buttons offer unfollow and
        // unfriend.
        assertEquals(app.string(R.string.unfollow), app.text(R.id.follow));
        assertEquals(app.string(R.string.unfd), app.text(R.id.add_friend));
    }

    @Test
    public void followsAndUnfollows() throws Exception {
        App app = open("alice@example.com", R.id.followers, "Dave");
        String alice = PreferenceUtils.getUserId(), dave = App.user("dave@example.com").id;
        assertEquals(app.string(R.string.follow), app.text(R.id.follow));

        // Each tap toggles the relation. The label flips first, then the server's following set is
        // checked.
        app.tap(R.id.follow);
        app.until(() -> app.string(R.string.unfollow).equals(app.text(R.id.follow)));
        assertTrue(App.server.state().following.get(alice).contains(dave));

        app.tap(R.id.follow);
        app.until(() -> app.string(R.string.follow).equals(app.text(R.id.follow)));
        assertFalse(App.server.state().following.get(alice).contains(dave));
    }

    @Test
    public void asksForFriendshipAndWithdrawsTheRequest() throws Exception {
        App app = open("alice@example.com", R.id.followers, "Dave");
        String alice = PreferenceUtils.getUserId(), dave = App.user("dave@example.com").id;
        assertEquals(app.string(R.string.add_fd), app.text(R.id.add_friend));

        app.tap(R.id.add_friend);
        app.type(app.dialog(), R.id.msg_fd_request, "Hi Dave");
        app.tap(app.dialog().findViewById(R.id.ok_fd_request));
        app.until(() -> app.string(R.string.fd_request_sent).equals(app.text(R.id.add_friend)));
        // The request is stored under sender|receiver, with the message as its first element.
        assertEquals("Hi Dave", App.server.state().friendRequests.get(alice + "|" + dave)[0]);

        // A second tap on a pending request withdraws it with no dialog, removing the key.
        app.tap(R.id.add_friend);
        app.until(() -> app.string(R.string.add_fd).equals(app.text(R.id.add_friend)));
        assertFalse(App.server.state().friendRequests.containsKey(alice + "|" + dave));
    }

    @Test
    public void acceptsARequest() throws Exception {
        App app = open("alice@example.com", R.id.followers, "Carol");
        assertEquals(app.string(R.string.respond_request), app.text(R.id.add_friend));
        app.tap(R.id.add_friend);
        // The answer dialog shows the sender's name and message joined by a colon.
        assertEquals("Carol: Hi Alice, we met at the harbour!", app.text(app.dialog(), R.id.msg));
        app.tap(app.dialog().findViewById(R.id.confirm_fd_request));

        app.until(() -> app.string(R.string.unfd).equals(app.text(R.id.add_friend)));
        assertTrue(App.server.state().friendships.contains(pair(PreferenceUtils.getUserId(), App.user("carol@example.com").id)));
    }

    @Test
    public void declinesARequest() throws Exception {
        App.server = com.pelvinor.Host.startServer();
        // Erin follows Bob and sends him a request with an empty message before Bob signs in.
        String erin = App.server.addUser("erin@example.com", "erin-pass", "Erin", 0, App.user("bob@example.com").id);
        App.server.requestFriend(erin, App.user("bob@example.com").id, "");
        App app = open("bob@example.com", R.id.followers, "Erin");
        assertEquals(app.string(R.string.respond_request), app.text(R.id.add_friend));
        app.tap(R.id.add_friend);
        app.tap(app.dialog().findViewById(R.id.del_fd_request));

        app.until(() -> app.string(R.string.add_fd).equals(app.text(R.id.add_friend)));
        // Declining removes the request, keyed with Erin first as the sender, and creates no
        // friendship.
        assertFalse(App.server.state().friendRequests.containsKey(erin + "|" + PreferenceUtils.getUserId()));
        assertFalse(App.server.state().friendships.contains(pair(PreferenceUtils.getUserId(), erin)));
    }

    @Test
    public void unfriendingAsksFirstAndKeepsTheFriendTimestamp() throws Exception {
        App.server = com.pelvinor.Host.startServer();
        String fay = App.server.addUser("fay@example.com", "fay-pass", "Fay", 0, App.user("bob@example.com").id);
        // Fay and Bob are made friends directly, and Fay follows Bob so she can be opened from his
        // followers.
        App.server.befriend(fay, App.user("bob@example.com").id);
        App app = open("bob@example.com", R.id.followers, "Fay");
        // The followers timestamp is read before unfriending to show later that it is left alone.
        String fans = PreferenceUtils.getString("fansListLastUpdate", "ProfileUpdatesInfo");
        app.tap(R.id.add_friend);
        assertEquals(app.string(R.string.unfriend_confirm), app.alertMessage());
        app.button(DialogInterface.BUTTON_POSITIVE);

        app.until(() -> app.string(R.string.add_fd).equals(app.text(R.id.add_friend)));
        assertFalse(App.server.state().friendships.contains(pair(PreferenceUtils.getUserId(), fay)));
        // The stored friend-list timestamp must equal the server user's fdListLastUpdate, while
        // the followers timestamp keeps its earlier value.
        assertEquals(String.valueOf(App.user("bob@example.com").fdListLastUpdate), PreferenceUtils.getString("fdListLastUpdate", "ProfileUpdatesInfo"));
        assertEquals(fans, PreferenceUtils.getString("fansListLastUpdate", "ProfileUpdatesInfo"));
    }

    @Test
    public void pagesAUsersImagesWithTheServersCursor() throws Exception {
        App.server = com.pelvinor.Host.startServer();
        // Gil has 17 images, of which the first page shows 15.
        App.server.addUser("gil@example.com", "gil-pass", "Gil", 17, App.user("alice@example.com").id);
        App app = open("alice@example.com", R.id.followers, "Gil");
        ListView grid = (ListView) app.view(R.id.grid_me);
        assertEquals(15, App.cells(grid));

        // Selecting the last row asks for the next page using the server's cursor.
        app.gesture(() -> grid.setSelection(grid.getAdapter().getCount() - 1));
        app.until(() -> App.cells(grid) > 15);
        // 17 distinct share ids mean the second page brought the remaining 2 without repeats; the
        // no-more toast shows the cursor is spent.
        assertEquals(17, App.shareIds(grid).size());
        assertEquals(app.string(R.string.no_more), app.toast());
    }

    @Test
    public void pagesMyOwnImagesWithTheServersCursor() throws Exception {
        App.server = com.pelvinor.Host.startServer();
        // Hal signs in with 17 images. Reaching Hal's own profile through Alice's followers opens
        // it in ProfileFragment rather than MyProfileFragment, so that fragment's paging is tested
        // for the user's own images.
        String hal = App.server.addUser("hal@example.com", "hal-pass", "Hal", 17, App.user("alice@example.com").id);
        App.server.addUser("ida@example.com", "ida-pass", "Ida", 0, hal);
        App app = open("hal@example.com", R.id.following, "Alice");
        app.tap(R.id.followers);
        app.shows(FollowListFragment.class);
        app.tapRow(R.id.list_followlist, "Hal");
        app.shows(ProfileFragment.class);
        app.until(() -> app.view(R.id.progressBar_profile).getVisibility() != View.VISIBLE);
        ListView grid = (ListView) app.view(R.id.grid_me);
        assertEquals(15, App.cells(grid));

        app.gesture(() -> grid.setSelection(grid.getAdapter().getCount() - 1));
        app.until(() -> App.cells(grid) > 15);
        assertEquals(17, App.shareIds(grid).size());
    }

    @Test
    public void myOwnProfileOffersMyContactDetails() throws Exception {
        App app = open("alice@example.com", R.id.following, "Bob");
        app.tap(R.id.followers);
        app.shows(FollowListFragment.class);
        // Alice reaches her own profile in ProfileFragment through Bob's followers; there the
        // contact buttons start intents for her own details.
        app.tapRow(R.id.list_followlist, "Alice");
        app.shows(ProfileFragment.class);
        app.until(() -> app.view(R.id.progressBar_profile).getVisibility() != View.VISIBLE);
        app.screenshot("profile-own-contacts");
        ShadowApplication started = shadowOf(RuntimeEnvironment.getApplication());
        // Cleared so that only intents started by the three taps below are read.
        started.clearNextStartedActivities();

        app.tap(R.id.url_drag_btn);
        assertEquals(Intent.ACTION_VIEW + " http://www.app.example/alice", action(started.getNextStartedActivity()));
        app.tap(R.id.tel_drag_btn);
        // The phone button dials directly with ACTION_CALL, and the sms button opens a mailto link
        // to the contact email.
        assertEquals(Intent.ACTION_CALL + " tel:+85291234567", action(started.getNextStartedActivity()));
        app.tap(R.id.sms_drag_btn);
        assertEquals(Intent.ACTION_VIEW + " mailto:alice@example.com", action(started.getNextStartedActivity()));
    }

    /**
     * Renders an intent as its action, a space and its data string, so one string compare checks
     * both.
     */
    static String action(Intent i) {
        return i.getAction() + " " + i.getDataString();
    }

    /**
     * Builds an order-independent friendship key with the lexically smaller id first. For example,
     * pair("b", "a") and pair("a", "b") both give a|b.
     */
    static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }
}
