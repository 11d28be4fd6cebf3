/*
 * Covers DragPhoto as reached from the collection tab: openPhoto opens the first event folder and
 * taps an image, and the tab's container then shows DragPhoto. Tests check the event and
 * description labels as the gallery moves, the large image loaded from the stub server or from a
 * URL cached with AppFileUtil, the event label leading to EventCollectionFragment, and the upload
 * button, whose started intents startedUpload reads back from Main. An image listed in the
 * uploaded preference makes the button ask first.
 */
package com.pelvinor.main.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.DragPhoto;
import com.pelvinor.main.EventCollectionFragment;
import com.pelvinor.main.Main;
import com.pelvinor.main.Upload;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import stubserver.State;

/** DragPhoto: the collected images of a folder, full screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DragPhotoTest {
	/**
	 * Folder name in the collection, in the form eventId_event.
	 */
	private static final String FOLDER = "801_Harbour Lights";

	@Test
	public void browsesTheCollectedImagesOfAFolder() throws Exception {
		Main main = CollectionApp.start();
		long now = System.currentTimeMillis();
		CollectionApp.collect(FOLDER, "ee01", CollectionApp.image(Color.YELLOW), CollectionApp.dat("801", "Harbour Lights", "Before the show", "ee01"), now);
		// ee02 is a second newer, so it is shown first and ee01 is at gallery position 1.
		CollectionApp.collect(FOLDER, "ee02", CollectionApp.image(Color.MAGENTA), CollectionApp.dat("801", "Harbour Lights", "The lights", "ee02"), now + 1000);
		CollectionFA tab = openPhoto(main, 0);
		Host.screenshot(main, "dragphoto-1");

		assertTrue(CollectionApp.shown(tab) instanceof DragPhoto);
		// The first image shown is the newest, ee02, with the description "The lights".
		assertEquals("Harbour Lights", text(tab, R.id.event));
		assertEquals("The lights", text(tab, R.id.desc));
		((Gallery) tab.findViewById(R.id.gallery)).setSelection(1);
		Host.idle(500);
		assertEquals("Before the show", text(tab, R.id.desc));
	}

	@Test
	public void showsTheBigImageFromTheServerAndCachesItsUrl() throws Exception {
		Main main = CollectionApp.start();
		// The collected file is named by the seed image's hash, which is what the large image is
		// found by.
		State.Image lobby = seedImage("lobby1");
		CollectionApp.collect(FOLDER, lobby.hash, CollectionApp.image(Color.WHITE), CollectionApp.dat("801", "Harbour Lights", "Tonight", lobby.hash), System.currentTimeMillis());
		CollectionFA tab = openPhoto(main, 0);
		Host.idle(3000);
		Host.screenshot(main, "dragphoto-2-big");

		// Opening the photo stores a URL of the form img/<server image id>.jpg for the hash.
		assertEquals("https://api.service.example/img/" + lobby.id + ".jpg", AppFileUtil.getUrl(lobby.hash));
		// lobby1 is 720x1280, decoded at half size; the collected file is 64x48.
		assertEquals(360, shownImage(tab).getWidth());
		assertEquals(640, shownImage(tab).getHeight());
	}

	@Test
	public void takesTheBigImageUrlFromTheCache() throws Exception {
		Main main = CollectionApp.start();
		State.Image lobby = seedImage("lobby1"), other = seedImage("harbour");
		// The hash is mapped in advance to the URL of a different seed image.
		AppFileUtil.saveUrl(lobby.hash, "https://api.service.example/img/" + other.id + ".jpg");
		CollectionApp.collect(FOLDER, lobby.hash, CollectionApp.image(Color.WHITE), CollectionApp.dat("801", "Harbour Lights", "Tonight", lobby.hash), System.currentTimeMillis());
		CollectionFA tab = openPhoto(main, 0);
		Host.idle(3000);

		// The cached URL names harbour (640x480), not lobby1 (720x1280).
		assertEquals(640, shownImage(tab).getWidth());
		assertEquals(480, shownImage(tab).getHeight());
	}

	@Test
	public void theEventLabelOpensTheEventsImages() throws Exception {
		Main main = CollectionApp.start();
		CollectionApp.collect(FOLDER, "ee01", CollectionApp.image(Color.YELLOW), CollectionApp.dat("801", "Harbour Lights", "Before the show", "ee01"), System.currentTimeMillis());
		CollectionFA tab = openPhoto(main, 0);
		// Tapping the event label opens EventCollectionFragment with the .dat's eventId and event
		// as its arguments.
		tab.findViewById(R.id.event).performClick();
		Host.idle(3000);
		Host.screenshot(main, "dragphoto-3-event");

		assertTrue(CollectionApp.shown(tab) instanceof EventCollectionFragment);
		assertEquals("801", CollectionApp.shown(tab).getArguments().getString("eventId"));
		assertEquals("Harbour Lights", CollectionApp.shown(tab).getArguments().getString("event"));
	}

	@Test
	public void uploadOpensTheUploadScreenAndA444ClosesThePhoto() throws Exception {
		Main main = CollectionApp.start();
		CollectionApp.collect(FOLDER, "ee01", CollectionApp.image(Color.YELLOW), CollectionApp.dat("801", "Harbour Lights", "Before the show", "ee01"), System.currentTimeMillis());
		CollectionFA tab = openPhoto(main, 0);
		// The intent's id is the folder and the file name joined by a slash, here 801_Harbour
		// Lights/ee01.
		tab.findViewById(R.id.upload_photo).performClick();

		ShadowActivity.IntentForResult started = startedUpload(main);
		assertEquals(FOLDER + "/ee01", started.intent.getStringExtra("id"));
		// Android hands the result to the tab activity that asked for it (ActivityGroup).
		tab.onActivityResult(started.requestCode, 444, new Intent());
		Host.idle(500);
		// A result of 444 takes the tab back from the photo to the folder's grid.
		assertTrue(CollectionApp.shown(tab) instanceof CollectionItemFragment);
	}

	@Test
	public void anUploadedImageAsksBeforeUploadingAgain() throws Exception {
		Main main = CollectionApp.start();
		CollectionApp.collect(FOLDER, "ee01", CollectionApp.image(Color.YELLOW), CollectionApp.dat("801", "Harbour Lights", "Before the show", "ee01"), System.currentTimeMillis());
		// As Upload records the images it has uploaded.
		PreferenceUtils.setString("uploaded", "aa11," + FOLDER + "/ee01", "uploadedInfo");
		CollectionFA tab = openPhoto(main, 0);
		tab.findViewById(R.id.upload_photo).performClick();
		// No starts nothing; startedUpload drains Main's started intents and returns null.
		CollectionApp.answer(false);
		assertNull(startedUpload(main));

		tab.findViewById(R.id.upload_photo).performClick();
		// Yes starts Upload for the same id.
		CollectionApp.answer(true);
		assertEquals(FOLDER + "/ee01", startedUpload(main).intent.getStringExtra("id"));
	}

	/** The collection tab, its first event folder, and the image at this position in it. */
	private static CollectionFA openPhoto(Main main, int position) throws Exception {
		CollectionFA tab = CollectionApp.openTab(main);
		// Position 1 is the newest event folder, ahead of Untitled.
		CollectionApp.openFolder(tab, 1);
		((GridView) tab.findViewById(R.id.grid_coll)).getChildAt(position).findViewById(R.id.image_cell).performClick();
		Host.idle(1500);
		return tab;
	}

	/** The Upload screen started for a result (a tab activity starts it through Main), or null. */
	private static ShadowActivity.IntentForResult startedUpload(Main main) {
		// Each call takes started intents off Main's queue until it reaches one for Upload, so
		// other started screens are skipped and consumed; it returns null once the queue is empty.
		ShadowActivity.IntentForResult next;
		do {
			next = ((ShadowActivity) Shadow.extract(main)).getNextStartedActivityForResult();
		} while (next != null && !next.intent.getComponent().getClassName().equals(Upload.class.getName()));
		return next;
	}

	private static State.Image seedImage(String key) throws Exception {
		// The server state is read while holding its monitor.
		State state = Host.startServer().state();
		synchronized (state) {
			return state.images.get(state.imageIdOfSeed(key));
		}
	}

	private static Bitmap shownImage(CollectionFA tab) {
		// The image shown is the gallery's selected view, and its drawable is expected to be a
		// BitmapDrawable.
		ImageView image = (ImageView) ((Gallery) tab.findViewById(R.id.gallery)).getSelectedView();
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private static String text(CollectionFA tab, int id) {
		// Reads the text of the TextView with this id in the tab.
		return ((TextView) tab.findViewById(id)).getText().toString();
	}
}
