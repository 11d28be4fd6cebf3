/*
 * Signs in with App.startAs, changes that user's record on the stub server behind the app's back,
 * then leaves and reopens My Profile so the profile is fetched again. The list tests then check
 * that the cached timestamp preference matches the server's value and that the new follower or
 * friend request is listed. The push test first registers a token through GCMIntentService,
 * overwrites it on the server and waits for the app to post its own token again.
 */
package com.pelvinor.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvinor.GCMIntentService;
import com.pelvinor.R;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.State;

/** The friend and follow caches follow the server when its timestamps move; the push token follows the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = App.SCREEN)
public class SyncTest {

    /** Leaves My Profile and comes back to it: it loads the profile again. */
    static void reopen(App app) throws Exception {
        app.tap(R.id.setting);
        app.tap(R.id.back);
        app.shows(MyProfileFragment.class);
        com.pelvinor.Host.idle(3000);
    }

    @Test
    public void aNewFollowerReachesMyListWhenTheFollowTimestampMoves() throws Exception {
        App app = App.startAs("alice@example.com");
        // The last argument is Alice's user id as startAs stored it in the preferences; the test
        // then expects Lee among her followers once the profile is reloaded.
        App.server.addUser("lee@example.com", "lee-pass", "Lee", 0, PreferenceUtils.getUserId());
        reopen(app);
        // The cached fansListLastUpdate must equal the server's value for Alice, which shows the
        // reload read the moved timestamp before the list is opened.
        assertEquals(String.valueOf(App.user("alice@example.com").fansListLastUpdate), PreferenceUtils.getString("fansListLastUpdate", "ProfileUpdatesInfo"));

        app.tap(R.id.followers);
        app.shows(FollowListFragment.class);
        assertTrue(app.names(R.id.list_followlist).contains("Lee"));
    }

    @Test
    public void aFriendRequestReachesMyListWhenTheFriendTimestampMoves() throws Exception {
        App app = App.startAs("alice@example.com");
        String mo = App.server.addUser("mo@example.com", "mo-pass", "Mo", 0);
        App.server.requestFriend(mo, PreferenceUtils.getUserId(), "Hi Alice");
        reopen(app);
        assertEquals(String.valueOf(App.user("alice@example.com").fdListLastUpdate), PreferenceUtils.getString("fdListLastUpdate", "ProfileUpdatesInfo"));

        app.tap(R.id.friend_list);
        app.shows(FriendListFragment.class);
        assertEquals(app.string(R.string.respond_request), FollowTest.friendButton(app, "Mo").getText().toString());
    }

    @Test
    public void myPushTokenIsPostedAgainWhenTheServerHoldsAnother() throws Exception {
        App app = App.startAs("bob@example.com");
        Intent registration = null;
        // Drains every started service intent and keeps the last registration one, which is then
        // handed to the app's GCMIntentService by hand.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if ("com.google.android.c2dm.intent.REGISTRATION".equals(i.getAction())) registration = i;
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        app.until(() -> !AppFileUtil.getRegistrationId().isEmpty());
        String token = AppFileUtil.getRegistrationId();
        State.User bob = App.user("bob@example.com");
        app.until(() -> token.equals(App.user("bob@example.com").devToken));

        // Bob's token is changed while holding the server state's lock, so the write cannot
        // interleave with other code synchronized on that object.
        synchronized (App.server.state()) {
            bob.devToken = "token-of-another-phone";
        }
        reopen(app);
        app.until(() -> token.equals(App.user("bob@example.com").devToken));
        assertEquals("2", bob.devTokenOs);
        assertFalse(token.isEmpty());
    }
}
