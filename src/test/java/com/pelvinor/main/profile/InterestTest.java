/*
 * Exercises InterestFragment through its grid of tiles and checks the tag codes stored on the stub
 * server's user after a save. tapTile clicks a tile by position and ticked reads back which tiles
 * show their tick, in grid order. In the seeded reference data, tiles 0, 1 and 2 carry codes 01,
 * 02 and 03, as the asserted tag strings bear out.
 */
package com.pelvinor.main.profile;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        // Food and Music are ticked, so Travel sits between them at tile 1.
        assertEquals("Food Music", ticked(app));

        tapTile(app, 1);
        tapTile(app, 0);
        // Ticking Travel and then unticking Food leaves Travel and Music, listed in grid order.
        assertEquals("Travel Music", ticked(app));
        app.tap(R.id.confirm_modify_interest);
        app.until(() -> app.string(R.string.saved_interest).equals(app.alertMessage()));
        app.button(DialogInterface.BUTTON_POSITIVE);

        app.shows(MyProfileFragment.class);
        // The stored string is 03,02. Music's code stays first and Travel's, ticked during this
        // visit, is appended, so the saved order is not grid order.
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
        // Both of Bob's interests are now unticked.
        assertEquals("", ticked(app));

        app.tap(R.id.confirm_modify_interest);
        // An empty selection is refused at once with an alert and no wait, and the server keeps
        // Bob's original codes.
        assertEquals(app.string(R.string.no_interest), app.alertMessage());
        assertEquals("01,02", App.user("bob@example.com").tags);
    }

    @Test
    public void codesThatBeginAlikeStayApart() throws Exception {
        App.server = com.pelvinor.Host.startServer();
        // Ivy starts with codes 01 and 03, that is, Food and Music.
        App.user(App.server.addUser("ivy@example.com", "ivy-pass", "Ivy", 0)).tags = "01,03";
        App app = App.startAs("ivy@example.com");
        File refData = new File(StoragePaths.externalFilesDir + "ref_data.txt");
        JsonObject ref = new JsonParser().parse(new String(Files.readAllBytes(refData.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // Entries 3 and 4 of the cached reference list get codes 1 and 12. The file is rewritten
        // after start-up but before the interest screen opens, and the later taps rely on tiles 3
        // and 4 showing these entries.
        ref.getAsJsonArray("tags").set(3, tag("1", "Art"));
        ref.getAsJsonArray("tags").set(4, tag("12", "Sport"));
        Files.write(refData.toPath(), ref.toString().getBytes(StandardCharsets.UTF_8));
        app.tap(R.id.interest_box);
        app.shows(InterestFragment.class);
        assertEquals("Food Music", ticked(app));

        tapTile(app, 3);
        tapTile(app, 4);
        // Ticks 1 and 12, then unticks 1. The code 1 appears inside both 01 and 12, yet unticking
        // it must leave both, giving 01,03,12 on save.
        tapTile(app, 3);
        assertEquals("Food Music Sport", ticked(app));
        app.tap(R.id.confirm_modify_interest);
        app.until(() -> app.string(R.string.saved_interest).equals(app.alertMessage()));
        assertEquals("01,03,12", App.user("ivy@example.com").tags);
    }

    /**
     * Builds one reference entry with the same display name under each of the four locale keys, so
     * the tile reads that name in any of those locales.
     */
    static JsonObject tag(String code, String name) {
        JsonObject names = new JsonObject();
        for (String locale : new String[] {"en", "zh_TW", "zh_CN", "ja"}) names.addProperty(locale, name);
        JsonObject tag = new JsonObject();
        tag.addProperty("code", code);
        tag.add("name", names);
        return tag;
    }

    static void tapTile(App app, int position) throws Exception {
        // getChildAt counts only laid-out children, so position matches the adapter position only
        // while the grid is scrolled to its top.
        GridView grid = (GridView) app.view(R.id.list);
        app.gesture(() -> grid.performItemClick(grid.getChildAt(position), position, position));
    }

    /** The names of the ticked tiles, in grid order. */
    static String ticked(App app) {
        GridView grid = (GridView) app.view(R.id.list);
        StringBuilder sb = new StringBuilder();
        // Only children on screen are checked; when nothing is ticked, the result is the empty
        // string.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (tile.findViewById(R.id.tick).getVisibility() == View.VISIBLE)
                sb.append(sb.length() > 0 ? " " : "").append(((android.widget.TextView) tile.findViewById(R.id.text)).getText());
        }
        return sb.toString();
    }
}
