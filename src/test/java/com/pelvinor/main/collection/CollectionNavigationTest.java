/*
 * Checks how the collection tab hands control to other tabs, judged by the tab host's current
 * index: 3 while the collection stays, 2 after a shake counts, 0 after Back or the recommend cell.
 * The sensor tests register sensors with device before opening the tab, then push readings through
 * the shadow sensor manager; reading spaces them in time and stamps each with the current nano
 * time.
 */
package com.pelvinor.main.collection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.widget.GridView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Leaving the collection tab: shaking the phone opens the drag tab; Back and the recommend cell open Recommend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionNavigationTest {

	@Test
	public void shakingThePhoneOnTheFolderGridOpensTheDragTab() throws Exception {
		Main main = CollectionApp.start();
		// The accelerometer is added before openTab, so it is already on the device when the tab
		// opens.
		ShadowSensorManager sensors = device(Sensor.TYPE_ACCELEROMETER);
		CollectionApp.openTab(main);
		// A reading of (0, 5, 12) is enough on its own to switch to the drag tab when there is no
		// gyroscope.
		sensors.sendSensorEventToListeners(reading(Sensor.TYPE_ACCELEROMETER, 0f, 5f, 12f));
		Host.idle(1000);
		Host.screenshot(main, "collection-shaken");

		assertEquals(2, main.getTabHost().getCurrentTab());
	}

	@Test
	public void onlyAStrongUprightShakeCounts() throws Exception {
		Main main = CollectionApp.start();
		ShadowSensorManager sensors = device(Sensor.TYPE_ACCELEROMETER);
		CollectionApp.openTab(main);
		// Neither (0, 9.8, 1) nor (8, 5, 12) may count as a shake; the tab index must stay at 3.
		sensors.sendSensorEventToListeners(reading(Sensor.TYPE_ACCELEROMETER, 0f, 9.8f, 1f));
		Host.idle(200);
		sensors.sendSensorEventToListeners(reading(Sensor.TYPE_ACCELEROMETER, 8f, 5f, 12f));
		Host.idle(200);

		assertEquals(3, main.getTabHost().getCurrentTab());
	}

	@Test
	public void withAGyroscopeTheShakeMustTurnThePhone() throws Exception {
		Main main = CollectionApp.start();
		// With a gyroscope present, the same reading that counts in the first test no longer
		// switches tabs by itself.
		ShadowSensorManager sensors = device(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE);
		CollectionApp.openTab(main);
		sensors.sendSensorEventToListeners(reading(Sensor.TYPE_ACCELEROMETER, 0f, 5f, 12f));
		Host.idle(200);
		assertEquals(3, main.getTabHost().getCurrentTab());

		// A turn of 0.5 around x comes first; the same accelerometer reading after it must then
		// open the drag tab.
		sensors.sendSensorEventToListeners(reading(Sensor.TYPE_GYROSCOPE, 0.5f, 0f, 0f));
		Host.idle(200);
		sensors.sendSensorEventToListeners(reading(Sensor.TYPE_ACCELEROMETER, 0f, 5f, 12f));
		Host.idle(500);
		assertEquals(2, main.getTabHost().getCurrentTab());
	}

	@Test
	public void backInTheTopBarOpensRecommend() throws Exception {
		Main main = CollectionApp.start();
		CollectionFA tab = CollectionApp.openTab(main);
		// The top bar's back view goes to tab 0, not to the previous tab.
		tab.findViewById(R.id.back).performClick();
		Host.idle(500);

		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void theRecommendCellOpensRecommend() throws Exception {
		Main main = CollectionApp.start();
		CollectionFA tab = CollectionApp.openTab(main);
		((GridView) tab.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.image).performClick();
		Host.idle(500);

		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	/** The phone's sensors (the host's part: what the device has). */
	private static ShadowSensorManager device(int... types) {
		// Sensors are added to the one shadow manager behind the application's SENSOR_SERVICE,
		// which is also the manager reading looks them up in.
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		for (int type : types) {
			sensors.addSensor(ShadowSensor.newInstance(type));
		}
		return sensors;
	}

	/** One reading of the phone's sensor of that type, as Android delivers it to the registered listeners. */
	private static SensorEvent reading(int type, float x, float y, float z) throws Exception {
		// getDefaultSensor finds the sensor only if device added that type first.
		Sensor sensor = ((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
		// Readings closer than 50 ms apart are dropped, as the app rate-limits each sensor.
		Thread.sleep(60);
		// The timestamp comes from System.nanoTime after the sleep, so consecutive readings are at
		// least 60 ms apart.
		return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build();
	}
}
