/*
 * Drives the signed-in app through the Browse helpers to check the full-screen photo screen from
 * two places: a person's profile picture, reached from the recommended-people list, and an image
 * that a notification passed to UiHelper.handleNotification brings. Each test starts from a fresh
 * sign-in in start. Views are looked up in whatever fragment Browse.shown reports at that moment.
 * The notification tests build the notification item by hand and idle the app before they assert.
 */
package com.pelvinor.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.model.UserItem;
import com.pelvinor.utility.UiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The full-screen photo: a person's picture from their profile, an image a notification brings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFragmentTest {
	/**
	 * Alice's running Main activity, started again before each test.
	 */
	private Main main;

	@Before
	public void start() throws Exception {
		main = Browse.start("alice@example.com", "alice-pass");
	}

	/**
	 * Looks up the id in the view of the fragment shown at call time, so after a tap it reads the
	 * new screen and not the one before it.
	 */
	private View view(int id) {
		return Browse.shown(main).getView().findViewById(id);
	}

	@Test
	public void profilePictureFullScreenWithNameAndCall() throws Exception {
		Browse.tap(main, R.id.ppl_rec);
		ListView people = (ListView) view(R.id.ppl_list_rec);
		// Row 0 of the people list is a header and not a UserItem, so the scan starts at 1 and
		// walks forward until it finds Dave.
		int row = 1;
		while (!((UserItem) people.getItemAtPosition(row)).getUsername().equals("Dave")) row++;
		Browse.tapRow(people, row);
		// On Dave's opened profile, tapping head_me is what opens his picture full screen.
		Browse.tap(main, R.id.head_me);
		assertTrue(Browse.shown(main) instanceof PhotoFragment);
		assertEquals("Dave", ((TextView) view(R.id.name)).getText().toString());
		// A profile picture has no share button, and the tab bar is hidden while the photo fills
		// the screen.
		assertEquals(View.GONE, view(R.id.share).getVisibility());
		assertEquals(View.GONE, main.getTabWidget().getVisibility());
		Host.screenshot(main, "photo-profile");
		// The phone button raises an alert dialog, and its message must contain Dave's number.
		Browse.tap(main, R.id.tel_drag_btn);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("13800138000"));
	}

	/** What the notification list hands over for an image notification (action 2). */
	private void openImageNotification(String shMode) throws Exception {
		// Switches to tab 1 and idles, so the fragment passed to the handler below is that tab's.
		main.getTabHost().setCurrentTab(1);
		Host.idle(2000);
		// The image URL names the stub server's image for the "stall" seed, so the fragment can
		// really fetch it.
		String content = "{\"imageurl\":\"https://api.global.example/img/" + Browse.server().imageIdOfSeed("stall") + ".jpg\",\"desc\":\"Garden show map\"}";
		// shMode is the only field that changes between tests: "01" for a shareable image, "02"
		// for a private one.
		String param = "{\"tel\":\"+862112345678\",\"info\":\"Open 10:00-18:00\",\"loc\":\"People's Square, Shanghai\",\"desc\":\"Garden show map\",\"shMode\":\"" + shMode + "\"}";
		// The shown fragment is passed as the caller; the last "2" is the image action this
		// helper's comment names.
		UiHelper.handleNotification(Browse.shown(main), new NotificationItem("2", "{\"en\":\"Garden show\"}", content, "2", param));
		Host.idle(2000);
	}

	@Test
	public void notifiedImageFullScreenShares() throws Exception {
		openImageNotification("01");
		assertTrue(Browse.shown(main) instanceof PhotoFragment);
		assertEquals("Garden show map", ((TextView) view(R.id.desc)).getText().toString());
		// A notification image shows its description and hides the name, the reverse of the
		// profile case.
		assertEquals(View.GONE, view(R.id.name).getVisibility());
		Host.screenshot(main, "photo-notification");
		Browse.tap(main, R.id.share);
		// The share choices are recognised by their Facebook button being present in the latest
		// dialog.
		assertNotNull("the share choices", ShadowDialog.getLatestDialog().findViewById(R.id.fb));
	}

	@Test
	public void privateNotifiedImageIsNotShared() throws Exception {
		openImageNotification("02");
		Browse.tap(main, R.id.share);
		// With shMode "02", share shows the private message instead of the choices.
		assertEquals(Browse.text(R.string.drag_private), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
