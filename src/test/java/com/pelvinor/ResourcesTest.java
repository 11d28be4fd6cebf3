/*
 * Inflates every layout in R.layout into a FrameLayout under a FragmentActivity. It gathers the
 * name and exception of each layout that throws, so a single run reports all failures. The length
 * check makes the test fail if reflection finds too few fields, 80 or fewer.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The resource and library wiring: every layout the code names inflates with the views it holds. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> failed = new ArrayList<String>();
        for (Field f : R.layout.class.getFields()) {
            try {
                LayoutInflater.from(activity).inflate(f.getInt(null), new FrameLayout(activity), true);
            } catch (Exception e) {
                failed.add(f.getName() + ": " + e);
            }
        }
        // Comparing the joined failures with an empty string puts every failing layout into one
        // assertion message.
        assertEquals("", String.join("\n", failed));
        assertTrue(R.layout.class.getFields().length > 80);
    }
}
