/*
 * Opens the search screen from the Recommend tab in start, after seeding 14 shares, 12 users and
 * 12 events. Each test then types queries and checks the result lists. type sets the text and
 * idles two seconds so results can arrive. The people and events tests pick their tab by tapping
 * it before they type. Each list first shows 10 results, and Browse.scrollToEnd loads the rest.
 */
package com.pelvinor.main;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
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

/** The search screen opened from the Recommend tab: photos, people and events, each with its own paging. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
	/**
	 * Alice's Main activity, left on the search screen by start.
	 */
	private Main main;

	@Before
	public void start() throws Exception {
		Browse.addShares(14, "bob@example.com", "", "Stroll", "skyline");
		Browse.addUsers(12, "Rambler");
		Browse.addEvents(12, "Parade");
		main = Browse.start("alice@example.com", "alice-pass");
		// Every test begins on the search screen, on the photos tab unless it taps another.
		Browse.tap(main, R.id.search);
	}

	/**
	 * Looks up the id in the currently shown fragment, so each call reads the screen on top now.
	 */
	private View view(int id) {
		return Browse.shown(main).getView().findViewById(id);
	}

	private void type(String text) throws Exception {
		((EditText) view(R.id.search)).setText(text);
		// The two-second idle lets the search started by the text change answer before the lists
		// are read.
		Host.idle(2000);
	}

	@Test
	public void photosPageOnScroll() throws Exception {
		type("stroll");
		GridView photos = (GridView) view(R.id.item_search_list);
		assertEquals(10, photos.getCount());
		Host.screenshot(main, "search-photos");
		Browse.scrollToEnd(photos);
		// 14 matches: 10 on the first page and the other 4 on the second; a third scroll only
		// gives the no_more toast.
		assertEquals("the second page goes on from the first", 14, photos.getCount());
		Browse.scrollToEnd(photos);
		assertEquals(14, photos.getCount());
		assertEquals(Browse.text(R.string.no_more), Browse.lastToast());
	}

	@Test
	public void peoplePageOnScrollAndOpenTheirProfile() throws Exception {
		Browse.tap(main, R.id.ppl);
		type("rambler");
		ListView people = (ListView) view(R.id.ppl_search_list);
		assertEquals(10, people.getCount());
		Browse.scrollToEnd(people);
		assertEquals(12, people.getCount());
		// The last of the 12 results is the one named Rambler 11.
		UserItem person = (UserItem) people.getItemAtPosition(11);
		assertEquals("Rambler 11", person.getUsername());
		Browse.tapRow(people, 11);
		assertEquals(person.getUserid(), ((ProfileFragment) Browse.shown(main)).getArguments().getString("userIdTarget"));
	}

	@Test
	public void eventsPageOnScrollAndOpenTheirCollection() throws Exception {
		Browse.tap(main, R.id.event);
		type("parade");
		ListView events = (ListView) view(R.id.event_search_list);
		assertEquals(10, events.getCount());
		Browse.scrollToEnd(events);
		assertEquals(12, events.getCount());
		// The last of the 12 events is Parade 11, and its name goes on to the collection in the
		// "event" argument.
		assertEquals("Parade 11", ((EventItem) events.getItemAtPosition(11)).getEvent());
		Browse.tapRow(events, 11);
		EventCollectionFragment collection = (EventCollectionFragment) Browse.shown(main);
		assertEquals("Parade 11", collection.getArguments().getString("event"));
		// An event picked in search opens its collection with the same recommend flag as one
		// picked on the Recommend tab.
		assertTrue(collection.getArguments().getBoolean("recommend"));
	}

	@Test
	public void oneCharacterIsNotSearchedAndNoMatchShowsTheIcon() throws Exception {
		// A one-letter query sends no search: the grid stays empty, the big search icon stays and
		// no toast appears.
		type("s");
		assertEquals(0, ((GridView) view(R.id.item_search_list)).getCount());
		assertEquals(View.VISIBLE, view(R.id.search_big).getVisibility());
		assertNull(Browse.lastToast());
		// A query with no match shows the no_result toast and still shows the icon.
		type("zzzz");
		assertEquals(Browse.text(R.string.no_result), Browse.lastToast());
		assertEquals(View.VISIBLE, view(R.id.search_big).getVisibility());
		Host.screenshot(main, "search-nothing");
	}
}
