/*
 * Robolectric tests of the ConfigChecker service. setUp starts the server, clears the app files,
 * starts the app and runs the first requested start, so every test begins after one completed run.
 * Tests force due work by writing past times into the schedule keys of the LogInfo preferences,
 * then pause and resume Main. They deliver the requested start through one ServiceController, or
 * fire its alarms. Afterwards they check the stub server's uploaded logs, files in external
 * storage, the new schedule values and the alarms left set.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.ConfigChecker;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** ConfigChecker, the service each resume of Main (a BaseTabActivity) or a BaseActivity starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigCheckerTest {
    /**
     * Past times in the two formats the schedule keys use: full time with zone for the config and
     * log schedules, a day with zone for the two clean schedules.
     */
    private static final String PAST = "2000-01-01 00:00:00 +0000", PAST_DAY = "2000-01-01 +0000";
    private ActivityController<Main> main;
    private ServiceController<ConfigChecker> checker;
    /**
     * Grows by one for each delivered start command, as Android numbers successive starts.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.clearAppFiles();
        main = startApp();
        runRequestedStart();
    }

    private static ActivityController<Main> startApp() throws Exception {
        Host.startApp();
        Host.idle(3000);
        return Host.mainController;
    }

    /** Android's part: the start the app asked for reaches the (one running) ConfigChecker. */
    private void runRequestedStart() throws Exception {
        Intent started = null;
        // Drains the whole queue of started services and keeps only the last ConfigChecker intent,
        // so older requests are skipped; if none is found, the test fails.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(ConfigChecker.class.getName())) started = i;
        assertNotNull("no start of ConfigChecker asked for", started);
        // The service is created once per test and reused for later starts, as one running
        // instance.
        if (checker == null) checker = Robolectric.buildService(ConfigChecker.class, started).create();
        checker.withIntent(started).startCommand(0, ++startId);
        // Gives the service four seconds for its network and file work before anything is checked.
        Host.idle(4000);
    }

    private static String file(String name) {
        return AppFileUtil.readTextFile(StoragePaths.externalFilesDir + name);
    }

    private static long secondsUntil(String key) throws Exception {
        // Parses the stored schedule time and returns the seconds from now; a value one day ahead
        // gives about 86400.
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(PreferenceUtils.getString(key, "LogInfo")).getTime()
                - System.currentTimeMillis()) / 1000;
    }

    private static String day(int field, int amount) {
        // Shifts today by the given calendar field and formats it like the clean schedules;
        // DAY_OF_MONTH and 7 gives the date a week ahead.
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return new SimpleDateFormat("yyyy-MM-dd Z").format(c.getTime());
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void aDueRunRefreshesConfigAndReferenceDataUploadsTheLogsAndCleansTheCaches() throws Exception {
        // Time passes: every schedule falls due. Main comes back to the front.
        for (String key : new String[]{"nextConfig", "nextMIlog"}) PreferenceUtils.setString(key, PAST, "LogInfo");
        // The two clean schedules store only a day, so they get PAST_DAY.
        for (String key : new String[]{"nextCleanCache", "nextClean"}) PreferenceUtils.setString(key, PAST_DAY, "LogInfo");
        // One file in the network image cache and one in the drag directory; the cache clean and
        // the full clean must delete them.
        File cachedImage = new File(StoragePaths.netImgDir, "cached"), dragged = new File(StoragePaths.dragDir, "1_361");
        cachedImage.getParentFile().mkdirs();
        dragged.getParentFile().mkdirs();
        assertTrue(cachedImage.createNewFile() && dragged.createNewFile());
        main.pause().resume();
        assertFalse("Main's resume logs the user", AppFileUtil.isLogEmpty("1"));
        // The log as it stands now is what must reach the server and then be emptied locally.
        String log = file("log_com");

        runRequestedStart();

        assertTrue(file("config_update"), file("config_update").contains("\"signage\":{\"ssid\":\"PelviNor-Signage\"}"));
        assertTrue(file("ref_data.txt").startsWith("{\"version\":\"2\""));
        // After a due run each schedule moves forward: config and log by a day, cache clean by a
        // week, full clean by a month.
        assertTrue(Math.abs(secondsUntil("nextConfig") - 86400) < 60);
        assertTrue(Host.server.state().usageLogs.contains(log));
        assertEquals("", file("log_com"));
        assertTrue(Math.abs(secondsUntil("nextMIlog") - 86400) < 60);
        assertFalse(cachedImage.exists());
        assertEquals(day(Calendar.DAY_OF_MONTH, 7), PreferenceUtils.getString("nextCleanCache", "LogInfo"));
        assertFalse(dragged.exists());
        assertEquals(day(Calendar.MONTH, 1), PreferenceUtils.getString("nextClean", "LogInfo"));
    }

    @Test
    public void theFirstRunOnlySchedules() throws Exception {
        // Right after setUp's run, all four schedules lie one period ahead and the config update
        // file still holds version 1.
        assertTrue(Math.abs(secondsUntil("nextConfig") - 86400) < 60);
        assertTrue(Math.abs(secondsUntil("nextMIlog") - 86400) < 60);
        assertEquals(day(Calendar.DAY_OF_MONTH, 7), PreferenceUtils.getString("nextCleanCache", "LogInfo"));
        assertEquals(day(Calendar.MONTH, 1), PreferenceUtils.getString("nextClean", "LogInfo"));
        assertTrue(file("config_update"), file("config_update").contains("\"version\": \"1\""));
    }

    @Test
    public void theRetryAlarmUploadsTheLogsAndRearmsItselfWhileTheServerIsOutOfReach() throws Exception {
        main.pause().resume();
        String log = file("log_com");
        // The first scheduled alarm must be the log upload broadcast; it is fired with the server
        // gone to exercise the retry path.
        ScheduledAlarm firstRun = alarms().get(0);
        assertEquals("com.pelvinor.milog", shadowOf(firstRun.operation).getSavedIntent().getAction());

        Host.server.stop();
        Host.server = null;
        shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).fireAlarm(firstRun);
        Host.idle(3000);
        // Without a server the run still shows its toast, leaves the log untouched and re-arms the
        // alarm for thirty minutes of elapsed time, within a minute.
        assertEquals("Rise and Shine!", ShadowToast.getTextOfLatestToast());
        assertEquals(log, file("log_com"));
        ScheduledAlarm retry = alarms().get(0);
        assertTrue(Math.abs(retry.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime() - 30 * 60 * 1000) < 60000);

        // With the server back, the retry uploads the log, empties it and leaves no alarm set.
        Host.startServer();
        shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).fireAlarm(retry);
        Host.idle(3000);
        assertTrue(Host.server.state().usageLogs.contains(log));
        assertEquals("", file("log_com"));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void aRefreshedConfigTakesEffectAtTheNextStartAndItsDragLogosAreFetched() throws Exception {
        PreferenceUtils.setString("nextConfig", PAST, "LogInfo");
        main.pause().resume();
        runRequestedStart();

        // The app is started again before the config file is checked, because the refreshed config
        // only applies from the next start.
        main = startApp();
        assertTrue(file("config").contains("\"dragImg\":[{\"img\":\"https://www.vendor.example/img/"));
        PreferenceUtils.setString("nextConfig", PAST, "LogInfo");
        runRequestedStart();
        // Extracts the first dragImg image address. Its logo must be stored under that address's
        // MD5 hex, and the next config check is then an hour away rather than a day.
        String logo = file("config").replaceAll(".*\"dragImg\":\\[\\{\"img\":\"([^\"]*)\".*", "$1");
        assertTrue(logo, new File(StoragePaths.dragLogoDir, MediaUtils.md5Hex(logo)).length() > 0);
        assertTrue(Math.abs(secondsUntil("nextConfig") - 3600) < 60);
    }
}
