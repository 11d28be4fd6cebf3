/*
 * Robolectric tests of the drag tab, tab 2 of Main. onDragTab starts the app, ranges the beacons,
 * switches to the tab and ranges them again. Tests then press back, tap grid cells or labels, and
 * build ContentActivity from the intent each tap starts. They check which views show, what the
 * labels say and which tab is current.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvinor.main.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drag tab: the content of the drag-mode beacons in range pops up, is put away into the grid,
 * and an item opens in ContentActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DragTabTest {

    /** The app starts near the beacons, then the user opens the drag tab. */
    private static Main onDragTab(String... ids) throws Exception {
        Main main = Host.startApp();
        // Ranging runs both before and after the tab switch, for about three seconds each.
        Beacons.keepInRange(3000, ids);
        main.getTabHost().setCurrentTab(2);
        Beacons.keepInRange(3000, ids);
        return main;
    }

    private static void back(Activity activity) {
        // A full back press is a down key event followed by an up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aDragBeaconsContentPopsUpAndItsItemOpensInContentActivity() throws Exception {
        Main main = onDragTab(Beacons.GARDEN);
        DragActivity drag = DragActivity.instance;
        assertEquals(View.VISIBLE, drag.findViewById(R.id.drag_content_layout).getVisibility());
        // The popup label joins the event and the item with a right angle bracket.
        assertEquals("Spring Garden Show > Garden show map", text(drag, R.id.drag_content));
        Host.screenshot(main, "DragTabTest-popup");

        // Back hides the popup and keeps the item in the grid; tapping the first cell must open
        // it.
        back(drag);
        assertEquals(View.GONE, drag.findViewById(R.id.drag_content_layout).getVisibility());
        Host.screenshot(main, "DragTabTest-grid");
        GridView grid = (GridView) drag.findViewById(R.id.drag_grid);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));

        Intent opened = Host.waitForStartedActivity(3000);
        assertEquals(ContentActivity.class.getName(), opened.getComponent().getClassName());
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, opened).setup().get();
        assertEquals("Spring Garden Show > Garden show map", text(content, R.id.drag_content));
    }

    @Test
    public void onlyDragModeBeaconsWithinTheirRangeShow() throws Exception {
        Main main = Host.startApp();
        Beacons.keepInRange(3000, Beacons.HARBOUR_1, Beacons.GARDEN);
        main.getTabHost().setCurrentTab(2);
        for (int i = 0; i < 4; i++) {
            // Harbour belongs to a push-mode device, and Garden is ranged at -75, about 9 m,
            // beyond its 3 m range. So nothing may pop up, and the status says nothing is nearby.
            Beacons.range(Beacons.HARBOUR_1);
            Beacons.rangeAt(-75, Beacons.GARDEN);
            Host.idle(1000);
        }
        DragActivity drag = DragActivity.instance;
        assertEquals(View.GONE, drag.findViewById(R.id.drag_content_layout).getVisibility());
        assertEquals(drag.getString(R.string.drag_nothing_nearby), text(drag, R.id.drag_status));
    }

    @Test
    public void theItemsLabelInContentActivityOpensItsEventInTheCollectionTab() throws Exception {
        Main main = onDragTab(Beacons.GARDEN);
        DragActivity drag = DragActivity.instance;
        drag.findViewById(R.id.drag_content).performClick();
        Intent opened = Host.waitForStartedActivity(3000);
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, opened).setup().get();
        content.findViewById(R.id.drag_content).performClick();
        // ContentActivity finishes with the event; Android hands the result to the drag tab.
        shadowOf(drag).callOnActivityResult(100, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        Host.idle(2000);
        assertEquals(3, main.getTabHost().getCurrentTab());
        assertEquals(View.VISIBLE, main.getTabHost().getTabWidget().getVisibility());
        assertNotNull(main.getTabHost().getCurrentView());
        Host.screenshot(main, "DragTabTest-event");
    }

    @Test
    public void backPutsTheContentAwayThenLeavesForTheLastTab() throws Exception {
        Main main = onDragTab(Beacons.GARDEN);
        DragActivity drag = DragActivity.instance;
        back(drag);
        // The first back only puts the popup away: the tab stays at 2 and further ranging does not
        // bring the popup back. The second back leaves for tab 0 with the tab bar shown.
        assertEquals(2, main.getTabHost().getCurrentTab());
        Beacons.keepInRange(2000, Beacons.GARDEN);
        assertEquals(View.GONE, drag.findViewById(R.id.drag_content_layout).getVisibility());
        back(drag);
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertEquals(View.VISIBLE, main.getTabHost().getTabWidget().getVisibility());
    }
}
