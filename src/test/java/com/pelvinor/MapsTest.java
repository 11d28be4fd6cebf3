/*
 * Covers choosing a map and what each map screen does. The chooser test walks the app from the
 * collection tab to a photo with a place. The others call UiHelper.openMapByCoords, openMapDefault
 * or openMapWithType on a bare activity, or build GPS2, GPSBaidu and GPS directly with data, lat
 * and lng extras. A remembered choice lives in the "showingMap" preference of "ProfileInfo", and
 * the GPS tests swap Android's Geocoder for a shadow and idle so lookups can finish. The static
 * view-walking helpers at the end are also used by EventsAroundTest.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvinor.host.NoGeocoder;
import com.pelvinor.main.GPS;
import com.pelvinor.main.GPS2;
import com.pelvinor.main.GPSBaidu;
import com.pelvinor.main.Main;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.UiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Opening a place on a map: the saved choice or the chooser, GPS2, GPSBaidu and GPS. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @Test
    public void thePlaceOfACollectedPhotoOpensOnTheChosenMap() throws Exception {
        Main main = Host.startApp();
        Host.idle(3000);
        // The tab at index 3 holds the activity registered as "col", which is fetched once the
        // click has been idled through.
        main.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
        Host.idle(3000);
        Activity collection = main.getLocalActivityManager().getActivity("col");
        // Tapping the image of the list cell titled "Untitled" opens that folder, whose first grid
        // cell then opens its photos in the gallery.
        cellWithText((ViewGroup) collection.findViewById(R.id.list), "Untitled").findViewById(R.id.image).performClick();
        Host.idle(2000);
        ((ViewGroup) collection.findViewById(R.id.grid_coll)).getChildAt(0).findViewById(R.id.image_cell).performClick();
        Host.idle(2000);
        // The folder holds the two sample photos; swipe to the one with a place.
        if (!"Sample photo 1".equals(((TextView) collection.findViewById(R.id.desc)).getText().toString())) {
            ((Gallery) collection.findViewById(R.id.gallery)).setSelection(1);
            Host.idle(1000);
        }
        Host.screenshot(main, "maps-1-photo");

        collection.findViewById(R.id.map_drag_btn).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        Host.screenshot(chooser.getWindow().getDecorView(), "maps-2-chooser");
        ListView options = (ListView) chooser.findViewById(R.id.list);
        // Picking the first option with "Always" both opens GPS2 and saves that choice, which the
        // second tap below relies on.
        options.performItemClick(options.getChildAt(0), 0, 0);
        chooser.findViewById(R.id.choose_always).performClick();

        Intent intent = Host.waitForStartedActivity(2000);
        assertEquals(GPS2.class.getName(), intent.getComponent().getClassName());
        GPS2 map = Robolectric.buildActivity(GPS2.class, intent).setup().get();
        // The photo's place text goes into the q parameter as it is, after zoom 18 and map type m.
        assertEquals("https://maps.google.com/?z=18&t=m&q=Central, Hong Kong",
                shadowOf((WebView) map.findViewById(R.id.gps_wv)).getLastLoadedUrl());
        Host.screenshot(map, "maps-3-gps2");

        // "Always" is remembered: the next tap opens the Google map without asking.
        collection.findViewById(R.id.map_drag_btn).performClick();
        // The latest dialog is still the first chooser, so the second tap showed no new one.
        assertEquals(chooser, ShadowDialog.getLatestDialog());
        assertEquals(GPS2.class.getName(), Host.waitForStartedActivity(2000).getComponent().getClassName());
    }

    @Test
    public void justOnceOpensTheBaiduMapAndAsksAgainNextTime() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        UiHelper.openMapByCoords(activity, "22.2939", "114.1694");
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView options = (ListView) chooser.findViewById(R.id.list);
        // The second option with "Just once" opens GPSBaidu yet leaves the saved choice empty.
        options.performItemClick(options.getChildAt(1), 1, 1);
        chooser.findViewById(R.id.choose_once).performClick();

        Intent intent = Host.waitForStartedActivity(2000);
        assertEquals(GPSBaidu.class.getName(), intent.getComponent().getClassName());
        assertEquals("", PreferenceUtils.getString("showingMap", "ProfileInfo"));
        GPSBaidu baidu = Robolectric.buildActivity(GPSBaidu.class, intent).setup().get();
        Host.screenshot(baidu, "maps-4-baidu");

        UiHelper.openMapDefault(activity, "Temple Street");
        // A new chooser, different from the first and showing, proves the app asked again.
        assertTrue(ShadowDialog.getLatestDialog() != chooser && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSavedBaiduChoiceOpensBaiduWithoutAsking() throws Exception {
        // With "b" saved, no chooser appears, and the place and type 1 pass straight through as
        // extras.
        PreferenceUtils.setString("showingMap", "b", "ProfileInfo");
        UiHelper.openMapWithType(Robolectric.setupActivity(Activity.class), "Temple Street", (short) 1);
        Intent intent = Host.waitForStartedActivity(2000);
        assertEquals(GPSBaidu.class.getName(), intent.getComponent().getClassName());
        assertEquals("Temple Street", intent.getStringExtra("data"));
        assertEquals(1, intent.getShortExtra("type", (short) 0));
    }

    @Test
    public void gps2AsksForCoordinatesGivenAsLatColonLng() {
        // The colon in the "lat:lng" form becomes a comma in the q parameter.
        GPS2 map = Robolectric.buildActivity(GPS2.class, new Intent().putExtra("data", "22.2939:114.1694")).setup().get();
        assertEquals("https://maps.google.com/?z=18&t=m&q=22.2939,114.1694",
                shadowOf((WebView) map.findViewById(R.id.gps_wv)).getLastLoadedUrl());
    }

    @Test
    public void gps2OpensLinksOfOtherAppsOutsideAndWebLinksInside() throws Exception {
        GPS2 map = Robolectric.buildActivity(GPS2.class, new Intent().putExtra("lat", "22.2939").putExtra("lng", "114.1694")).setup().get();
        WebView web = (WebView) map.findViewById(R.id.gps_wv);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Both links are claimed by returning true: the app scheme leaves as an ACTION_VIEW
        // intent, while the https link is loaded back into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "comgooglemaps://?q=22.2939,114.1694"));
        Intent outside = Host.waitForStartedActivity(2000);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("comgooglemaps://?q=22.2939,114.1694", outside.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "https://maps.google.com/?q=Temple+Street"));
        assertEquals("https://maps.google.com/?q=Temple+Street", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = NoGeocoder.class)
    public void gpsFindsNamedPlacesThroughTheGeocodingServiceAndFitsThemAll() throws Exception {
        // The data extra holds two names joined by "|", and both must end up as markers with
        // coordinates.
        GPS map = Robolectric.buildActivity(GPS.class, new Intent().putExtra("data", "Victoria Harbour|Temple Street")).setup().get();
        Host.idle(3000);
        Host.screenshot(map, "maps-5-gps");
        String shown = texts(map.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Victoria Harbour (22.2939, 114.1694)"));
        assertTrue(shown, shown.contains("Temple Street (22.308, 114.171)"));
    }

    @Test
    @Config(shadows = NoGeocoder.class)
    public void gpsNamesCoordinatesByTheirAddressAndHandsThemToAMapApp() throws Exception {
        // The coordinates are given as strings with a trailing zero; the geo URI shows them as
        // 22.308 and 114.171.
        GPS map = Robolectric.buildActivity(GPS.class, new Intent().putExtra("lat", "22.3080").putExtra("lng", "114.1710")).setup().get();
        Host.idle(3000);
        // The marker is named by the address given back for the coordinates, and clicking it
        // starts a geo: view intent with zoom 12.
        TextView marker = textViewContaining(map.getWindow().getDecorView(), "Temple Street, Yau Ma Tei, Hong Kong");
        assertNotNull(texts(map.getWindow().getDecorView()), marker);

        marker.performClick();
        Intent geo = Host.waitForStartedActivity(2000);
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:22.308,114.171?z=12&q="));
    }

    /** A geocoder that answers, and notes whether it was asked on the UI thread. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Starts null and is written from whichever thread asks, hence volatile. Asserting
         * Boolean.FALSE therefore fails both when the geocoder is asked on the UI thread and when
         * it is never asked.
         */
        static volatile Boolean askedOnUiThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // A worker thread without a looper has a null myLooper, which also compares false.
            askedOnUiThread = Looper.myLooper() == Looper.getMainLooper();
            Address address = new Address(Locale.US);
            // The two address lines show up joined by a comma in the marker text checked below.
            address.setAddressLine(0, "Temple Street");
            address.setAddressLine(1, "Yau Ma Tei");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void gpsLooksCoordinatesUpOffTheUiThread() throws Exception {
        GPS map = Robolectric.buildActivity(GPS.class, new Intent().putExtra("lat", "22.3080").putExtra("lng", "114.1710")).setup().get();
        Host.idle(3000);
        assertNotNull(texts(map.getWindow().getDecorView()), textViewContaining(map.getWindow().getDecorView(), "Temple Street, Yau Ma Tei"));
        assertEquals(Boolean.FALSE, AnsweringGeocoder.askedOnUiThread);
    }

    /**
     * Returns the first direct child of grid holding the text anywhere inside it, and fails the
     * test with that text if none does.
     */
    static View cellWithText(ViewGroup grid, String text) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (textViewContaining(grid.getChildAt(i), text) != null) return grid.getChildAt(i);
        throw new AssertionError("no cell " + text);
    }

    /**
     * Searches depth-first in child order and returns the first TextView, buttons and edit fields
     * included, whose text contains the substring, or null.
     */
    static TextView textViewContaining(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = textViewContaining(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Gathers every TextView's text in depth-first order, each followed by a newline, so a layout
     * holding "A" then "B" gives "A\nB\n". A text split over two views will not match a single
     * contains check.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
