/*
 * Tests that actions by other users, made on the stub server through its HTTP API with as(), show
 * up in an already open notification list. A GCM message triggers the fresh fetch that brings them
 * in. Each expected row is found by type and a text fragment, then checked by the text it renders.
 */
package com.pelvinor.main.notification;

import static com.pelvinor.main.notification.NotificationSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.pelvinor.main.Main;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** What other users do on the server (follow, like, comment, ask for friendship) arrives in the open list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class NotificationFromOthersTest {

    @Test
    public void whatOthersDoArrivesInTheOpenList() throws Exception {
        Main main = startSignedIn(ALICE);
        NotificationFA tab = openTabAfterFetch(main);
        String skyline = shareId("Skyline at dusk");
        register("erin@example.com", "Erin");
        // Erin follows Alice, Dave likes her skyline share, Bob comments on it, and Dave asks for
        // friendship. These should give rows of type 3, 5, 4 and 7 in turn.
        as("erin@example.com", "user/follow", "userIdFollow", PreferenceUtils.getUserId());
        as(DAVE, "fav/like", "shareId", skyline);
        as(BOB, "image/comment", "shareId", skyline, "comment", "Lovely dusk");
        as(DAVE, "my/addfd", "userIdTarget", PreferenceUtils.getUserId(), "msg", "Dave here");
        deliverGcm(gcmMessage("You have new notifications"));

        ListView list = list(tab);
        assertTrue(rowText(list, row(list, "3", "Erin")).startsWith("Erin started following you"));
        assertTrue(rowText(list, row(list, "5", "Dave")).startsWith("Dave liked your photo"));
        // The comment row is matched on the username field within its text, quotes included, so
        // that another row that only mentions Bob does not match.
        assertTrue(rowText(list, row(list, "4", "\"username\":\"Bob\"")).startsWith("Bob commented on your photo"));
        assertTrue(rowText(list, row(list, "7", "Dave here")).startsWith("Dave sent you a friend request"));
        look(main, "notif-6-from-others");
    }

    @Test
    public void anUndoneLikeDoesNotArrive() throws Exception {
        Main main = startSignedIn(ALICE);
        NotificationFA tab = openTabAfterFetch(main);
        String skyline = shareId("Skyline at dusk");
        // Carol likes the share twice, and the second call undoes the first. Afterwards no type-5
        // row may reference the skyline share.
        as(CAROL, "fav/like", "shareId", skyline);
        as(CAROL, "fav/like", "shareId", skyline);
        deliverGcm(gcmMessage("You have new notifications"));

        ListView list = list(tab);
        for (int i = 0; i < list.getCount(); i++) {
            NotificationItem item = (NotificationItem) list.getItemAtPosition(i);
            assertTrue(!item.getType().equals("5") || !item.getActionParam().contains(skyline));
        }
    }
}
