/*
 * Drives the follow and friend list screens through the App helper. Each test signs in, or opens a
 * profile with ProfileTest.open, and taps into FollowListFragment or FriendListFragment. It then
 * checks both the rows shown and the stub server's state. Tests that need extra users start and
 * seed a fresh server before the app is started. Server-side effects are awaited with app.until
 * rather than asserted at once, and rows are looked up again by name after each change rather than
 * reusing a view held from earlier.
 */
package com.pelvinor.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Followers and following (mine from the cache, others' paged from the server, row buttons) and friend lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = App.SCREEN)
public class FollowTest {

    @Test
    public void myFollowersAreListedFromTheCache() throws Exception {
        App app = App.startAs("alice@example.com");
        // Kim is added as a follower of the signed-in user only after start-up. The list must
        // still lack Kim, which shows it is built from what was cached at start, not fetched on
        // opening.
        App.server.addUser("kim@example.com", "kim-pass", "Kim", 0, PreferenceUtils.getUserId());
        app.tap(R.id.followers);
        app.shows(FollowListFragment.class);
        app.screenshot("follow-mine");

        assertEquals(app.string(R.string.followers), app.text(R.id.followlist_view));
        List<String> names = app.names(R.id.list_followlist);
        assertTrue(names.containsAll(Arrays.asList("Bob", "Carol", "Dave")));
        assertFalse(names.contains("Kim"));
    }

    @Test
    public void anotherUsersFollowersArePagedFromTheServer() throws Exception {
        // The new server is started and seeded before any app runs. Jo follows the signed-in user,
        // so Jo appears in that user's followers, and 12 more users are added as Jo's followers.
        App.server = com.pelvinor.Host.startServer();
        String jo = App.server.addUser("jo@example.com", "jo-pass", "Jo", 0, App.user("alice@example.com").id);
        for (int i = 0; i < 12; i++) App.server.addUser("fan" + i + "@example.com", "fan-pass", "Fan" + i, 0, jo);
        App app = ProfileTest.open("alice@example.com", R.id.followers, "Jo");
        app.tap(R.id.followers);
        app.shows(FollowListFragment.class);
        // Only 10 of Jo's 12 followers arrive in the first page.
        assertEquals(10, app.names(R.id.list_followlist).size());

        android.widget.ListView list = (android.widget.ListView) app.view(R.id.list_followlist);
        // Selecting the last row scrolls the list to its end, which is what asks for the next
        // page.
        app.gesture(() -> list.setSelection(list.getAdapter().getCount() - 1));
        app.until(() -> app.names(R.id.list_followlist).size() > 10);
        // 12 distinct names and 12 rows together show that the second page added the 2 missing
        // followers without repeating any of the first 10.
        assertEquals(12, new HashSet<>(app.names(R.id.list_followlist)).size());
        assertEquals(12, app.names(R.id.list_followlist).size());
    }

    @Test
    public void aRowsButtonsFollowAndAskForFriendship() throws Exception {
        App app = App.startAs("alice@example.com");
        String alice = PreferenceUtils.getUserId(), dave = App.user("dave@example.com").id;
        app.tap(R.id.followers);
        app.shows(FollowListFragment.class);
        ImageView follow = (ImageView) app.row(R.id.list_followlist, R.id.name_followitem, "Dave").findViewById(R.id.follow_followitem);
        // follow2 is the row icon while the signed-in user does not follow Dave; after the tap it
        // must become follow1.
        assertEquals(R.drawable.follow2, shadowOf(follow.getDrawable()).getCreatedFromResId());

        app.tap(follow);
        // The server's following set is the proof that the tap took effect. The short idle lets
        // the list redraw, and the row is found afresh instead of reusing the earlier ImageView.
        app.until(() -> App.server.state().following.get(alice).contains(dave));
        Host.idle(500);
        follow = (ImageView) app.row(R.id.list_followlist, R.id.name_followitem, "Dave").findViewById(R.id.follow_followitem);
        assertEquals(R.drawable.follow1, shadowOf(follow.getDrawable()).getCreatedFromResId());

        app.tap(app.row(R.id.list_followlist, R.id.name_followitem, "Dave").findViewById(R.id.add_fd_followitem));
        app.type(app.dialog(), R.id.msg_fd_request, "Hello Dave");
        app.tap(app.dialog().findViewById(R.id.ok_fd_request));
        // Friend-request keys are sender|receiver in that order, unlike the sorted friendship key
        // built by ProfileTest.pair.
        app.until(() -> App.server.state().friendRequests.containsKey(alice + "|" + dave));
        Host.idle(500);
        // Once a request is pending, the row hides its add-friend button entirely.
        assertEquals(View.GONE, app.row(R.id.list_followlist, R.id.name_followitem, "Dave").findViewById(R.id.add_fd_followitem).getVisibility());
    }

    @Test
    public void myFriendsShowWhereEachStandsAndAnswerRequests() throws Exception {
        App app = App.startAs("alice@example.com");
        app.tap(R.id.friend_list);
        app.shows(FriendListFragment.class);
        app.screenshot("friends-mine");
        // Bob is already a friend, so his button offers to unfriend; Carol has a pending request,
        // so hers offers to respond.
        assertEquals(app.string(R.string.unfd), friendButton(app, "Bob").getText().toString());
        assertEquals(app.string(R.string.respond_request), friendButton(app, "Carol").getText().toString());

        app.tap(friendButton(app, "Carol"));
        app.tap(app.dialog().findViewById(R.id.confirm_fd_request));
        // The button text changes to unfriend only after the accept is handled. The friendship is
        // stored under the order-independent pair key, so the id order does not matter.
        app.until(() -> app.string(R.string.unfd).contentEquals(friendButton(app, "Carol").getText()));
        assertTrue(App.server.state().friendships.contains(ProfileTest.pair(PreferenceUtils.getUserId(), App.user("carol@example.com").id)));
    }

    @Test
    public void anotherUsersFriendsComeFromTheServer() throws Exception {
        App app = ProfileTest.open("alice@example.com", R.id.following, "Bob");
        app.tap(R.id.friend_list);
        app.shows(FriendListFragment.class);
        // Bob's friends are fetched from the server and include the signed-in user.
        assertTrue(app.names(R.id.list_friendlist).contains("Alice"));

        // The three backs leave the friend list, Bob's profile and the following list in turn,
        // returning to the user's own profile.
        app.back();
        app.back();
        app.back();
        app.shows(MyProfileFragment.class);
        app.tap(R.id.followers);
        app.shows(FollowListFragment.class);
        app.tapRow(R.id.list_followlist, "Dave");
        app.shows(ProfileFragment.class);
        app.tap(R.id.friend_list);
        app.shows(FriendListFragment.class);
        // Dave has no friends, so the empty result is shown as the no-friends toast.
        app.until(() -> app.string(R.string.no_fd).equals(app.toast()));
    }

    @Test
    public void aFriendTappedAfterAFailedReloadOpensTheProfileOnItsRow() throws Exception {
        App app = ProfileTest.open("alice@example.com", R.id.following, "Bob");
        String alice = App.user("alice@example.com").id;
        app.tap(R.id.friend_list);
        app.shows(FriendListFragment.class);
        app.until(() -> app.names(R.id.list_friendlist).contains("Alice"));
        // the app is left and come back to with the server gone: the list reloads and gets no rows
        Host.server.stop();
        Host.server = null;
        // Pausing and resuming the main activity makes the friend list reload. With no server the
        // reload gets nothing and shows the no-friends toast.
        Host.mainController.pause().resume();
        app.until(() -> ShadowToast.showedToast(app.string(R.string.no_fd)));
        // The row shown before the failed reload must still open the right profile, so the pushed
        // fragment's userIdTarget argument has to equal the signed-in user's id.
        app.tapRow(R.id.list_friendlist, "Alice");
        app.shows(ProfileFragment.class);
        assertEquals(alice, app.top().getArguments().getString("userIdTarget"));
    }

    /**
     * Finds the friend-list row whose name view reads name and returns its action button, whose
     * text shows where that friend stands.
     */
    static Button friendButton(App app, String name) throws Exception {
        return (Button) app.row(R.id.list_friendlist, R.id.name_friendlistitem, name).findViewById(R.id.addfriend_friendlistitem);
    }
}
