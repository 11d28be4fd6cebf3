/*
 * Tests of the notification summary list. The config's rows, Orvexa and Orvexa Events, come first,
 * followed by the rows stored in the signed-in user's table, with each sender's avatar URL filled
 * in from the server. storeSenderEntry writes type-2 rows straight into the store with a chosen
 * age. This lets the tests check how old entries and entries stored for another user are handled.
 */
package com.pelvinor.main.notification;

import static com.pelvinor.main.notification.NotificationSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The summary list, the config's circles first, then the rows stored for the user, senders filled in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class NotificationListTest {

    @Test
    public void theCirclesComeFirstAndASendersMissingAvatarIsFilledIn() throws Exception {
        Main main = startSignedIn(ALICE);
        String bob = Host.startServer().userId(BOB);
        // Bob's entry is stored as 60 seconds old. The app must fill in his avatar as the API base
        // plus "img/", his avatarId and "_s.jpg".
        storeSenderEntry(PreferenceUtils.getUserId(), bob, "Bob", 60);
        ListView list = list(openTabAfterFetch(main));

        NotificationItem orvexa = (NotificationItem) list.getItemAtPosition(0);
        assertEquals("Orvexa", orvexa.getSenderName());
        assertTrue(orvexa.getContent().contains("Drag pictures"));
        // The config row carries status "0" and must show its avatar like the Orvexa Events row.
        assertEquals("0", orvexa.getStatus());
        assertEquals("Orvexa Events", ((NotificationItem) list.getItemAtPosition(1)).getSenderName());
        assertTrue(avatarShown(list, 0));
        assertTrue(avatarShown(list, 1));
        String avatar = com.pelvinor.utility.SocialApi.baseUrl + "img/" + Host.startServer().state().users.get(bob).avatarId + "_s.jpg";
        assertEquals(avatar, ((NotificationItem) list.getItemAtPosition(row(list, "2", "Bob"))).getProfileImgURL());
        // The filled-in avatar URL must also be written back to every stored row from Bob.
        for (NotificationItem stored : stored())
            if (bob.equals(stored.getSenderId())) assertEquals(avatar, stored.getProfileImgURL());
        look(main, "notif-2-summary");
    }

    @Test
    public void anExpiredSenderEntryWithoutMessagesIsDroppedAndDeleted() throws Exception {
        Main main = startSignedIn(ALICE);
        // The entry is 2 * 24 * 3600 = 172800 seconds old and has no messages. It must be neither
        // listed nor kept, so no type-2 row remains in the store.
        storeSenderEntry(PreferenceUtils.getUserId(), Host.startServer().userId(CAROL), "Carol", 2 * 24 * 3600);
        assertEquals(0, senderRows(list(openTabAfterFetch(main)), "Carol"));
        for (NotificationItem stored : stored()) assertFalse("2".equals(stored.getType()));
    }

    @Test
    public void rowsStoredForAnotherUserAreNotListed() throws Exception {
        Main main = startSignedIn(ALICE);
        // An entry in Bob's table must not show in Alice's list.
        storeSenderEntry(Host.startServer().userId(BOB), Host.startServer().userId(DAVE), "Dave", 60);
        assertEquals(0, senderRows(list(openTabAfterFetch(main)), "Dave"));
    }

    /** The row's avatar shows the picture loaded from its URL, not the placeholder shown when the load fails. */
    private static boolean avatarShown(ListView list, int position) {
        // getChildAt counts from the first visible row, so the position is shifted by
        // getFirstVisiblePosition. This only works for a row that is on screen.
        Drawable avatar = ((ImageView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.avatar)).getDrawable();
        return avatar instanceof BitmapDrawable && shadowOf(avatar).getCreatedFromResId() != R.drawable.profile;
    }

    /**
     * Counts the type-2 rows with exactly this sender name, which gives 0 when there are none.
     */
    private static int senderRows(ListView list, String name) {
        int n = 0;
        for (int i = 0; i < list.getCount(); i++) {
            NotificationItem item = (NotificationItem) list.getItemAtPosition(i);
            if (item.getType().equals("2") && name.equals(item.getSenderName())) n++;
        }
        return n;
    }
}
