/*
 * Drives the comments screen of one seeded photo as signed-in Alice and checks it against the stub
 * server's state. Before each test, Carol's twelve "Note" comments are put on the share, Alice
 * signs in, the photo's grid cell is tapped, and then the details' comment button. The helpers
 * look up the list and input in whichever fragment is shown at that moment, and count() reads the
 * server, so expected values follow what the server holds.
 */
package com.pelvinor.main;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.model.CommentItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.State;

/** Comments of a photo, opened from its details: the last ten, older ones at the top, posting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentTest {
	private static final String PHOTO = "The harbour before the show";
	private Main main;

	@Before
	public void start() throws Exception {
		// Added only once per JVM: later tests find "Note 0" and leave the list as it is, which is
		// why counts come from the server.
		Browse.addComments(12, "carol@example.com", PHOTO, "Note");
		main = Browse.start("alice@example.com", "alice-pass");
		Browse.tapCell((GridView) Browse.shown(main).getView().findViewById(R.id.list_rec), PHOTO);
		Browse.tap(main, R.id.comment_details);
	}

	private ListView list() {
		return (ListView) Browse.shown(main).getView().findViewById(R.id.list_comment);
	}

	private EditText input() {
		return (EditText) Browse.shown(main).getView().findViewById(R.id.input_comment);
	}

	private String comment(int row) {
		return ((CommentItem) list().getItemAtPosition(row)).getComment();
	}

	private int count() throws Exception {
		State st = Browse.server();
		synchronized (st) {
			return Browse.share(PHOTO).comments.size();
		}
	}

	@Test
	public void lastTenThenOlderOnesAtTheTop() throws Exception {
		int n = count();
		// Row 0 is a header; with n comments, row 1 holds comment n-10, e.g. index 3 of 13.
		assertEquals("the header row and the last ten", 11, list().getCount());
		assertEquals(Browse.share(PHOTO).comments.get(n - 10).text, comment(1));
		Host.screenshot(main, "comments");
		Browse.scrollToTop(list());
		assertEquals("all, the header gone", n, list().getCount());
		assertEquals("Beautiful light", comment(0));
	}

	@Test
	public void postedCommentIsSentAndShownLast() throws Exception {
		int n = count();
		input().setText("Lovely evening");
		Browse.tap(main, R.id.post_comment);
		assertEquals(n + 1, count());
		assertEquals("Lovely evening", comment(list().getCount() - 1));
		assertEquals("", input().getText().toString());
	}

	@Test
	public void emptyCommentIsNotSent() throws Exception {
		// Kept to compare by identity, since a newly shown dialog would differ from it.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Browse.tap(main, R.id.post_comment);
		// sent, the server's "empty comment" answer would be shown in a dialog
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}
}
