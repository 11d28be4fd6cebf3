/*
 * Exercises the collection tab over files laid out by CollectionApp.collect. Grid positions follow
 * the folder order: 0 is the recommend cell, then event folders newest first. After
 * CollectionApp.start the collection holds an Untitled folder of two images; each test adds
 * folders, opens one, scrolls or deletes, then checks both the grids and what is left under
 * dragImgDir.
 */
package com.pelvinor.main.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The collection tab: folders of collected images per event, a folder's images, deleting them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionTest {
	/**
	 * Milliseconds in a minute, used to put modified times before or after the Untitled folder.
	 */
	private static final long MINUTE = 60000;

	@Test
	public void listsTheFoldersOfCollectedImagesNewestFirst() throws Exception {
		Main main = CollectionApp.start();
		// Stamped a minute in the future, so Harbour Lights is newer than Untitled and takes
		// position 1.
		CollectionApp.collect("801_Harbour Lights", "aa11", CollectionApp.image(Color.BLUE),
				CollectionApp.dat("801", "Harbour Lights", "Tonight", "aa11"), System.currentTimeMillis() + MINUTE);
		CollectionFA tab = CollectionApp.openTab(main);
		Host.screenshot(main, "collection-1-folders");

		GridView grid = (GridView) tab.findViewById(R.id.list);
		// Three cells: the recommend cell, Harbour Lights with one image and Untitled with two.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Harbour Lights", name(grid, 1));
		assertEquals("1", count(grid, 1));
		assertEquals("Untitled", name(grid, 2));
		assertEquals("2", count(grid, 2));
	}

	@Test
	public void removesExpiredImagesAndFoldersLeftEmpty() throws Exception {
		Main main = CollectionApp.start();
		// Ten minutes old, so a "del" of 60 seconds has run out and one of 3600 has not.
		long old = System.currentTimeMillis() - 10 * MINUTE;
		CollectionApp.collect("802_Night Market", "bb01", CollectionApp.image(Color.RED), expiring("802", "Night Market", "bb01", 60), old);
		CollectionApp.collect("802_Night Market", "bb02", CollectionApp.image(Color.RED), expiring("802", "Night Market", "bb02", 3600), old);
		CollectionApp.collect("803_Spring Garden Show", "cc01", CollectionApp.image(Color.GREEN), expiring("803", "Spring Garden Show", "cc01", 60), old);
		CollectionFA tab = CollectionApp.openTab(main);

		GridView grid = (GridView) tab.findViewById(R.id.list);
		// bb01 and the only image of Spring Garden Show are gone, leaving recommend, Untitled,
		// then Night Market with one image, since it is older than Untitled.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Night Market", name(grid, 2));
		assertEquals("1", count(grid, 2));
		assertFalse(new File(StoragePaths.dragImgDir + "802_Night Market/bb01").exists());
		assertFalse(new File(StoragePaths.dragImgDir + "802_Night Market/bb01.dat").exists());
		assertTrue(new File(StoragePaths.dragImgDir + "802_Night Market/bb02").exists());
		// The Spring Garden Show folder is removed as a whole once its only image is removed.
		assertFalse(new File(StoragePaths.dragImgDir + "803_Spring Garden Show").exists());
	}

	@Test
	public void opensAFolderAndPagesInMoreOnScroll() throws Exception {
		Main main = CollectionApp.start();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 40; i++) {
			// Forty images, each a second newer than the one before; the folder name holds %5F
			// where the event name has an underscore, and the title must read Lobby_Show.
			CollectionApp.collect("804_Lobby%5FShow", String.format("dd%02d", i), CollectionApp.image(Color.CYAN),
					CollectionApp.dat("804", "Lobby_Show", "Photo " + i, "dd" + i), now + (i + 1) * 1000);
		}
		CollectionFA tab = CollectionApp.openTab(main);
		CollectionApp.openFolder(tab, 1);

		assertTrue(CollectionApp.shown(tab) instanceof CollectionItemFragment);
		assertEquals("Lobby_Show", ((TextView) tab.findViewById(R.id.title_tv)).getText().toString());
		GridView grid = (GridView) tab.findViewById(R.id.grid_coll);
		// Paging as asserted: 18 cells at first, 15 more after the first scroll (33), and the last
		// 7 after the second (40).
		assertEquals(18, grid.getAdapter().getCount());
		scrollToBottom(grid);
		assertEquals(33, grid.getAdapter().getCount());
		scrollToBottom(grid);
		assertEquals(40, grid.getAdapter().getCount());
		Host.screenshot(main, "collection-2-folder");
	}

	@Test
	public void deletesOneImage() throws Exception {
		Main main = CollectionApp.start();
		CollectionFA tab = CollectionApp.openTab(main);
		CollectionApp.openFolder(tab, 1);
		GridView grid = (GridView) tab.findViewById(R.id.grid_coll);
		// A long click on the first image asks before deleting, and answer(true) taps Yes.
		grid.getChildAt(0).findViewById(R.id.image_cell).performLongClick();
		CollectionApp.answer(true);

		assertEquals(1, grid.getAdapter().getCount());
		// One image is left in the grid; the folder keeps two files, that image and its .dat.
		assertEquals(2, new File(StoragePaths.dragImgDir + "_Untitled").list().length);
	}

	@Test
	public void deletesSeveralImagesAndClosesTheEmptiedFolder() throws Exception {
		Main main = CollectionApp.start();
		CollectionFA tab = CollectionApp.openTab(main);
		CollectionApp.openFolder(tab, 1);
		GridView grid = (GridView) tab.findViewById(R.id.grid_coll);
		// delete_multi turns on selection; both Untitled images are then ticked through their edit
		// views.
		tab.findViewById(R.id.delete_multi).performClick();
		Host.idle(300);
		grid.getChildAt(0).findViewById(R.id.edit).performClick();
		grid.getChildAt(1).findViewById(R.id.edit).performClick();
		Host.idle(300);
		Host.screenshot(main, "collection-3-selected");
		tab.findViewById(R.id.confirm).performClick();
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		CollectionApp.answer(true);

		// Emptying the folder closes it: the folder list is shown again with only the recommend
		// cell, and the folder is gone from disk.
		assertTrue(CollectionApp.shown(tab) instanceof CollectionMainFragment);
		assertEquals(1, ((GridView) tab.findViewById(R.id.list)).getAdapter().getCount());
		assertFalse(new File(StoragePaths.dragImgDir + "_Untitled").exists());

		// At the folder list again, BACK asks whether to leave the app; the tab stays.
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back at the folder list asks to leave instead of finishing the tab.
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle(300);
		assertFalse(tab.isFinishing());
		assertEquals(tab.getString(R.string.exit_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void deletesWholeFolders() throws Exception {
		Main main = CollectionApp.start();
		CollectionApp.collect("801_Harbour Lights", "aa11", CollectionApp.image(Color.BLUE),
				CollectionApp.dat("801", "Harbour Lights", "Tonight", "aa11"), System.currentTimeMillis() + MINUTE);
		CollectionFA tab = CollectionApp.openTab(main);
		GridView grid = (GridView) tab.findViewById(R.id.list);
		tab.findViewById(R.id.delete_multi).performClick();
		Host.idle(300);
		// Position 2 is Untitled, since Harbour Lights is newer and sits at 1.
		grid.getChildAt(2).findViewById(R.id.edit).performClick();
		Host.idle(300);
		Host.screenshot(main, "collection-4-folder-selected");
		tab.findViewById(R.id.confirm).performClick();
		CollectionApp.answer(true);

		// Two cells remain, and the confirm button is hidden again after the delete.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Harbour Lights", name(grid, 1));
		assertFalse(new File(StoragePaths.dragImgDir + "_Untitled").exists());
		assertEquals(View.GONE, tab.findViewById(R.id.confirm).getVisibility());
	}

	/**
	 * Uses "del" to give the image a lifetime in seconds, counted from the modified time passed to
	 * collect.
	 */
	private static com.google.gson.JsonObject expiring(String eventId, String event, String hash, int seconds) {
		com.google.gson.JsonObject dat = CollectionApp.dat(eventId, event, "", hash);
		dat.addProperty("del", "" + seconds);
		return dat;
	}

	private static void scrollToBottom(GridView grid) throws Exception {
		// Scrolls far enough to reach the end of the grid, then waits for the next page to load.
		grid.scrollListBy(5000);
		Host.idle(1000);
	}

	private static String name(GridView grid, int position) {
		// Reads the event name label of the folder cell at that grid position.
		return ((TextView) grid.getChildAt(position).findViewById(R.id.name_eventitem)).getText().toString();
	}

	private static String count(GridView grid, int position) {
		// Reads the image count label of the folder cell at that position.
		return ((TextView) grid.getChildAt(position).findViewById(R.id.num_eventitem)).getText().toString();
	}
}
