package com.pelvinor.main;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.model.Item;
import com.pelvinor.utility.SocialApi;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/**
 * The browse screens' tests' part: the app from its start on a signed-in device, the fragment the
 * current tab shows, a user's scrolling and taps, and more data on the server (added once per JVM).
 */
final class Browse {
	/** Signs the device on as email (as the sign-in screen does), then starts the app as the launcher would. */
	static Main start(String email, String password) throws Exception {
		Host.startServer();
		SocialApi.login(RuntimeEnvironment.getApplication(), email, password);
		Main main = Host.startApp();
		Host.idle(2000);
		return main;
	}

	/** The activity of the current tab (RecommendFA for tab A). */
	static FragmentActivity tab(Main main) {
		return (FragmentActivity) main.getLocalActivityManager().getActivity(main.getTabHost().getCurrentTabTag());
	}

	/** The fragment the current tab shows. */
	static Fragment shown(Main main) {
		tab(main).getSupportFragmentManager().executePendingTransactions();
		return tab(main).getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
	}

	/** Taps a view of the shown fragment and lets what it starts come back. */
	static void tap(Main main, int id) throws Exception {
		shown(main).getView().findViewById(id).performClick();
		Host.idle(2000);
	}

	/** Drags the list up until its last row is on screen, as a user's swipes do, and lets the page load come back. */
	static void scrollToEnd(AbsListView list) throws Exception {
		int count = list.getCount();
		String toast = lastToast();
		for (int i = 0; i < 200 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
			Host.idle(20);
		}
		Host.idleUntil(5000, () -> list.getCount() != count || lastToast() != toast);
		Host.idle(1000);
	}

	/** Drags the list down until its first row is on screen. */
	static void scrollToTop(AbsListView list) throws Exception {
		for (int i = 0; i < 200 && list.getFirstVisiblePosition() > 0; i++) {
			list.scrollListBy(-list.getHeight() / 2);
			Host.idle(20);
		}
		Host.idle(1500);
	}

	/** Taps the picture of the grid cell whose item has this description, scrolling it into view first. */
	static void tapCell(GridView grid, String desc) throws Exception {
		int pos = -1;
		for (int i = 0; i < grid.getCount(); i++) if (desc.equals(((Item) grid.getItemAtPosition(i)).getDesc())) pos = i;
		for (int i = 0; i < 200 && pos > grid.getLastVisiblePosition(); i++) {
			grid.scrollListBy(grid.getHeight() / 2);
			Host.idle(20);
		}
		grid.getChildAt(pos - grid.getFirstVisiblePosition()).findViewById(R.id.image_item).performClick();
		Host.idle(2000);
	}

	/** Taps row pos of a list as a user's tap on it does. */
	static void tapRow(AbsListView list, int pos) throws Exception {
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
		Host.idle(2000);
	}

	static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** The drawable resource a view's background was made from. */
	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static State server() throws Exception {
		return Host.startServer().state();
	}

	/** The share with this description. */
	static State.Share share(String desc) throws Exception {
		State st = server();
		synchronized (st) {
			for (State.Share s : st.shares.values()) if (s.desc.equals(desc)) return s;
		}
		return null;
	}

	/** n public shares "prefix i" of the seed picture image by the user with this e-mail (in event eventId if not empty), newest last. */
	static void addShares(int n, String email, String eventId, String prefix, String image) throws Exception {
		State st = server();
		synchronized (st) {
			if (share(prefix + " 0") != null) return;
			long now = System.currentTimeMillis() / 1000;
			for (int i = 0; i < n; i++) {
				State.Share s = new State.Share();
				s.id = String.valueOf(50000 + st.shares.size());
				s.userId = st.userByEmail(email).id;
				s.imageId = st.imageIdOfSeed(image);
				s.eventId = eventId;
				s.desc = prefix + " " + i;
				s.shMode = "01";
				s.time = now - 7200 + i;
				st.shares.put(s.id, s);
			}
		}
	}

	/** n users named "prefix i" (not guests), with an avatar. */
	static void addUsers(int n, String prefix) throws Exception {
		State st = server();
		synchronized (st) {
			for (State.User u : st.users.values()) if (u.username.equals(prefix + " 0")) return;
			for (int i = 0; i < n; i++) {
				State.User u = new State.User();
				u.id = String.valueOf(60000 + st.users.size());
				u.numid = String.valueOf(600000 + Long.parseLong(u.id));
				u.username = prefix + " " + i;
				u.avatarId = st.imageIdOfSeed("carol_avatar");
				st.users.put(u.id, u);
			}
		}
	}

	/** n events named "prefix i", each with the seed picture "garden". */
	static void addEvents(int n, String prefix) throws Exception {
		State st = server();
		synchronized (st) {
			for (State.Event ev : st.events.values()) if (ev.name.equals(prefix + " 0")) return;
			for (int i = 0; i < n; i++) {
				State.Event ev = new State.Event();
				ev.id = String.valueOf(70000 + st.events.size());
				ev.name = prefix + " " + i;
				ev.imageKey = "garden";
				st.events.put(ev.id, ev);
			}
		}
	}

	/** n comments "prefix i" by the user with this e-mail on the share with this description, oldest first. */
	static void addComments(int n, String email, String desc, String prefix) throws Exception {
		State st = server();
		synchronized (st) {
			State.Share s = share(desc);
			for (State.Comment c : s.comments) if (c.text.equals(prefix + " 0")) return;
			for (int i = 0; i < n; i++) {
				State.Comment c = new State.Comment();
				c.userId = st.userByEmail(email).id;
				c.text = prefix + " " + i;
				c.time = System.currentTimeMillis() / 1000;
				s.comments.add(c);
			}
		}
	}
}
