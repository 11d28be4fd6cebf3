/*
 * Checks the events-around screen hosted in Main's tabs. Each test starts the app through Host,
 * builds an EventGPS with group "A" and hands it to UiHelper.notifyFragmentTab. It then reads all
 * text in the window of the activity Main hosts under "rec". One test first gives Robolectric's
 * LocationManager a last known GPS location; the other gives none and expects a warning instead of
 * markers.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.pelvinor.main.EventGPS;
import com.pelvinor.main.Main;
import com.pelvinor.utility.UiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Events around me (EventGPS, event/around). Nothing in the app starts EventGPS; these tests push
 * it into the Recommend tab the way the app pushes its other fragments there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsAroundTest {
    private Main main;

    @Before
    public void setUp() throws Exception {
        // Starting the app and running the looper for 3 seconds lets Main finish setting up its
        // tabs before a test pushes a fragment.
        main = Host.startApp();
        Host.idle(3000);
    }

    private Activity openEventsAround() throws Exception {
        EventGPS around = new EventGPS();
        Bundle args = new Bundle();
        args.putString("group", "A");
        around.setArguments(args);
        // The group argument and the tab name are both "A"; the 3-second idle after it lets the
        // fragment load before its host activity is read.
        UiHelper.notifyFragmentTab(around, "A");
        Host.idle(3000);
        return main.getLocalActivityManager().getActivity("rec");
    }

    @Test
    public void eventsNearTheLastFixAreMarkedOnTheMap() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.3000);
        here.setLongitude(114.1700);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity tab = openEventsAround();
        Host.screenshot(main, "events-around");
        String shown = MapsTest.texts(tab.getWindow().getDecorView());
        // The location 22.3000, 114.1700 appears with trailing zeros dropped, as 22.3, 114.17.
        // Passing the whole text as the message prints the screen on failure.
        assertTrue(shown, shown.contains("Camera: 22.3, 114.17 zoom 13.0"));
        assertTrue(shown, shown.contains("Harbour Lights (22.2939, 114.1694)"));
        assertTrue(shown, shown.contains("Night Market (22.308, 114.171)"));
        assertFalse(shown, shown.contains("Spring Garden Show"));
        assertEquals(View.GONE, main.getTabWidget().getVisibility());
    }

    @Test
    public void withoutAFixItWarnsAndMarksNothing() throws Exception {
        Activity tab = openEventsAround();
        String shown = MapsTest.texts(tab.getWindow().getDecorView());
        assertFalse(shown, shown.contains("\u2022"));
        // No location was set in this test, so the toast text must equal R.string.gps_warn.
        assertTrue(ShadowToast.showedToast(tab.getString(R.string.gps_warn)));
    }
}
