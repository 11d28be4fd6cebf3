/*
 * Checks how Upload reacts when a collected photo may not be sent, both by rules it checks itself
 * and by the stub server's refusals. Each test opens a collected photo, starts its Upload, changes
 * the photo's metadata or the server's state, taps cyphy, and reads the alert dialog that appears.
 * The server's State object is locked each time it is read or written. Each test checks what the
 * dialog's OK does: close Upload, sign out, or return a result to the collection.
 */
package com.pelvinor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.pelvinor.CyPhySocial;
import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.collection.CollectionFA;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.State;

/**
 * The rules Upload checks before sending (the sender's share mode and location rule) and the
 * server's answers other than 0. No test here stores an image on the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadAnswersTest {

    /** Private (sh 02), expired (sh 03 past shTm hours) and a location rule leaving the user out: a dialog, nothing sent. */
    @Test
    public void senderRulesStopTheUpload() throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectionFA col = CollectedPhotos.openPhoto(main);
        ShadowActivity.IntentForResult started = CollectedPhotos.tapUpload(col);
        String id = started.intent.getStringExtra("id");
        // One Upload is opened and reused for all three rules, so each tap is judged on metadata
        // changed in place after it opened.
        Upload upload = CollectedPhotos.follow(started.intent);

        // The metadata is set after Upload has opened, so the rules must be read when cyphy is
        // tapped.
        CollectedPhotos.setMeta(id, "sh", "02");
        AlertDialog dialog = CollectedPhotos.tapForDialog(upload.findViewById(R.id.cyphy));
        assertEquals(upload.getString(R.string.drag_private), CollectedPhotos.message(dialog));
        Host.screenshot(dialog, "upload-4-private");

        CollectedPhotos.setMeta(id, "sh", "03");
        // With shTm at 0 hours, an sh 03 photo is already past its time and gets the same private
        // message as sh 02.
        CollectedPhotos.setMeta(id, "shTm", "0");
        dialog = CollectedPhotos.tapForDialog(upload.findViewById(R.id.cyphy));
        assertEquals(upload.getString(R.string.drag_private), CollectedPhotos.message(dialog));

        CollectedPhotos.setMeta(id, "sh", "01");
        // Putting "!" before the user's own location gives a rule that leaves her out, so Upload
        // refuses with upload_not_allow.
        CollectedPhotos.setMeta(id, "allowLoc", "!" + PreferenceUtils.getProfileInfo("location"));
        dialog = CollectedPhotos.tapForDialog(upload.findViewById(R.id.cyphy));
        assertEquals(upload.getString(R.string.upload_not_allow), CollectedPhotos.message(dialog));

        // After the three dialogs, Upload must still be open and the server must hold no pending
        // upload, showing that nothing was sent.
        Host.idle(1000);
        assertFalse(upload.isFinishing());
        State st = Host.startServer().state();
        synchronized (st) {
            assertTrue(st.pendingUploads.isEmpty());
        }
    }

    /** 410: the server keeps the sender's location rule with the user's location as it knows it. */
    @Test
    public void serverRefusalGoesBack() throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectedPhotos.logIn("alice@example.com", "alice-pass");
        CollectionFA col = CollectedPhotos.openPhoto(main);
        ShadowActivity.IntentForResult started = CollectedPhotos.tapUpload(col);
        // The photo gets a location rule, and the user's location on the server is changed next.
        // The refusal must therefore come from the server's answer and not from Upload's own
        // check.
        CollectedPhotos.setMeta(started.intent.getStringExtra("id"), "allowLoc", "105");
        State st = Host.startServer().state();
        synchronized (st) {
            // Only the server's copy of her location changes; the app keeps the one it had at
            // sign-in.
            st.users.get(PreferenceUtils.getUserId()).location = "048086"; // she has moved since she signed in
        }
        Upload upload = CollectedPhotos.follow(started.intent);
        AlertDialog dialog = CollectedPhotos.tapForDialog(upload.findViewById(R.id.cyphy));

        assertEquals(upload.getString(R.string.upload_not_allow), CollectedPhotos.message(dialog));
        // OK on the refusal closes Upload, and no share is recorded for the photo.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(300);
        assertTrue(upload.isFinishing());
        assertNull(CollectedPhotos.shareOf(PreferenceUtils.getUserId(), started.intent.getStringExtra("id")));
    }

    /** 401: the session-expired dialog; OK signs out and starts the app again. */
    @Test
    public void expiredSessionSignsOut() throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectionFA col = CollectedPhotos.openPhoto(main);
        ShadowActivity.IntentForResult started = CollectedPhotos.tapUpload(col);
        // Expiring her sessions on the server makes the upload answer 401.
        Host.startServer().expireSessions(PreferenceUtils.getUserId());
        Upload upload = CollectedPhotos.follow(started.intent);
        AlertDialog dialog = CollectedPhotos.tapForDialog(upload.findViewById(R.id.cyphy));

        assertEquals(upload.getString(R.string.token_expired), CollectedPhotos.message(dialog));
        // OK must restart the app at CyPhySocial and leave the stored user id empty, which means
        // she is signed out.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = Host.waitForStartedActivity(3000);
        assertEquals(CyPhySocial.class.getName(), next.getComponent().getClassName());
        assertEquals("", PreferenceUtils.getUserId());
    }

    /** 444 (the server got no image): the message, the image and its .dat deleted, and DragPhoto closes. */
    @Test
    public void rejectedImageIsDeleted() throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectionFA col = CollectedPhotos.openPhoto(main);
        ShadowActivity.IntentForResult started = CollectedPhotos.tapUpload(col);
        String image = CollectedPhotos.path(started.intent.getStringExtra("id"));
        // Cutting the collected file to zero bytes makes the server answer 444.
        new FileOutputStream(image).close(); // the collected file came through empty
        Upload upload = CollectedPhotos.follow(started.intent);
        AlertDialog dialog = CollectedPhotos.tapForDialog(upload.findViewById(R.id.cyphy));

        assertEquals("no image file received", CollectedPhotos.message(dialog));
        Host.screenshot(dialog, "upload-5-rejected");
        // Both the image and its .dat file are already gone before OK is pressed.
        assertFalse(new File(image).exists());
        assertFalse(new File(image + ".dat").exists());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(300);
        // Upload finishes with result code 444. Handing that result to the collection removes the
        // photo view and shows the grid again.
        assertEquals(444, shadowOf(upload).getResultCode());
        CollectedPhotos.returnResult(col, started, upload);
        Host.idle(500);
        assertNull(col.findViewById(R.id.upload_photo));
        assertTrue(col.findViewById(R.id.grid_coll) != null);
    }
}
