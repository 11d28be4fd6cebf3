/*
 * Tests of deleting notifications by swiping a row aside and confirming. swipe drags the row left
 * with synthetic touch events. tapDelete presses the first button in the menu that the swipe
 * revealed. The AlertDialog's answer then decides what happens. Checks cover the visible list, the
 * rows stored for the user and, for type-2 senders, the per-sender thread that the private thread
 * helper reads through NotificationDbHelper.
 */
package com.pelvinor.main.notification;

import static com.pelvinor.main.notification.NotificationSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.pelvinor.Host;
import com.pelvinor.main.Main;
import com.pelvinor.model.GsonNotificationItem;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.utility.NotificationDbHelper;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** A row swiped aside shows Delete; confirmed, it goes from the list and the store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h854dp")
public class NotificationDeleteTest {

    @Test
    public void aSwipedRowIsDeletedOnceConfirmed() throws Exception {
        Main main = startSignedIn(ALICE);
        ListView list = list(openTabAfterFetch(main));
        // The row count and Carol's position are read before the swipe, since positions shift once
        // a row is removed.
        int rows = list.getCount(), carol = row(list, "3", "Carol");
        swipe(list, carol);
        look(main, "notif-5-swiped");
        tapDelete(list, carol);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names how many items are selected, here one.
        assertEquals("Delete 1 selected item(s)?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(500);

        assertEquals(rows - 1, list.getCount());
        // No stored type-3 row naming Carol may remain.
        for (NotificationItem stored : stored()) assertFalse(stored.getType().equals("3") && stored.getActionParam().contains("Carol"));
        look(main, "notif-5-deleted");
    }

    @Test
    public void answeringNoKeepsTheRow() throws Exception {
        Main main = startSignedIn(ALICE);
        ListView list = list(openTabAfterFetch(main));
        int rows = list.getCount(), carol = row(list, "3", "Carol");
        swipe(list, carol);
        tapDelete(list, carol);
        // The negative answer must leave both the list and the seven stored rows unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(500);
        assertEquals(rows, list.getCount());
        assertEquals(7, stored().size());
    }

    @Test
    public void deletingASendersRowDeletesAllItsMessages() throws Exception {
        Main main = startSignedIn(ALICE);
        // Bob's two pushes are listed under one summary row for him. Deleting that row must empty
        // his whole thread in the store.
        pushPicture(BOB, "Harbour Lights tonight", "");
        pushPicture(BOB, "Night market opens", "");
        ListView list = list(openTabAfterFetch(main));
        int bob = row(list, "2", "Bob");
        swipe(list, bob);
        tapDelete(list, bob);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(500);
        assertEquals(0, thread(Host.startServer().userId(BOB)).size());
    }

    @Test
    public void deletingAThreadEntryDeletesItsCopiesAndKeepsTheOthers() throws Exception {
        Main main = startSignedIn(ALICE);
        // The same title is pushed twice, so for three pushes the thread shows two entries.
        // Deleting the Harbour Lights entry must remove both copies and keep the Night market one.
        pushPicture(BOB, "Harbour Lights tonight", "");
        pushPicture(BOB, "Harbour Lights tonight", "");
        pushPicture(BOB, "Night market opens", "");
        NotificationFA tab = openTabAfterFetch(main);
        tapRow(list(tab), row(list(tab), "2", "Bob"));
        ListView thread = list(tab);
        assertEquals(2, thread.getCount());
        // The test does not rely on the thread's order, so the Harbour Lights entry is located by
        // its text.
        int lights = rowText(thread, 0).contains("Harbour Lights") ? 0 : 1;
        swipe(thread, lights);
        look(main, "notif-5-thread-swiped");
        tapDelete(thread, lights);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(500);

        assertEquals(1, thread.getCount());
        List<GsonNotificationItem> left = thread(Host.startServer().userId(BOB));
        assertEquals(1, left.size());
        // The title is stored as a language-to-text map, so Gson serialises the remaining one as
        // {"en":"Night market opens"}.
        assertEquals("{\"en\":\"Night market opens\"}", new com.google.gson.Gson().toJson(left.get(0).getTitle()));
    }

    /**
     * Loads the stored messages of one sender for the signed-in user.
     */
    private static List<GsonNotificationItem> thread(String senderId) {
        return new NotificationDbHelper(RuntimeEnvironment.getApplication()).loadGsonNotifications(PreferenceUtils.getUserId(), senderId);
    }
}
