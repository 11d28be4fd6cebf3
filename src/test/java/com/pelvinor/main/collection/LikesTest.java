/*
 * Robolectric tests that drive the collection tab's Likes view against the stub server. Each test
 * signs a user in through CollectionApp, switches to Likes with openLikes, and checks one or more
 * of the grid, the fragment shown, the local cache or the server's State. openLikes needs the Main
 * that startAs returned. Host.idle pauses give fetches and clicks time to settle before any
 * assertion. The share helper looks up server shares by description, so ids are never written into
 * the tests.
 */
package com.pelvinor.main.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.GridView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.main.PhotoDetailsFragment;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** The Likes side of the collection tab: the user's favourites (my/fav), opening one, un-liking several (fav/multilike). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LikesTest {

	@Test
	public void showsMyFavourites() throws Exception {
		Main main = CollectionApp.startAs("alice@example.com", "alice-pass");
		CollectionFA tab = openLikes(main);
		Host.screenshot(main, "likes-1");

		GridView grid = (GridView) tab.findViewById(R.id.grid_coll);
		// The test expects exactly one favourite for Alice. The cell's item is an ImageItem whose
		// share id must equal the id of the server's "Harbour Lights!" share.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(share("Harbour Lights!").id, ((com.pelvinor.model.ImageItem) grid.getAdapter().getItem(0)).getShareid());
	}

	@Test
	public void opensAFavouritesPhotoDetails() throws Exception {
		Main main = CollectionApp.startAs("alice@example.com", "alice-pass");
		CollectionFA tab = openLikes(main);
		((GridView) tab.findViewById(R.id.grid_coll)).getChildAt(0).findViewById(R.id.image_cell).performClick();
		Host.idle(2000);
		Host.screenshot(main, "likes-2-details");

		assertTrue(CollectionApp.shown(tab) instanceof PhotoDetailsFragment);
		// The details fragment gets the share id as element 0 of a "shareid" string array, and a
		// "group" string that is "C" when opened from Likes.
		assertEquals(share("Harbour Lights!").id, CollectionApp.shown(tab).getArguments().getStringArray("shareid")[0]);
		assertEquals("C", CollectionApp.shown(tab).getArguments().getString("group"));
	}

	@Test
	public void unlikesSeveralFavourites() throws Exception {
		Host.startServer();
		// Login must come before likeImage so that the like is made as Bob. With it, Bob's Likes
		// grid lists the skyline share beside the harbour share, two cells in all.
		SocialApi.login(RuntimeEnvironment.getApplication(), "bob@example.com", "bob-pass");
		State.Share skyline = share("Skyline at dusk"), harbour = share("The harbour before the show");
		SocialApi.likeImage(skyline.id, skyline.imageId, "");
		Main main = CollectionApp.startAs("bob@example.com", "bob-pass");
		CollectionFA tab = openLikes(main);
		GridView grid = (GridView) tab.findViewById(R.id.grid_coll);
		assertEquals(2, grid.getAdapter().getCount());

		// The order matters: multi-delete mode first, then both cells marked through their edit
		// views, then confirm and a yes to the question asked.
		tab.findViewById(R.id.delete_multi).performClick();
		Host.idle(300);
		grid.getChildAt(0).findViewById(R.id.edit).performClick();
		grid.getChildAt(1).findViewById(R.id.edit).performClick();
		Host.idle(300);
		Host.screenshot(main, "likes-3-selected");
		tab.findViewById(R.id.confirm).performClick();
		CollectionApp.answer(true);
		Host.idle(1500);

		// Removal is checked in three places: the grid, the user's cached favourites and the likes
		// maps of both shares on the server.
		assertEquals(0, grid.getAdapter().getCount());
		assertTrue(new CacheDbHelper(tab).getAllFavImages(PreferenceUtils.getUserId()).isEmpty());
		String bob = Host.startServer().userId("bob@example.com");
		// The server's state is read under its own lock, as share() does, because the stub server
		// may change it at the same time.
		synchronized (Host.startServer().state()) {
			assertFalse(skyline.likes.containsKey(bob));
			assertFalse(harbour.likes.containsKey(bob));
		}
	}

	@Test
	public void offlineShowsTheFavouritesKeptOnTheDevice() throws Exception {
		Main main = CollectionApp.startAs("dave@example.com", "dave-pass");
		CollectionFA tab = openLikes(main);
		// The image view is opened first and the network cut afterwards, so only the return to
		// Likes runs offline. The grid must still show the one favourite kept on the device, and
		// the latest toast must be no_network.
		tab.findViewById(R.id.image_col).performClick();
		Host.idle(1000);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes ConnectivityManager report that there is no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		tab.findViewById(R.id.like_col).performClick();
		Host.idle(1500);

		assertEquals(1, ((GridView) tab.findViewById(R.id.grid_coll)).getAdapter().getCount());
		assertEquals(tab.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anExpiredSessionIsReported() throws Exception {
		Main main = CollectionApp.startAs("dave@example.com", "dave-pass");
		CollectionFA tab = CollectionApp.openTab(main);
		// Dave's sessions are expired on the server before Likes is tapped, so the favourites
		// request is refused. The app must then show an AlertDialog with the token_expired
		// message.
		Host.startServer().expireSessions(Host.startServer().userId("dave@example.com"));
		tab.findViewById(R.id.like_col).performClick();
		Host.idle(2000);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(tab.getString(R.string.token_expired), shadowOf(dialog).getMessage().toString());
	}

	/** The collection tab, then Likes. */
	private static CollectionFA openLikes(Main main) throws Exception {
		CollectionFA tab = CollectionApp.openTab(main);
		tab.findViewById(R.id.like_col).performClick();
		Host.idle(2000);
		return tab;
	}

	/**
	 * Walks the server's shares under the state lock and returns the first one whose desc matches
	 * exactly. It returns null when none matches, and a caller reading .id then throws a
	 * NullPointerException.
	 */
	private static State.Share share(String desc) throws Exception {
		State state = Host.startServer().state();
		synchronized (state) {
			for (State.Share s : state.shares.values()) {
				if (s.desc.equals(desc)) {
					return s;
				}
			}
		}
		return null;
	}
}
