package com.pelvinor.main.collection;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The app from its start to the collection tab, the way the user gets there, and what beacons leave on the device. */
final class CollectionApp {
	private CollectionApp() {
	}

	/** The README start (Host.startApp), until the device account is signed in. */
	static Main start() throws Exception {
		Main main = Host.startApp();
		Host.idleUntil(10000, () -> PreferenceUtils.getUserId() != null && !PreferenceUtils.getUserId().isEmpty());
		Host.idle(500);
		return main;
	}

	/** The same, with the user already signed in on this device. */
	static Main startAs(String email, String password) throws Exception {
		Host.startServer();
		SocialApi.login(RuntimeEnvironment.getApplication(), email, password);
		return start();
	}

	/** Taps the collection tab (index 3) and returns its activity once the folders are listed. */
	static CollectionFA openTab(Main main) throws Exception {
		main.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
		Host.idle(1500);
		return (CollectionFA) main.getLocalActivityManager().getActivity("col");
	}

	/** The fragment shown in the tab's own container. */
	static Fragment shown(CollectionFA tab) {
		return tab.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
	}

	/** Taps the folder at this grid position (0 is the recommend cell). */
	static void openFolder(CollectionFA tab, int position) throws Exception {
		GridView folders = (GridView) tab.findViewById(R.id.list);
		folders.getChildAt(position).findViewById(R.id.image).performClick();
		Host.idle(1500);
	}

	/** Taps Yes (or No) in the dialog on screen. */
	static void answer(boolean yes) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle(500);
	}

	/** A collected .dat, as the beacon content gives it. */
	static JsonObject dat(String eventId, String event, String desc, String hash) {
		JsonObject o = new JsonObject();
		o.addProperty("type", "1");
		o.addProperty("event", event);
		o.addProperty("eventId", eventId);
		o.addProperty("tel", "");
		o.addProperty("sms", "");
		o.addProperty("loc", "");
		o.addProperty("tags", "");
		o.addProperty("allowLoc", "");
		o.addProperty("desc", desc);
		o.addProperty("info", "");
		o.addProperty("sh", "01");
		o.addProperty("shTm", "");
		o.addProperty("hash", hash);
		o.addProperty("mediaId", "");
		o.addProperty("device", "");
		o.addProperty("dragAction", "00");
		o.addProperty("domain", "1");
		o.addProperty("del", "0");
		JsonObject url = new JsonObject();
		url.addProperty("0", "https://www.app.example/");
		o.add("url", url);
		return o;
	}

	/** A plain image of one colour. */
	static byte[] image(int color) {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * An image in the collection as the app keeps it: dragImgDir/&lt;folder&gt;/&lt;name&gt; with
	 * &lt;name&gt;.dat beside it, both last changed at that time.
	 */
	static void collect(String folder, String name, byte[] image, JsonObject dat, long modified) throws Exception {
		File dir = new File(StoragePaths.dragImgDir + folder);
		dir.mkdirs();
		File img = new File(dir, name), meta = new File(dir, name + ".dat");
		write(img, image);
		write(meta, dat.toString().getBytes("UTF-8"));
		img.setLastModified(modified);
		meta.setLastModified(modified);
		dir.setLastModified(modified);
	}

	static void write(File f, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
	}
}
