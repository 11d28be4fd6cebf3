package com.pelvinor.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.pelvinor.Host;
import com.pelvinor.service.NewBeaconService;
import com.pelvinor.utility.UiHelper;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's Application under Robolectric (found by its name): before the app starts, the host
 * gets the device ready, and binding NewBeaconService hands back the service's own binder, as
 * Android would.
 */
public class TestApplication extends Application {
	@Override
	public void onCreate() {
		// Each test is a fresh process: the app's in-memory session starts empty.
		AppState.clearAll();
		Host.prepareDevice(this);
		Intent intent = new Intent(this, NewBeaconService.class);
		NewBeaconService service = Robolectric.buildService(NewBeaconService.class, intent).create().get();
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(this, NewBeaconService.class), service.onBind(intent));
		super.onCreate();
		// Robolectric gives each test new storage, but StoragePaths keeps the first test's folders
		// for the whole JVM: empty the app's files there, so that each test is a fresh install.
		Host.clearAppFiles();
		// The drag folder, which MulticastImageReceiver (a singleton that also lives on) makes as
		// the process starts.
		new java.io.File(StoragePaths.dragDir).mkdirs();
		// The image loaders (made on first use, with their cache folder) are made again too.
		ReflectionHelpers.setStaticField(UiHelper.class, "defaultImageLoader", null);
		ReflectionHelpers.setStaticField(UiHelper.class, "avatarImageLoader", null);
	}
}
