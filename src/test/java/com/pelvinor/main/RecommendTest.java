/*
 * Checks the Recommend tab against a stub server that start seeds with 40 more shares by Bob, 12
 * more users and 12 more events before Alice signs in. Each test reads the count of the list now
 * shown, calls Browse.scrollToEnd to load the next page, and compares counts. A test ends on the
 * toast saying nothing more is left, or on a row tap whose arguments it checks in the next
 * fragment.
 */
package com.pelvinor.main;

import static org.junit.Assert.*;

import android.widget.GridView;
import android.widget.ListView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.profile.ProfileFragment;
import com.pelvinor.model.EventItem;
import com.pelvinor.model.UserItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The Recommend tab (tab A's root): the feed, recommended people and events, paging and refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecommendTest {
	/**
	 * Alice's Main activity, started again after the seeding in each setup.
	 */
	private Main main;

	@Before
	public void start() throws Exception {
		// The seeding has to come before Browse.start, so the very first page already holds these
		// items.
		Browse.addShares(40, "bob@example.com", "", "Walk", "harbour");
		Browse.addUsers(12, "Walker");
		Browse.addEvents(12, "Fair");
		main = Browse.start("alice@example.com", "alice-pass");
	}

	/**
	 * Looked up afresh from the shown fragment on every call instead of being kept in a field.
	 */
	private GridView grid() {
		return (GridView) Browse.shown(main).getView().findViewById(R.id.list_rec);
	}

	@Test
	public void feedThenRecommendedPagesOnScroll() throws Exception {
		// my/combine: Alice's 3 shares and the 42 of Bob, whom she follows
		assertEquals(45, grid().getCount());
		Host.screenshot(main, "recommend-feed");
		Browse.scrollToEnd(grid());
		// 45 feed items, then 30 recommended photos, then 15 more; a third scroll adds none and
		// shows the no_more toast.
		assertEquals(75, grid().getCount());
		Browse.scrollToEnd(grid());
		assertEquals("the second page goes on from the first", 90, grid().getCount());
		Browse.scrollToEnd(grid());
		assertEquals(90, grid().getCount());
		assertEquals(Browse.text(R.string.no_more), Browse.lastToast());
	}

	@Test
	public void refreshStartsAgainFromTheFirstPage() throws Exception {
		Browse.scrollToEnd(grid());
		Browse.scrollToEnd(grid());
		assertEquals(90, grid().getCount());
		// Refresh drops the loaded pages and shows the 45 feed items again. Paging after it
		// reaches 90 once more, so the page position was reset as well.
		Browse.tap(main, R.id.refresh_rec);
		assertEquals(45, grid().getCount());
		Browse.scrollToEnd(grid());
		Browse.scrollToEnd(grid());
		assertEquals(90, grid().getCount());
	}

	@Test
	public void peoplePageOnScrollAndOpenTheirProfile() throws Exception {
		Browse.tap(main, R.id.ppl_rec);
		ListView people = (ListView) Browse.shown(main).getView().findViewById(R.id.ppl_list_rec);
		// The header takes row 0, so the first 10 people make 11 rows.
		assertEquals("header and 10 people", 11, people.getCount());
		Host.screenshot(main, "recommend-people");
		Browse.scrollToEnd(people);
		// Carol, Dave and the 12 added users: everyone Alice does not follow
		assertEquals(15, people.getCount());
		Browse.scrollToEnd(people);
		assertEquals(15, people.getCount());
		assertEquals(Browse.text(R.string.no_more_ppl), Browse.lastToast());
		// Position 14 is the last person, and the profile opened must target that user's id.
		UserItem person = (UserItem) people.getItemAtPosition(14);
		Browse.tapRow(people, 14);
		ProfileFragment profile = (ProfileFragment) Browse.shown(main);
		assertEquals(person.getUserid(), profile.getArguments().getString("userIdTarget"));
	}

	@Test
	public void eventsPageOnScrollAndOpenTheirCollection() throws Exception {
		Browse.tap(main, R.id.event_rec);
		ListView events = (ListView) Browse.shown(main).getView().findViewById(R.id.event_list_rec);
		assertEquals(10, events.getCount());
		Host.screenshot(main, "recommend-events");
		Browse.scrollToEnd(events);
		assertEquals(15, events.getCount());
		Browse.scrollToEnd(events);
		assertEquals(Browse.text(R.string.no_more_event), Browse.lastToast());
		// Harbour Lights is listed first, ahead of the added Fair events.
		assertEquals("Harbour Lights", ((EventItem) events.getItemAtPosition(0)).getEvent());
		Browse.tapRow(events, 0);
		EventCollectionFragment collection = (EventCollectionFragment) Browse.shown(main);
		// The recommend flag reaches the collection fragment, whose grid shows 3 photos for that
		// event.
		assertTrue(collection.getArguments().getBoolean("recommend"));
		assertEquals(3, ((GridView) collection.getView().findViewById(R.id.list_event)).getCount());
	}
}
