package com.pelvinor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinor.base.AppState;
import com.pelvinor.base.Application;
import com.pelvinor.base.BaseFragmentActivity;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.model.NewBeaconData;
import com.pelvinor.model.TestBeacon;
import com.pelvinor.model.UrlMetaData;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.MulticastImageReceiver;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.view.DragBar;
import com.pelvinor.view.SmartImage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The "drag" tab of Main. It shows the content of the beacons in range, nearest first: every step
 * of their cached playlists (dragDir/<ID>.playlist) whose drag image and drag record
 * (dragDir/<imgId>_<dragX> and its ".dat") are on the device; missing images are downloaded and
 * missing records written from the playlist.
 *
 * New content pops up full screen (the content layout) and the items play one after another (the
 * playlist callback) until the user acts on one: a tap on the action bar stops the playlist, a
 * swipe up saves the item to the collection and opens Upload, and a sideways swipe or BACK puts
 * the content layout away. Below it, a grid lists every item; a tap opens the item in
 * ContentActivity, which saves it, and a tap on its label there opens the item's event in the
 * collection tab.
 *
 * While this tab shows, each image that a signage streams (MulticastImageReceiver) becomes an item
 * too, beside the beacons' items.
 *
 * Main hides the tab bar for this tab. It is shown again when this tab is left, and BACK or the
 * back button returns to the last other tab.
 */
public class DragActivity extends BaseFragmentActivity implements MulticastImageReceiver.ReceiveStatusListener {
	/**
	 * The running instance, or null. Main uses it to clear pending work when the tab is entered.
	 */
	public static DragActivity instance = null;

	private static final int REQUEST_CONTENT = 100;
	/**
	 * SmartImage starts Upload with this request code on a swipe up.
	 */
	private static final int REQUEST_UPLOAD = 200;
	/**
	 * How long each item of the playlist stays on screen.
	 */
	private static final long PLAYLIST_INTERVAL = 5000;
	/**
	 * Application reports the beacons in range every second while any beacon is detected, and not
	 * at all once none is. Without a report for this long the beacons are taken as gone.
	 */
	private static final long BEACONS_TIMEOUT = 5000;
	/**
	 * As in ContentActivity, swipes are enabled only after the image has been up for a moment.
	 */
	private static final long TOUCH_DELAY = 1300;

	private Handler handler = new Handler();

	private RelativeLayout contentLayout;
	private SmartImage mImage;
	private TextView contentText;
	private DragBar mDragBar;
	private GridView grid;
	private TextView statusText;
	private DragAdapter adapter;

	/**
	 * The items on display, in grid order.
	 */
	private List<DragEntry> entries = new ArrayList<DragEntry>();
	/**
	 * The items of the streamed images, by name.
	 */
	private Map<String, DragEntry> streamed = new LinkedHashMap<String, DragEntry>();
	/**
	 * Names of the items that have already popped up, so only new content pops up again.
	 */
	private Set<String> shownNames = new HashSet<String>();
	/**
	 * The beacon ids of the last rebuild, nearest first, to rebuild the items only on a change.
	 */
	private List<String> beaconIds = new ArrayList<String>();
	private LoadTask loadTask = null;
	private boolean reloadPending = false;

	private boolean bluetoothEnabled = true;
	/**
	 * New content pops up only while this screen is in front.
	 */
	private boolean resumed = false;
	/**
	 * True while the content layout shows an item the user has not put away yet.
	 */
	private boolean dragPending = false;
	/**
	 * True while the playlist moves on by itself; cleared as soon as the user acts on the item.
	 */
	private boolean playlistRunning = false;
	/**
	 * The item in the content layout.
	 */
	private DragEntry current = null;
	/**
	 * The collection path of the current item once it is saved, as Upload takes it.
	 */
	private String savedPath = null;

	private Runnable playlistCallback = new Runnable() {
		@Override
		public void run() {
			if (!playlistRunning || entries.size() == 0) {
				return;
			}
			int index = current == null ? -1 : indexOf(current.name);
			showEntry(entries.get((index + 1) % entries.size()));
			handler.postDelayed(this, PLAYLIST_INTERVAL);
		}
	};

