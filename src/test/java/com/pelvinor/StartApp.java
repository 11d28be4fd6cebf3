package com.pelvinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pelvinor.main.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (README): starts stubs/server, launches CyPhySocial as Android would, lets
 * StartingPage run to Main and saves a screenshot of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startServer();
        Activity launcher = Robolectric.buildActivity(CyPhySocial.class).setup().get();
        Intent next = Host.waitForStartedActivity(60000);
        Host.screenshot(launcher, "1-CyPhySocial");
        System.out.println("[start] next: " + next);
        Activity main = Robolectric.buildActivity(Main.class, next).setup().get();
        Host.idle(8000);
        Host.screenshot(main, "2-Main");
    }
}
