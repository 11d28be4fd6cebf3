/*
 * Checks the Save button of Upload and Share. Each test finds the media-scan broadcast the app
 * sent and compares the file it names byte for byte with the photo's source. Collected photos come
 * from CollectedPhotos helpers that open a photo and follow the Upload intent it starts. The
 * server photo logs in and follows the intent from photo details into Share. The Upload tests idle
 * until the scan broadcast appears before they read its path.
 */
package com.pelvinor.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.collection.CollectionFA;
import com.pelvinor.utility.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The Save button of Upload and Share: a copy in the app's picture folder, a media scan, a toast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveToGalleryTest {

    /** The media scan the app asked for. */
    private static Uri scanned() {
        // Goes through every broadcast the application has sent so far and returns the data Uri of
        // the first scan-file one, or null while none has been sent; the tests poll this.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent i : sent) if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) return i.getData();
        return null;
    }

    /** A collected photo not on the server: its own file is copied, named by its description. */
    @Test
    public void savesCollectedPhoto() throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectionFA col = CollectedPhotos.openPhoto(main);
        ShadowActivity.IntentForResult started = CollectedPhotos.tapUpload(col);
        // The id extra names the collected photo; CollectedPhotos.path turns it into the file the
        // saved copy must match.
        String id = started.intent.getStringExtra("id");
        Upload upload = CollectedPhotos.follow(started.intent);
        upload.findViewById(R.id.local).performClick();

        // Polls for up to 10 seconds, and every check after it relies on the broadcast having
        // arrived.
        assertTrue(Host.idleUntil(10000, () -> scanned() != null));
        assertEquals("Saved to your photos.", ShadowToast.getTextOfLatestToast());
        assertTrue(upload.isFinishing());
        File saved = new File(scanned().getPath());
        // The file name is the description with spaces as underscores; either suffix, _1 or _2, is
        // accepted.
        assertTrue(saved.getName().matches("Sample_photo_[12]\\.jpg"));
        assertTrue(saved.exists());
        assertArrayEquals(Files.readAllBytes(new File(CollectedPhotos.path(id)).toPath()), Files.readAllBytes(saved.toPath()));
    }

    /** An uploaded photo whose big image was never downloaded: its own file is copied. */
    @Test
    public void savesUploadedPhoto() throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectionFA col = CollectedPhotos.openPhoto(main);
        ShadowActivity.IntentForResult started = CollectedPhotos.tapUpload(col);
        String id = started.intent.getStringExtra("id");
        Upload upload = CollectedPhotos.follow(started.intent);
        // Uploads through cyphy first and waits for Upload to finish, so the second Upload, opened
        // from the same intent, sees a photo that is already uploaded.
        upload.findViewById(R.id.cyphy).performClick();
        Host.idleUntil(10000, upload::isFinishing);
        // The new Upload replaces the finished one; its Save must still copy the collected file
        // itself.
        upload = CollectedPhotos.follow(started.intent);
        upload.findViewById(R.id.local).performClick();

        assertTrue(Host.idleUntil(10000, () -> scanned() != null));
        File saved = new File(scanned().getPath());
        assertTrue(saved.exists());
        assertArrayEquals(Files.readAllBytes(new File(CollectedPhotos.path(id)).toPath()), Files.readAllBytes(saved.toPath()));
    }

    /** A server photo from its details: the downloaded big image is copied. */
    @Test
    public void savesServerPhotoFromShare() throws Exception {
        Main main = CollectedPhotos.startApp();
        CollectedPhotos.logIn("alice@example.com", "alice-pass");
        Intent intent = CollectedPhotos.tapShareInDetails(main, "Shared from the harbour screen");
        Share share = Robolectric.buildActivity(Share.class, intent).setup().get();
        share.findViewById(R.id.local).performClick();

        // Nothing is idled here: the toast and the scan are already there right after the click.
        assertEquals("Saved to your photos.", ShadowToast.getTextOfLatestToast());
        // Share writes into cyPhyDir and names the file by the description, with spaces as
        // underscores.
        File saved = new File(StoragePaths.cyPhyDir + "Shared_from_the_harbour_screen.jpg");
        assertEquals(Uri.fromFile(saved), scanned());
        // The source is the cached big image, stored under netImgDir by the MD5 hex of its URL.
        assertArrayEquals(Files.readAllBytes(new File(StoragePaths.netImgDir + MediaUtils.md5Hex(intent.getStringExtra("bigurl"))).toPath()),
                Files.readAllBytes(saved.toPath()));
    }
}