	private Runnable beaconsTimeout = new Runnable() {
		@Override
		public void run() {
			updateBeaconsInRange(new ArrayList<TestBeacon>());
		}
	};

	private Runnable enableTouch = new Runnable() {
		@Override
		public void run() {
			mImage.setOnTouchEnable(true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drag);

		contentLayout = (RelativeLayout) findViewById(R.id.drag_content_layout);
		mImage = (SmartImage) findViewById(R.id.drag_drag);
		contentText = (TextView) findViewById(R.id.drag_content);
		mDragBar = (DragBar) findViewById(R.id.drag_bar);
		grid = (GridView) findViewById(R.id.drag_grid);
		statusText = (TextView) findViewById(R.id.drag_status);

		adapter = new DragAdapter(this);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openContent(entries.get(position));
			}
		});
		findViewById(R.id.drag_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leaveTab(-1);
			}
		});
		contentText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label opens the item in ContentActivity, as a tap on its grid cell does.
				if (current != null) {
					removePlaylistCallback();
					openContent(current);
				}
			}
		});

		contentLayout.setVisibility(View.GONE);
		updateStatus();

		instance = this;
		if (Application.getInstance() != null) {
			Application.getInstance().setDragActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		MulticastImageReceiver.getInstance(getApplicationContext()).setStatusListener(this);
		// Main hides the tab bar when this tab is selected; it stays hidden while this tab shows,
		// also after returning from ContentActivity or Upload.
		if (Main.tabHost != null) {
			Main.tabHost.getTabWidget().setVisibility(View.GONE);
		}
		if (dragPending && playlistRunning) {
			handler.removeCallbacks(playlistCallback);
			handler.postDelayed(playlistCallback, PLAYLIST_INTERVAL);
		}
		if (dragPending) {
			handler.removeCallbacks(enableTouch);
			handler.postDelayed(enableTouch, TOUCH_DELAY);
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		MulticastImageReceiver.getInstance(getApplicationContext()).setStatusListener(null);
		handler.removeCallbacks(playlistCallback);
		handler.removeCallbacks(enableTouch);
		// Leaving this tab (or opening another screen over it) brings the tab bar back.
		if (Main.tabHost != null) {
			Main.tabHost.getTabWidget().setVisibility(View.VISIBLE);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(playlistCallback);
		handler.removeCallbacks(beaconsTimeout);
		handler.removeCallbacks(enableTouch);
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (Application.getInstance() != null) {
			Application.getInstance().setDragActivity(null);
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK first puts the content layout away, then leaves the tab.
			if (contentLayout.getVisibility() == View.VISIBLE) {
				mImage.finishDrag();
			} else {
				leaveTab(-1);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CONTENT) {
			// ContentActivity returns the event of the item when its label is tapped: show that
			// event in the collection tab (CollectionFA reads Main's pending event on resume).
			if (resultCode == Activity.RESULT_OK && data != null) {
				Main main = Main.getInstance();
				if (main != null) {
					String event = data.getStringExtra("event");
					main.pendingName = data.getStringExtra("eventId");
					main.pendingLink = event == null ? "" : MediaUtils.unescapeUnderscore(event);
					main.active = true;
					leaveTab(3);
				}
			}
		} else if (requestCode == REQUEST_UPLOAD) {
			// The swiped-up image was left off screen; put the content layout away.
			if (contentLayout.getVisibility() == View.VISIBLE) {
				mImage.finishDrag();
			}
		}
	}

	/**
	 * Called by Application every second with the mode "0" beacons in range. The items are
	 * rebuilt, nearest beacon first, only when the set of beacons changes.
	 */
	public void updateBeaconsInRange(Collection<TestBeacon> beacons) {
		handler.removeCallbacks(beaconsTimeout);
		if (beacons.size() > 0) {
			handler.postDelayed(beaconsTimeout, BEACONS_TIMEOUT);
		}

		List<TestBeacon> sorted = new ArrayList<TestBeacon>(beacons);
		Collections.sort(sorted, new Comparator<TestBeacon>() {
			@Override
			public int compare(TestBeacon a, TestBeacon b) {
				return Double.compare(distanceOf(a), distanceOf(b));
			}
		});
		List<String> ids = new ArrayList<String>();
		for (TestBeacon beacon : sorted) {
			ids.add(beacon.bid.toUpperCase());
		}
		// Distances change all the time; only a change of the beacons themselves rebuilds.
		if (new HashSet<String>(ids).equals(new HashSet<String>(beaconIds))) {
			return;
		}
		beaconIds = ids;
		loadEntries();
	}

	/**
	 * Called on the receiver's thread. A complete image, dragDir/<imageId>_<imageSeq> with its
	 * record, becomes an item.
	 */
	@Override
	public void onStatus(int status) {
		if (status != MulticastImageReceiver.CONNECTION_RECEIVED) {
			return;
		}
		MulticastImageReceiver receiver = MulticastImageReceiver.getInstance(getApplicationContext());
		final DragEntry entry = DragEntry.read(receiver.imageId + "_" + receiver.imageSeq);
		if (entry == null) {
			return;
		}
		entry.thumbnail = AppFileUtil.decodeSampledBitmap(entry.name, StoragePaths.dragDir, 20);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				streamed.put(entry.name, entry);
				setEntries(entries);
			}
		});
	}

	/**
	 * Bluetooth off drops every item and puts the content layout away; the screen says why.
	 */
	public void setBluetoothEnabled(boolean enabled) {
		bluetoothEnabled = enabled;
		if (!enabled) {
			if (contentLayout.getVisibility() == View.VISIBLE) {
				mImage.finishDrag();
			}
			handler.removeCallbacks(beaconsTimeout);
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			reloadPending = false;
			beaconIds = new ArrayList<String>();
			setEntries(new ArrayList<DragEntry>());
		}
		updateStatus();
	}

	/**
	 * Drops the work waiting for this screen, as the tab is entered: the playlist and timeout
	 * callbacks, any item loading and the item up in the content layout. The items are then
	 * rebuilt from the next beacon report, and all of them may pop up again.
	 */
	public void clearPendingJobs() {
		if (contentLayout.getVisibility() == View.VISIBLE) {
			mImage.finishDrag();
		}
		handler.removeCallbacks(playlistCallback);
		handler.removeCallbacks(beaconsTimeout);
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		reloadPending = false;
		beaconIds = new ArrayList<String>();
		shownNames.clear();
	}

	/**
	 * Stops the playlist so the item on screen stays, because the user is acting on it.
	 */
	public void removePlaylistCallback() {
		playlistRunning = false;
		handler.removeCallbacks(playlistCallback);
	}

	/**
	 * The collection path ("<eventId>_<event>/<hash>", under dragImgDir) of the item on screen, as
	 * Upload takes it. The item is saved to the collection first if it is not yet, as
	 * ContentActivity saves an opened item. "" when no item is on screen.
	 */
	public String getSavedPath() {
		if (current == null) {
			return "";
		}
		if (savedPath == null) {
			savedPath = saveToCollection(current);
		}
		return savedPath;
	}

	public RelativeLayout getContentLayout() {
		return contentLayout;
	}

	/**
	 * SmartImage clears this once the item has been swiped away; new content may then pop up.
	 */
	public void setDragPending(boolean pending) {
		dragPending = pending;
		if (!pending) {
			current = null;
			savedPath = null;
		}
	}

	/**
	 * Shows the tab bar again and switches to the tab at that index, or, for -1, to the last tab
	 * shown before this one.
	 */
	private void leaveTab(int tab) {
		if (Main.tabHost == null) {
			return;
		}
		if (tab < 0) {
			Main main = Main.getInstance();
			tab = main != null ? main.lastTab : 0;
		}
		Main.tabHost.getTabWidget().setVisibility(View.VISIBLE);
		Main.tabHost.setCurrentTab(tab);
	}

	private void openContent(DragEntry entry) {
		Intent intent = new Intent(this, ContentActivity.class);
		Bundle bundle = new Bundle();
		// ContentActivity reads the file name under dragDir from the "showing" bundle.
		bundle.putString("showing", entry.name);
		intent.putExtra("showing", bundle);
		startActivityForResult(intent, REQUEST_CONTENT);
	}

	private void loadEntries() {
		if (loadTask != null) {
			reloadPending = true;
			return;
		}
		loadTask = new LoadTask(new ArrayList<String>(beaconIds));
		// Not on the shared serial executor: downloads must not hold up the app's other tasks.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void onEntriesLoaded(List<DragEntry> loaded) {
		loadTask = null;
		setEntries(loaded);
		if (reloadPending) {
			reloadPending = false;
			loadEntries();
		}
	}

	/**
	 * Replaces the beacons' items; the streamed ones follow them. An item not shown before pops up
	 * in the content layout unless one is already up; the item on screen is put away when it is
	 * gone, unless the user is acting on it.
	 */
	private void setEntries(List<DragEntry> loaded) {
		entries = new ArrayList<DragEntry>(loaded);
		for (DragEntry entry : streamed.values()) {
			if (indexOf(entry.name) < 0) {
				entries.add(entry);
			}
		}
		adapter.notifyDataSetChanged();
		updateStatus();

		if (dragPending && current != null && indexOf(current.name) < 0 && playlistRunning) {
			// The item on screen left with its beacon while nobody was looking at it.
			mImage.finishDrag();
		}

		DragEntry fresh = null;
		for (DragEntry entry : entries) {
			if (!shownNames.contains(entry.name)) {
				fresh = entry;
				break;
			}
		}
		if (fresh != null && !dragPending && bluetoothEnabled && resumed) {
			popUp(fresh);
		}
	}

	/**
	 * Brings up the content layout with the item and starts the playlist, which goes through all
	 * the items; so none of them pops up again once the user puts it away.
	 */
	private void popUp(DragEntry entry) {
		for (DragEntry shown : entries) {
			shownNames.add(shown.name);
		}
		dragPending = true;
		contentLayout.clearAnimation();
		contentLayout.setVisibility(View.VISIBLE);
		mImage.setOnTouchEnable(false);
		showEntry(entry);
		handler.removeCallbacks(enableTouch);
		handler.postDelayed(enableTouch, TOUCH_DELAY);
		playlistRunning = true;
		handler.removeCallbacks(playlistCallback);
		handler.postDelayed(playlistCallback, PLAYLIST_INTERVAL);
	}

	/**
	 * Puts the item into the content layout: its image, its "event > desc" label and its actions.
	 */
	private void showEntry(DragEntry entry) {
		current = entry;
		savedPath = null;
		shownNames.add(entry.name);

		Bitmap bitmap = AppFileUtil.decodeSampledBitmap(entry.name, StoragePaths.dragDir, 500);
		mImage.setImageBitmap(bitmap);
		// SmartImage fits the image to the view when it is measured.
		mImage.requestLayout();

		String label = "";
		if (entry.event.length() > 0) {
			label = entry.event;
			if (entry.desc.length() > 0) {
				label = label + " > " + entry.desc;
			}
		} else if (entry.desc.length() > 0) {
			label = entry.desc;
		}
		contentText.setText(Html.fromHtml(label).toString());

		UrlMetaData urlMeta = new UrlMetaData();
		urlMeta.setDevType(android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT);
		urlMeta.setMac(SocialApi.getMacAddress());
		urlMeta.setToken(AppFileUtil.getRegistrationId());
		urlMeta.setUserid(PreferenceUtils.getUserId());
		String hash = entry.hash.length() > 0 ? entry.hash : MediaUtils.fileSha1(StoragePaths.dragDir + entry.name);
		urlMeta.setImgid(hash.contains("_") ? hash : hash + "_" + entry.mediaId);
		urlMeta.setEventid(entry.eventId);
		urlMeta.setDevid(entry.device);

		mDragBar.setTel(entry.tel);
		mDragBar.setRelLinkWithMeta(entry.url, urlMeta);
		if (!mDragBar.setGps(entry.loc)) {
			mDragBar.setLatLng(entry.gpsLat, entry.gpsLng);
		}
		if (!mDragBar.setInfoWithMeta(entry.info, urlMeta)) {
			mDragBar.setSms(entry.sms);
		}
	}

	/**
	 * Copies the item's image and drag record into its event folder of the collection, the way
	 * ContentActivity does, and returns the collection path; "" when the copy fails.
	 */
	private String saveToCollection(DragEntry entry) {
		String cachePath = StoragePaths.dragDir + entry.name;
		String hash = entry.hash;
		if (hash.length() < 1) {
			hash = MediaUtils.fileSha1(cachePath);
		}
		String dirName = entry.eventId + "_" + MediaUtils.escapeUnderscore(entry.event);
		String path = StoragePaths.dragImgDir + dirName + "/";
		AppFileUtil.createDirectory(path);
		String fileName = hash;
		if (entry.dup.length() > 0) {
			// Duplicates get a timestamp suffix so they do not overwrite each other.
			fileName = hash + "_" + System.currentTimeMillis();
		}
		if (AppFileUtil.getExistingFile(path, fileName) == null) {
			if (!AppFileUtil.copyFile(cachePath, path, fileName)) {
				return "";
			}
			AppState.savedDragCount++;
		}
		AppFileUtil.copyFile(cachePath + ".dat", path, fileName + ".dat");
		AppState.dragListChanged = true;
		return dirName + "/" + fileName;
	}

	private void updateStatus() {
		if (!bluetoothEnabled) {
			statusText.setText(R.string.drag_bluetooth_off);
			statusText.setVisibility(View.VISIBLE);
		} else if (entries.size() == 0) {
			statusText.setText(R.string.drag_nothing_nearby);
			statusText.setVisibility(View.VISIBLE);
		} else {
			statusText.setVisibility(View.GONE);
		}
	}

	private int indexOf(String name) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A distance that cannot be read sorts last.
	 */
	private static double distanceOf(TestBeacon beacon) {
		try {
			return Double.parseDouble(beacon.distance);
		} catch (Exception e) {
			return Double.MAX_VALUE;
		}
	}

	/**
	 * Builds the items of the given beacons off the UI thread: reads each cached playlist, writes
	 * missing drag records, downloads missing or changed drag images and reads every record.
	 */
	private class LoadTask extends AsyncTask<Void, Void, List<DragEntry>> {
		private List<String> ids;

		LoadTask(List<String> ids) {
			this.ids = ids;
		}

		@Override
		protected List<DragEntry> doInBackground(Void... params) {
			Map<String, DragEntry> loaded = new LinkedHashMap<String, DragEntry>();
			for (String id : ids) {
				if (isCancelled()) {
					break;
				}
				for (DragEntry entry : loadBeacon(id)) {
					if (!loaded.containsKey(entry.name)) {
						loaded.put(entry.name, entry);
					}
				}
			}
			return new ArrayList<DragEntry>(loaded.values());
		}

		@Override
		protected void onPostExecute(List<DragEntry> result) {
			onEntriesLoaded(result);
		}
	}

	/**
	 * The items of one beacon, in playlist order. Each top-level step of the first slideshow is
	 * one item, recorded from its first child step when it has children (as
	 * AppFileUtil.saveDragData does).
	 */
	private static List<DragEntry> loadBeacon(String id) {
		List<DragEntry> result = new ArrayList<DragEntry>();
		String json = AppFileUtil.readTextFile(StoragePaths.dragDir + id + ".playlist");
		if (json.trim().length() == 0 || json.contains("\"area1\":[]")) {
			return result;
		}
		NewBeaconData data;
		try {
			data = new Gson().fromJson(json, NewBeaconData.class);
		} catch (Exception e) {
			return result;
		}
		if (data == null || data.area1 == null || data.area1.slideshow == null || data.area1.slideshow.size() == 0) {
			return result;
		}
		NewBeaconData.Slideshow slideshow = data.area1.slideshow.get(0);
		if (slideshow.steps == null) {
			return result;
		}
		String dragX = (data.dragX == null || data.dragX.length() == 0) ? "361" : data.dragX;

		boolean recordsWritten = false;
		for (NewBeaconData.Step step : slideshow.steps) {
			if (step == null) {
				continue;
			}
			NewBeaconData.Step source = (step.steps != null && step.steps.size() > 0) ? step.steps.get(0) : step;
			if (source.imgId == null || source.imgId.length() == 0) {
				continue;
			}
			String name = source.imgId + "_" + dragX;

			if (!new File(StoragePaths.dragDir + name + ".dat").exists() && !recordsWritten) {
				recordsWritten = true;
				try {
					MediaUtils.saveDragDats(slideshow.steps, dragX, data.cpp != null, data.device, slideshow.eventId,
							slideshow.event, slideshow.eventTime, slideshow.eventType, slideshow.eventGps, data.domain,
							data.senderId, data.senderName);
				} catch (Exception e) {
					// A malformed step leaves its record unwritten; that item is skipped below.
				}
			}

			File image = new File(StoragePaths.dragDir + name);
			String imageUrl = (source.prefix == null ? "" : source.prefix) + (source.drag == null ? "" : source.drag);
			String hashDrag = source.hashDrag == null ? "" : source.hashDrag;
			// An image without a known hash is downloaded only when missing; otherwise only when
			// its SHA-1 differs.
			if (imageUrl.length() > 0 && (!image.exists() || hashDrag.length() > 0)) {
				SocialApi.downloadIfChanged(imageUrl, StoragePaths.dragDir, name, hashDrag);
			}
			if (!image.exists()) {
				continue;
			}

			DragEntry entry = DragEntry.read(name);
			if (entry != null) {
				entry.thumbnail = AppFileUtil.decodeSampledBitmap(name, StoragePaths.dragDir, 20);
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * One item: the drag image dragDir/<name> and the fields of its drag record, read as
	 * ContentActivity reads them. Missing fields are "".
	 */
	private static class DragEntry {
		String name;
		String event = "", eventId = "", desc = "", tel = "", sms = "", loc = "", gpsLat = "", gpsLng = "",
				info = "", url = "", hash = "", device = "", mediaId = "", dup = "";
		Bitmap thumbnail;

		/**
		 * Null when the record is missing or is not a JSON object.
		 */
		static DragEntry read(String name) {
			String output = AppFileUtil.readTextFile(StoragePaths.dragDir + name + ".dat");
			JsonObject dat;
			try {
				dat = new JsonParser().parse(output).getAsJsonObject();
			} catch (Exception e) {
				return null;
			}
			DragEntry entry = new DragEntry();
			entry.name = name;
			entry.event = text(dat, "event");
			entry.eventId = text(dat, "eventId");
			entry.desc = text(dat, "desc");
			entry.tel = text(dat, "tel");
			entry.sms = text(dat, "sms");
			entry.info = text(dat, "info");
			entry.hash = text(dat, "hash");
			entry.device = text(dat, "device");
			entry.mediaId = text(dat, "mediaId");
			entry.dup = text(dat, "dup");
			// A non-empty "loc" wins; otherwise "gps" as "lat,lng".
			entry.loc = text(dat, "loc");
			if (entry.loc.length() == 0) {
				String[] gps = text(dat, "gps").split(",");
				if (gps.length == 2) {
					entry.gpsLat = gps[0];
					entry.gpsLng = gps[1];
				}
			}
			// Link key "0" is preferred, and "2" is the fallback.
			if (dat.has("url") && dat.get("url").isJsonObject()) {
				JsonObject url = dat.get("url").getAsJsonObject();
				entry.url = text(url, "0");
				if (entry.url.length() == 0) {
					entry.url = text(url, "2");
				}
			}
			return entry;
		}

		private static String text(JsonObject object, String key) {
			if (!object.has(key) || object.get(key).isJsonNull()) {
				return "";
			}
			try {
				return object.get(key).getAsString();
			} catch (Exception e) {
				return "";
			}
		}
	}

	private class DragAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		DragAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.drag_item, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.drag_item_image);
				holder.text = (TextView) convertView.findViewById(R.id.drag_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DragEntry entry = entries.get(position);
			holder.image.setImageBitmap(entry.thumbnail);
			String label = entry.event.length() > 0 ? entry.event : entry.desc;
			holder.text.setText(Html.fromHtml(label).toString());
			return convertView;
		}
	}

	private static class ViewHolder {
		ImageView image;
		TextView text;
	}
}
