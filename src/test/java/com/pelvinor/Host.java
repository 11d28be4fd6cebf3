package com.pelvinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/** The host's part for the tests: the backend replacement, the device, the looper, screenshots. */
public final class Host {
    public static StubServer server;

    public static synchronized StubServer startServer() throws Exception {
        if (server == null) server = StubServer.start();
        return server;
    }

    /**
     * A device with storage mounted, Bluetooth LE (turned on), a playable start-up sound, and on
     * the Wi-Fi of the signage that the seed's config names.
     */
    public static void prepareDevice(Context context) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WifiInfo on = ShadowWifiInfo.newInstance();
        shadowOf(on).setSSID("PelviNor-Signage");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(on);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.pelvinor/" + R.raw.sound), new ShadowMediaPlayer.MediaInfo(300, 0));
        androidUrlContent();
    }

    /**
     * Android's URLConnection.getContent() hands back the body stream whatever the type; the JVM
     * under Robolectric would turn an image/jpeg body into an AWT ImageProducer. Set once per JVM.
     */
    private static void androidUrlContent() {
        try {
            java.net.URLConnection.setContentHandlerFactory(mime -> new java.net.ContentHandler() {
                @Override
                public Object getContent(java.net.URLConnection c) throws java.io.IOException {
                    return c.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    /** Runs the main looper for about ms milliseconds of real time, letting worker threads post back. */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity the app starts, as Android would deliver it. */
    public static Intent waitForStartedActivity(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return null;
    }

    /** The Main that startApp started: pause and resume it as Android does when another activity covers it. */
    public static org.robolectric.android.controller.ActivityController<com.pelvinor.main.Main> mainController;

    /** The README start: CyPhySocial as Android launches it, StartingPage's steps, then the Main it starts. */
    public static com.pelvinor.main.Main startApp() throws Exception {
        startServer();
        Robolectric.buildActivity(CyPhySocial.class).setup();
        Intent main = waitForStartedActivity(60000);
        mainController = Robolectric.buildActivity(com.pelvinor.main.Main.class, main).setup();
        return mainController.get();
    }

    /** Runs the main looper until check holds, at most ms of real time; returns whether it held. */
    public static boolean idleUntil(long ms, java.util.function.BooleanSupplier check) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(100);
        }
        return true;
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        return screenshot(activity.getWindow().getDecorView().getRootView(), name);
    }

    /** A dialog's own window, which Android draws over the activity. */
    public static File screenshot(android.app.Dialog dialog, String name) throws Exception {
        return screenshot(dialog.getWindow().getDecorView().getRootView(), name);
    }

    /** A screenshot of any window's root view, e.g. a dialog's. */
    public static File screenshot(View root, String name) throws Exception {
        int w = 480, h = 854;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    /**
     * The app's files as after a fresh install. StoragePaths is worked out once per JVM, so the
     * tests of one class share its folders and would otherwise see each other's files.
     */
    public static void clearAppFiles() {
        deleteContents(new File(com.pelvinor.base.StoragePaths.externalFilesDir));
        deleteContents(new File(com.pelvinor.base.StoragePaths.externalRootDir));
    }

    public static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children != null) for (File c : children) {
            deleteContents(c);
            c.delete();
        }
    }
}
