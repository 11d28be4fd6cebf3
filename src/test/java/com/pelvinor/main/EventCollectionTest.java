/*
 * Checks an event's collection opened two ways: from the Recommend tab's event list, where it
 * pages through popular shares, and from a photo's event label, where its first cell is the
 * event's newest share. Before each test, twenty "Lights" shares by Bob are put in event 801 so
 * the collection runs past one page, and Alice signs in. The static helpers count and order the
 * event's shares on the server under its lock, so expected values follow what the server holds
 * rather than fixed totals.
 */
package com.pelvinor.main;

import static org.junit.Assert.*;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.model.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.State;

/** An event's collection: its popular shares from the Recommend tab's events, its newest photos from a photo's event label. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventCollectionTest {
	private Main main;

	@Before
	public void start() throws Exception {
		// Bob's shares in event 801, in public mode "01"; skipped after the first test of the JVM
		// because "Lights 0" already exists.
		Browse.addShares(20, "bob@example.com", "801", "Lights", "lights");
		main = Browse.start("alice@example.com", "alice-pass");
	}

	/** The public shares of the event on the server. */
	private static int shares(String eventId) throws Exception {
		State st = Browse.server();
		synchronized (st) {
			int n = 0;
			// Public means any mode other than "02".
			for (State.Share s : st.shares.values()) if (s.eventId.equals(eventId) && !"02".equals(s.shMode)) n++;
			return n;
		}
	}

	/** The description of the event's newest share on the server (the later id first at the same time). */
	private static String newest(String eventId) throws Exception {
		State st = Browse.server();
		synchronized (st) {
			State.Share newest = null;
			// The latest time wins, and at equal times the larger id parsed as a number: ids "9"
			// and "10" at time 100 give "10", though "9" is greater as a string.
			for (State.Share s : st.shares.values()) if (s.eventId.equals(eventId) && (newest == null || s.time > newest.time || s.time == newest.time && Long.parseLong(s.id) > Long.parseLong(newest.id))) newest = s;
			return newest.desc;
		}
	}

	private GridView grid() {
		return (GridView) Browse.shown(main).getView().findViewById(R.id.list_event);
	}

	private String first() {
		return ((Item) grid().getItemAtPosition(0)).getDesc();
	}

	private void openFromEvents() throws Exception {
		Browse.tap(main, R.id.event_rec);
		Browse.tapRow((ListView) Browse.shown(main).getView().findViewById(R.id.event_list_rec), 0);
	}

	@Test
	public void popularSharesPageOnScroll() throws Exception {
		openFromEvents();
		assertEquals("Harbour Lights", ((TextView) Browse.shown(main).getView().findViewById(R.id.event_view)).getText().toString());
		// Sixteen is the first page; scrolling to the end must bring the count to every public
		// share in the event.
		assertEquals(16, grid().getCount());
		assertEquals("the most liked, commented and viewed first", "Harbour Lights!", first());
		Host.screenshot(main, "event-collection");
		Browse.scrollToEnd(grid());
		assertEquals("the second page goes on from the first", shares("801"), grid().getCount());
		Browse.tapCell(grid(), "Lights 7");
		PhotoDetailsFragment details = (PhotoDetailsFragment) Browse.shown(main);
		assertEquals("Lights 7", ((TextView) details.getView().findViewById(R.id.desc_details)).getText().toString());
	}

	@Test
	public void aShortPageEndsPagingUntilRefresh() throws Exception {
		openFromEvents();
		Browse.scrollToEnd(grid());
		int n = shares("801");
		assertEquals(n, grid().getCount());
		Browse.addShares(1, "dave@example.com", "801", "Late lights", "lights");
		Host.idle(2000);
		// The grid keeps n after the new share and the idle, because the short last page ended
		// paging; refresh goes back to sixteen, and scrolling then reaches the new share.
		assertEquals(n, grid().getCount());
		Browse.tap(main, R.id.refresh_event);
		assertEquals(16, grid().getCount());
		Browse.scrollToEnd(grid());
		assertEquals(n + 1, grid().getCount());
	}

	@Test
	public void photosEventLabelOpensItsNewestPhotos() throws Exception {
		Browse.tapCell((GridView) Browse.shown(main).getView().findViewById(R.id.list_rec), "Harbour Lights!");
		Browse.tap(main, R.id.event);
		EventCollectionFragment collection = (EventCollectionFragment) Browse.shown(main);
		assertFalse(collection.getArguments().getBoolean("recommend"));
		assertEquals(16, grid().getCount());
		assertEquals("the newest first", newest("801"), first());
	}
}
