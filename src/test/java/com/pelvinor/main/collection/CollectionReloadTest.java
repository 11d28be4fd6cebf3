package com.pelvinor.main.collection;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvinor.ContentActivity;
import com.pelvinor.DragActivity;
import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The folder grid shows an image collected while the collection tab was left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionReloadTest {

	@Test
	public void aNewlyCollectedImageShowsWhenTheTabIsBack() throws Exception {
		Main main = CollectionApp.start();
		CollectionFA tab = CollectionApp.openTab(main);
		GridView grid = (GridView) tab.findViewById(R.id.list);
		assertEquals(2, grid.getAdapter().getCount());

		// The user goes to the drag tab; a beacon's image is there (as DragActivity downloads it),
		// and opening it starts ContentActivity over Main, which saves it to the collection.
		main.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		Host.idle(1000);
		new File(StoragePaths.dragDir).mkdirs();
		CollectionApp.write(new File(StoragePaths.dragDir + "ff01"), CollectionApp.image(Color.BLUE));
		CollectionApp.write(new File(StoragePaths.dragDir + "ff01.dat"),
				CollectionApp.dat("801", "Harbour Lights", "Tonight", "ff01").toString().getBytes("UTF-8"));
		Intent intent = new Intent(main, ContentActivity.class);
		Bundle showing = new Bundle();
		showing.putString("showing", "ff01");
		intent.putExtra("showing", showing);
		Host.mainController.pause();
		ActivityController<ContentActivity> content = Robolectric.buildActivity(ContentActivity.class, intent).setup();
		Host.idle(500);
		content.pause().stop().destroy();
		Host.mainController.resume();

		// BACK on the drag tab returns to the collection tab.
		DragActivity drag = (DragActivity) main.getLocalActivityManager().getActivity("drag");
		drag.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		drag.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle(1500);
		Host.screenshot(main, "collection-reload");

		assertEquals(3, main.getTabHost().getCurrentTab());
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Harbour Lights", ((TextView) grid.getChildAt(1).findViewById(R.id.name_eventitem)).getText().toString());
	}
}
