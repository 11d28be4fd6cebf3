/*
 * Checks that tapping a sender's row in the notification tab opens that sender's thread, and what
 * the thread then shows. Each test signs in through the NotificationSteps helpers and opens the
 * tab. It then taps a row and asserts on the list and views of whatever screen the tab shows next.
 */
package com.pelvinor.main.notification;

import static com.pelvinor.main.notification.NotificationSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

/** A sender's row opens that sender's thread (NotificationFragment), and the sender's rows are marked read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class NotificationThreadTest {

    @Test
    public void aSendersRowOpensItsThreadMarkedRead() throws Exception {
        Main main = startSignedIn(ALICE);
        NotificationFA tab = openTabAfterFetch(main);
        tapRow(list(tab), row(list(tab), "1", "Orvexa"));

        // The thread screen replaces the tab list, and its header shows the sender's name.
        assertTrue(shown(tab) instanceof NotificationFragment);
        assertEquals("Orvexa", ((TextView) tab.findViewById(R.id.notification)).getText().toString());
        assertEquals(1, list(tab).getCount());
        assertTrue(rowText(list(tab), 0).contains("Welcome to Orvexa"));
        // Every stored notification from sender 1001 must have status "1" once its thread is open;
        // if none is stored, the loop passes without asserting anything.
        for (NotificationItem stored : stored()) if ("1001".equals(stored.getSenderId())) assertEquals("1", stored.getStatus());
        look(main, "notif-3-thread");

        // BACK has to lead to the tabs screen again, after a second of idling lets the fragment
        // change run.
        tab.findViewById(R.id.back).performClick();
        Host.idle(1000);
        assertTrue(shown(tab) instanceof NotificationTabsFragment);
    }

    @Test
    public void aPictureSentTwiceShowsOnceWithItsImage() throws Exception {
        Main main = startSignedIn(ALICE);
        // The picture URL uses the stub server's image id for the seed "lobby1", so the thread row
        // can load a real image.
        String image = "https://api.global.example/img/" + Host.startServer().state().imageIdOfSeed("lobby1") + ".jpg";
        pushPicture(BOB, "Harbour Lights tonight", image);
        pushPicture(BOB, "Harbour Lights tonight", image);
        NotificationFA tab = openTabAfterFetch(main);
        tapRow(list(tab), row(list(tab), "2", "Bob"));

        ListView thread = list(tab);
        // Bob sent the same picture twice, yet his thread holds only one row.
        assertEquals(1, thread.getCount());
        // getView with a null convertView builds a fresh row, so the image view's visibility
        // reflects this item and not a recycled row.
        assertEquals(View.VISIBLE, thread.getAdapter().getView(0, null, thread).findViewById(R.id.image).getVisibility());
        look(main, "notif-3-thread-picture");
    }

    @Test
    public void aSenderWithoutMessagesSaysSo() throws Exception {
        Main main = startSignedIn(ALICE);
        // Only a local sender entry for Dave is stored, so his row exists but the server has no
        // messages from him.
        storeSenderEntry(PreferenceUtils.getUserId(), Host.startServer().userId(DAVE), "Dave", 60);
        NotificationFA tab = openTab(main);
        tapRow(list(tab), row(list(tab), "2", "Dave"));
        assertEquals(0, list(tab).getCount());
        // An empty thread still opens, and it tells the user so with a toast.
        assertEquals("No notifications.", ShadowToast.getTextOfLatestToast());
    }
}
