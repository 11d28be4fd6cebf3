/*
 * Drives the upload flow from start to finish under Robolectric. Each test starts the app, opens a
 * collected photo in the collection tab, taps its upload button to capture the intent started for
 * a result, then builds Upload from that intent and clicks cyphy. The intent's "id" extra ties the
 * steps together: it names the photo both in the share looked up on the stub server and in the
 * record the collection reads later. Tests that check the collection's reaction hand Upload's
 * result back through returnResult before touching the upload button or the folder grid again.
 */
package com.pelvinor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.collection.CollectionFA;
import com.pelvinor.model.DragItem;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** Uploading a collected photo (DragPhoto -> Upload -> image/upload) and the record of uploaded photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    /** Upload only, as the guest the app signs in by autoLogon: the photo is shared on the server. */
    @Test
    public void guestUploadsCollectedPhoto() throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectionFA col = CollectedPhotos.openPhoto(main);
        // The captured intent keeps its "id" extra, so later asserts can name the same photo after
        // Upload has finished.
        ShadowActivity.IntentForResult started = CollectedPhotos.tapUpload(col);
        Upload upload = CollectedPhotos.follow(started.intent);
        ((EditText) upload.findViewById(R.id.comment_upload)).setText("Seen at the fair");
        Host.screenshot(upload, "upload-1-screen");
        // The click starts the upload; the wait polls for up to 10000 ms until Upload is
        // finishing, and only then are the toast and result code set.
        upload.findViewById(R.id.cyphy).performClick();
        Host.idleUntil(10000, upload::isFinishing);

        assertEquals("Uploaded.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        String id = started.intent.getStringExtra("id");
        // The share is found by the user id this device signed in with and the photo id; its desc
        // comes from the collected .dat and its first comment from the text typed above.
        State.Share share = CollectedPhotos.shareOf(PreferenceUtils.getUserId(), id);
        assertNotNull(share);
        assertTrue(share.desc.startsWith("Sample photo"));
        assertEquals("Seen at the fair", share.comments.get(0).text);
    }

    /** A seed user signed in through SocialApi.login uploads a photo whose .dat has only a GPS fix. */
    @Test
    public void signedInUserUploadsWithGpsFix() throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectedPhotos.logIn("alice@example.com", "alice-pass");
        CollectionFA col = CollectedPhotos.openPhoto(main);
        ShadowActivity.IntentForResult started = CollectedPhotos.tapUpload(col);
        String id = started.intent.getStringExtra("id");
        // The .dat is changed after the intent is captured but before Upload is built, so Upload
        // reads the edited metadata: a blank loc leaves the GPS fix as the only location.
        CollectedPhotos.setMeta(id, "loc", "");
        CollectedPhotos.setMeta(id, "gps", "22.2939,114.1694");
        Upload upload = CollectedPhotos.follow(started.intent);
        upload.findViewById(R.id.cyphy).performClick();
        Host.idleUntil(10000, upload::isFinishing);

        // The share is looked up under alice's id on the server, not the guest id, which shows the
        // upload used the signed-in account.
        State.Share share = CollectedPhotos.shareOf(Host.startServer().userId("alice@example.com"), id);
        assertNotNull(share);
        // The fix "22.2939,114.1694" is expected to arrive split at the comma: 22.2939 as latitude
        // and 114.1694 as longitude.
        assertEquals("22.2939", share.gpsLat);
        assertEquals("114.1694", share.gpsLong);
    }

    /** Once uploaded, DragPhoto's upload button asks first; No starts nothing, Yes opens Upload again. */
    @Test
    public void uploadAgainAsksFirst() throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectionFA col = CollectedPhotos.openPhoto(main);
        ShadowActivity.IntentForResult started = CollectedPhotos.tapUpload(col);
        Upload upload = CollectedPhotos.follow(started.intent);
        upload.findViewById(R.id.cyphy).performClick();
        Host.idleUntil(10000, upload::isFinishing);
        // Without handing the result back, the collection would not see the finished upload before
        // the button is tapped again.
        CollectedPhotos.returnResult(col, started, upload);

        AlertDialog ask = CollectedPhotos.tapForDialog(col.findViewById(R.id.upload_photo));
        assertEquals(col.getString(R.string.upload_again), CollectedPhotos.message(ask));
        Host.screenshot(ask, "upload-2-again");
        // No is tapped, then after 300 ms the test expects nothing started for a result.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(300);
        assertNull(CollectedPhotos.nextForResult(col));

        // Yes must start Upload again with the same photo id as the first run.
        CollectedPhotos.tapForDialog(col.findViewById(R.id.upload_photo)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(started.intent.getStringExtra("id"), CollectedPhotos.startedForResult(col).intent.getStringExtra("id"));
    }

    /** The collection reads the record Upload writes: back in the folder the photo shows as uploaded, and its upload icon asks first. */
    @Test
    public void collectionMarksUploadedPhoto() throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectionFA col = CollectedPhotos.openPhoto(main);
        ShadowActivity.IntentForResult started = CollectedPhotos.tapUpload(col);
        Upload upload = CollectedPhotos.follow(started.intent);
        upload.findViewById(R.id.cyphy).performClick();
        Host.idleUntil(10000, upload::isFinishing);
        CollectedPhotos.returnResult(col, started, upload);

        // Back goes from the photo to its folder; the wait ends once grid_coll exists and shows
        // two cells.
        col.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        col.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idleUntil(10000, () -> col.findViewById(R.id.grid_coll) != null && ((GridView) col.findViewById(R.id.grid_coll)).getChildCount() == 2);
        Host.screenshot(main, "upload-3-collection");
        GridView grid = (GridView) col.findViewById(R.id.grid_coll);
        for (int i = 0; i < 2; i++) {
            // Only the cell whose item id matches the uploaded photo's id counts as uploaded.
            boolean uploaded = ((DragItem) grid.getAdapter().getItem(i)).getId().equals(started.intent.getStringExtra("id"));
            ImageView icon = (ImageView) grid.getChildAt(i).findViewById(R.id.uploaded_cell_img);
            // The uploaded cell must show uploaded_down and every other cell share, checked by the
            // resource each drawable was made from.
            assertEquals(uploaded ? R.drawable.uploaded_down : R.drawable.share, shadowOf(icon.getDrawable()).getCreatedFromResId());
            if (uploaded) assertEquals(col.getString(R.string.upload_again), CollectedPhotos.message(CollectedPhotos.tapForDialog(icon)));
        }
    }
}
