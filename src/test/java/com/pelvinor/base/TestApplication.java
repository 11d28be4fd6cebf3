package com.pelvinor.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.pelvinor.Host;
import com.pelvinor.service.NewBeaconService;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The app's Application under Robolectric (found by its name): before the app starts, the host
 * gets the device ready, and binding NewBeaconService hands back the service's own binder, as
 * Android would.
 */
public class TestApplication extends Application {
	@Override
	public void onCreate() {
		Host.prepareDevice(this);
		Intent intent = new Intent(this, NewBeaconService.class);
		NewBeaconService service = Robolectric.buildService(NewBeaconService.class, intent).create().get();
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(this, NewBeaconService.class), service.onBind(intent));
		super.onCreate();
		// Each test is a fresh install, but StoragePaths keeps the directories of the JVM's first
		// test for the whole run: empty them.
		for (String dir : new String[]{StoragePaths.externalRootDir, StoragePaths.externalFilesDir, StoragePaths.externalCacheDir})
			emptyDirectory(new File(dir));
		// The drag folder, which MulticastImageReceiver (a singleton that also lives on) makes as
		// the process starts.
		new File(StoragePaths.dragDir).mkdirs();
	}

	private static void emptyDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children == null) return;
		for (File child : children) {
			emptyDirectory(child);
			child.delete();
		}
	}
}
