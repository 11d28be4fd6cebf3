package com.pelvinor.main.profile;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;

import com.pelvinor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Interests: pick and save; none selected is refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = App.SCREEN)
public class InterestTest {

    @Test
    public void picksAndSavesInterests() throws Exception {
        App app = App.startAs("alice@example.com");
        app.tap(R.id.interest_box);
        app.shows(InterestFragment.class);
        app.screenshot("interests-alice");
        assertEquals("Food Music", ticked(app));

        tapTile(app, 1);
        tapTile(app, 0);
        assertEquals("Travel Music", ticked(app));
        app.tap(R.id.confirm_modify_interest);
        app.until(() -> app.string(R.string.saved_interest).equals(app.alertMessage()));
        app.button(DialogInterface.BUTTON_POSITIVE);

        app.shows(MyProfileFragment.class);
        assertEquals("03,02", App.user("alice@example.com").tags);
        app.screenshot("interests-saved");
    }

    @Test
    public void refusesToSaveNoInterest() throws Exception {
        App app = App.startAs("bob@example.com");
        app.tap(R.id.interest_box);
        app.shows(InterestFragment.class);
        tapTile(app, 0);
        tapTile(app, 1);
        assertEquals("", ticked(app));

        app.tap(R.id.confirm_modify_interest);
        assertEquals(app.string(R.string.no_interest), app.alertMessage());
        assertEquals("01,02", App.user("bob@example.com").tags);
    }

    static void tapTile(App app, int position) throws Exception {
        GridView grid = (GridView) app.view(R.id.list);
        app.gesture(() -> grid.performItemClick(grid.getChildAt(position), position, position));
    }

    /** The names of the ticked tiles, in grid order. */
    static String ticked(App app) {
        GridView grid = (GridView) app.view(R.id.list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (tile.findViewById(R.id.tick).getVisibility() == View.VISIBLE)
                sb.append(sb.length() > 0 ? " " : "").append(((android.widget.TextView) tile.findViewById(R.id.text)).getText());
        }
        return sb.toString();
    }
}
