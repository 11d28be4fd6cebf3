/*
 * Opens photo details as signed-in Alice by tapping a cell of the Recommend grid, then checks what
 * the details screen shows and what its buttons start or change, against the stub server's state.
 * Before each test, Carol and Dave each get one public share of the seed harbour picture, added
 * once per JVM. Some tests change the server first, by removing a share, expiring Alice's sessions
 * or stopping it, to reach the screen's answers to failures. A few steps save screenshots through
 * Host.
 */
package com.pelvinor.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.profile.ProfileFragment;
import com.pelvinor.model.UserItem;
import com.pelvinor.view.InAppWebView;
import com.pelvinor.view.ZoomingGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** Photo details opened from the Recommend grid: swiping, the drag bar, share, likes and who liked or shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoDetailsTest {
	private Main main;

	@Before
	public void start() throws Exception {
		// Carol and Dave share Alice's harbour picture too: with Alice and Bob, four sharers
		Browse.addShares(1, "carol@example.com", "", "Carol's harbour", "harbour");
		Browse.addShares(1, "dave@example.com", "", "Dave's harbour", "harbour");
		main = Browse.start("alice@example.com", "alice-pass");
	}

	private void open(String desc) throws Exception {
		Browse.tapCell((GridView) Browse.shown(main).getView().findViewById(R.id.list_rec), desc);
	}

	/**
	 * Looked up in the fragment shown at the time of the call, so after a tap the view comes from
	 * the new screen.
	 */
	private View view(int id) {
		return Browse.shown(main).getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void swipingLoadsEachPhotosDetails() throws Exception {
		open("Harbour Lights!");
		assertEquals("Harbour Lights!", text(R.id.desc_details));
		assertEquals("2", text(R.id.collectcount_details));
		assertEquals("1", text(R.id.cmtcount_details));
		assertEquals("Harbour Lights", text(R.id.event));
		Host.screenshot(main, "details");
		// where a swipe to the next photo ends (the fling's own animation frames never end under
		// the test looper's still clock)
		ZoomingGallery gallery = (ZoomingGallery) view(R.id.gallery);
		gallery.setSelection(gallery.getSelectedItemPosition() + 1);
		// The idle lets the new selection load that photo's details, replacing the description and
		// counts.
		Host.idle(2000);
		assertEquals("The harbour before the show", text(R.id.desc_details));
		assertEquals("2", text(R.id.cmtcount_details));
	}

	@Test
	public void dragBarCallsAndOpensTheLink() throws Exception {
		open("The harbour before the show");
		Browse.tap(main, R.id.tel_drag_btn);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The phone button first asks for confirmation with the number as the message; only the
		// positive button then starts ACTION_CALL with a tel: URI.
		assertEquals("+85221234567", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent call = Host.waitForStartedActivity(2000);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+85221234567", call.getDataString());
		Browse.tap(main, R.id.url_drag_btn);
		// The link button opens a dialog holding an InAppWebView; the loaded URL is read from its
		// shadow.
		InAppWebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertEquals("http://www.app.example/events/harbour", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Depth-first search of the view tree, returning the first InAppWebView met in child order, or
	 * null.
	 */
	private static InAppWebView find(View v) {
		if (v instanceof InAppWebView) return (InAppWebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				InAppWebView w = find(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}

	@Test
	public void removedPhotoShowsTheServersMessageThenGoesBack() throws Exception {
		State st = Browse.server();
		synchronized (st) {
			// Removed after start, so the grid loaded then still holds the cell while the details
			// request finds the share gone; the lock is the server state's own.
			st.shares.remove(Browse.share("Skyline at dusk").id);
		}
		open("Skyline at dusk");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("this image has been removed", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(500);
		// Confirming the dialog takes the tab back to the Recommend grid.
		assertTrue(Browse.shown(main) instanceof RecommendFragment);
	}

	@Test
	public void otherAnswerShowsTheServersMessage() throws Exception {
		// Expiring Alice's sessions before the tap makes the details request fail, and the screen
		// shows the server's own text.
		Host.startServer().expireSessions(Host.startServer().userId("alice@example.com"));
		open("Harbour Lights!");
		assertEquals("session expired, please sign in again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void shareOpensShareOrSaysThePhotoIsPrivate() throws Exception {
		open("Shared from the harbour screen");
		Browse.tap(main, R.id.share_btn_details);
		Intent share = Host.waitForStartedActivity(2000);
		assertEquals(Share.class.getName(), share.getComponent().getClassName());
		assertEquals("Shared from the harbour screen", share.getStringExtra("desc"));
		// Back in the tab's activity leaves the details for the grid, so the next photo can be
		// opened.
		Browse.tab(main).onBackPressed();
		Host.idle(1000);
		open("Just for me");
		Browse.tap(main, R.id.share_btn_details);
		// For a private share, the button shows the drag_private text in a dialog.
		assertEquals(Browse.text(R.string.drag_private), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void likeThenUnlike() throws Exception {
		open("Shared from the harbour screen");
		// The first tap likes: the count goes to 1, the background becomes the filled heart and
		// Alice's id appears in the share's likes; the second tap undoes all three.
		Browse.tap(main, R.id.collect_details);
		assertEquals("1", text(R.id.collectcount_details));
		assertEquals(R.drawable.heart_down, Browse.background(view(R.id.like_details)));
		assertTrue(Browse.share("Shared from the harbour screen").likes.containsKey(Browse.server().userByEmail("alice@example.com").id));
		Host.screenshot(main, "details-liked");
		Browse.tap(main, R.id.collect_details);
		assertEquals("0", text(R.id.collectcount_details));
		assertEquals(R.drawable.heart, Browse.background(view(R.id.like_details)));
		assertTrue(Browse.share("Shared from the harbour screen").likes.isEmpty());
	}

	@Test
	public void likeWithAnExpiredSessionSaysSo() throws Exception {
		open("Harbour Lights!");
		// Sessions expire after the details have loaded, so only the like request fails, shown as
		// the token_expired text.
		Host.startServer().expireSessions(Host.startServer().userId("alice@example.com"));
		Browse.tap(main, R.id.collect_details);
		assertEquals(Browse.text(R.string.token_expired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void whoSharedAndWhoLikedOpenTheirProfiles() throws Exception {
		open("The harbour before the show");
		assertEquals(View.VISIBLE, view(R.id.plus).getVisibility());
		Browse.tap(main, R.id.top);
		FollowListFragment sharers = (FollowListFragment) Browse.shown(main);
		assertEquals(Browse.text(R.string.shares), ((TextView) sharers.getView().findViewById(R.id.followlist_view)).getText().toString());
		// One row per sharer; Back then returns to the details to open the likers count.
		assertEquals(4, ((ListView) sharers.getView().findViewById(R.id.list_followlist)).getCount());
		Browse.tab(main).onBackPressed();
		Host.idle(2000);
		Browse.tap(main, R.id.collectcount_details);
		FollowListFragment likers = (FollowListFragment) Browse.shown(main);
		ListView list = (ListView) likers.getView().findViewById(R.id.list_followlist);
		assertEquals(Browse.text(R.string.likes2), ((TextView) likers.getView().findViewById(R.id.followlist_view)).getText().toString());
		assertEquals(2, list.getCount());
		Host.screenshot(main, "details-likers");
		// Row 1's user is read before the tap, so the profile's userIdTarget argument can be
		// checked against it.
		UserItem liker = (UserItem) list.getItemAtPosition(1);
		Browse.tapRow(list, 1);
		assertEquals(liker.getUserid(), ((ProfileFragment) Browse.shown(main)).getArguments().getString("userIdTarget"));
	}

	@Test
	public void aLikerTappedAfterAFailedReloadOpensTheProfileOnItsRow() throws Exception {
		open("The harbour before the show");
		Browse.tap(main, R.id.collectcount_details);
		ListView list = (ListView) Browse.shown(main).getView().findViewById(R.id.list_followlist);
		UserItem liker = (UserItem) list.getItemAtPosition(1);
		// the app is left and come back to with the server gone: the list reloads, and the reload fails
		Host.server.stop();
		Host.server = null;
		Host.mainController.pause().resume();
		// idleUntil's result says whether the no_server toast appeared, meaning the reload did
		// fail before the tap.
		assertTrue(Host.idleUntil(20000, () -> ShadowToast.showedToast(Browse.text(R.string.no_server))));
		// The row tapped after the failed reload must still open the user that was read from it
		// before.
		Browse.tapRow(list, 1);
		assertEquals(liker.getUserid(), ((ProfileFragment) Browse.shown(main)).getArguments().getString("userIdTarget"));
	}
}
