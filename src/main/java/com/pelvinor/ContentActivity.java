/*
 * Shows one saved drag image with the event details stored beside it, files a copy of the image
 * under its event, and wires up the actions for that event. onCreate drives everything in order.
 * It reads the launching intent's file name, then loadEventData fills the string fields and
 * urlMeta from the JSON sidecar. It copies the files, may store the sender as a notification, and
 * builds the text and DragBar from those fields. Last, it starts delayed background threads that
 * open the event URL, enable touch and swap in a larger image. The copy step needs hash, eventId,
 * event and dup, so loadEventData must run first.
 */
package com.pelvinor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinor.base.AppState;
import com.pelvinor.base.Application;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.model.UrlMetaData;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.NotificationDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.DragBar;
import com.pelvinor.view.InAppWebView;
import com.pelvinor.view.SmartImage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

@Deprecated
public class ContentActivity extends Activity implements InAppWebView.DialogDismisser {
	/**
	 * Points at the most recently created instance; assigned at the start of onCreate.
	 */
	public static ContentActivity instance = null;
	private String tag = "ContentActivity";
	private SmartImage mImage;
	private RelativeLayout rootLayout;
	/**
	 * These default to "" so calls such as dup.isEmpty() and dragAction.equals("01") still work
	 * when the JSON lacks a key; domain and hash start null instead.
	 */
	private String url = "", tel = "", sms = "", loc = "", dragAction = "", desc = "", event = "", info = "", gpsLat = "", gpsLng = "", eventId = "", sender = "", dup = "";
	private String domain, imagePath, cacheKey, hash, showingName, cachePath, deviceId="", mediaId="";
	private Bitmap bitmap;
	private UrlMetaData urlMeta=new UrlMetaData();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Application.getInstance() != null)
			Application.getInstance().setCurrentActivity(this);
		instance = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_content);
		rootLayout = (RelativeLayout) findViewById(R.id.content);
		overridePendingTransition(R.anim.top_bottom, R.anim.fade_out_long);
		// Hardware acceleration is forced only when the stored device OS string is exactly
		// "4.1.2".
		if (PreferenceUtils.getString("deviceOs", "GenInfo").equals("4.1.2"))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		showDemoIfNeeded();
		Bundle bundle = new Bundle();
		// The launching intent must carry a Bundle extra "showing" whose "showing" string names
		// the cached file; the empty Bundle created above is simply replaced.
		bundle = getIntent().getBundleExtra("showing");
		showingName = bundle.getString("showing");
		// cachePath has to be set before loadEventData, whose hash fallback hashes this file.
		cachePath = StoragePaths.dragDir + showingName;
		loadEventData(showingName);

		long timePadding = System.currentTimeMillis();
		// Escaping "_" and "/" keeps the single "_" in dirName as the eventId separator and stops
		// the event adding folder levels, e.g. eventId "12" and event "a/b_c" give "12_a%2Fb%5Fc".
		// The field itself is rewritten, so the content text and the result intent later carry the
		// escaped form.
		event = event.replace("_", "%5F");
		event = event.replace("/", "%2F");
		String dirName = eventId + "_" + event;
		String path = StoragePaths.dragImgDir + dirName + "/";
		AppFileUtil.createDirectory(path);
		// Without dup the image is stored once under its hash: the count rises only on the first
		// copy, while the .dat sidecar is recopied every time.
		if (dup.isEmpty()) {
			File source = AppFileUtil.getExistingFile(path, hash);
			if (source == null) {
				AppFileUtil.copyFile(cachePath, path, hash);
				AppState.savedDragCount++;
			}

			AppFileUtil.copyFile(cachePath + ".dat", path, hash + ".dat");
			cacheKey = dirName + "/" + hash;
		} else {
			// duplicates get a timestamp suffix so they don't overwrite each other
			AppFileUtil.copyFile(cachePath, path, hash + "_" + timePadding);
			AppFileUtil.copyFile(cachePath + ".dat", path, hash + "_" + timePadding + ".dat");
			AppState.savedDragCount++;
			// The key names the timestamped copy, e.g. "12_x/abc_1234" for hash "abc", so
			// getCacheKey points at this duplicate rather than at an earlier one.
			cacheKey = dirName + "/" + hash + "_" + timePadding;
		}
		// Marks the saved drag list as stale so it is rebuilt.
		AppState.dragListChanged = true;
		if (sender != null && !sender.isEmpty()) {
			String userId = PreferenceUtils.getUserId();
			if (userId != null && !userId.isEmpty()) {
				NotificationDbHelper notificationDbHelper = new NotificationDbHelper(this);
				// The user's table exists only once notifications were fetched; create it first, as
				// every other user of the table does.
				notificationDbHelper.createTable(userId);
				String delims = "\\|";
				// split takes a regex, hence the escaped pipe; the sender must hold at least two
				// parts, "id|name", because both indexes are read below.
				String[] senderArry = sender.split(delims);
				Logger.logWarn(tag, "search=" + notificationDbHelper.hasSender(senderArry[0], userId));
				// A notification of type "2" is added only when the current region index, as text,
				// equals the domain from the .dat and this sender id is not already stored; its
				// time is in seconds.
				if ((SocialApi.getRegionIndex() + "").equals(domain) && !notificationDbHelper.hasSender(senderArry[0], userId)) {
					NotificationItem item = new NotificationItem("2", senderArry[0], senderArry[1], "");
					item.setTime(System.currentTimeMillis() / 1000 + "");
					notificationDbHelper.insertNotification(item, userId);
				}
			}
		}
		setupContentText();
		setupDragBar();
		// For action "01" the event URL opens by itself after about one second, rewritten with
		// urlMeta built in loadEventData; the wait runs off the UI thread and the open runs back
		// on it.
		if (dragAction.equals("01") && url != null && url.length() > 0) {
			new Thread() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(ContentActivity.this).create();
							UiHelper.openWithLoading(ContentActivity.this, MediaUtils.rewriteGameUrl(url, urlMeta), null);
						}
					});
				}
			}.start();
		}
		try {
			mImage = (SmartImage) findViewById(R.id.drag_drag);
			// These options let older Android versions reclaim the decoded pixels under memory
			// pressure; the locally cached file is shown at once as a first image.
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inPurgeable = true;
			bmpFactoryOptions.inInputShareable = true;
			bitmap = BitmapFactory.decodeFile(cachePath, bmpFactoryOptions);
			mImage.setImageBitmap(bitmap);
			new Thread() {
				public void run() {
					try {
						Thread.sleep(1300);
						mImage.setOnTouchEnable(true);
					} catch (InterruptedException e) {
					}
				}
			}.start();
		} catch (Exception e) {
		}

		// After 1.5 s this looks up the larger image URL cached for the hash and otherwise asks
		// the server for the domain, caching any non-empty answer. The image then replaces the
		// local bitmap on the UI thread.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1500);
					imagePath = AppFileUtil.getUrl(hash);
				if (imagePath == null) {
					imagePath = SocialApi.fetchBigImageUrl(hash, domain);
					if (imagePath != null && imagePath.length() > 0) {
						AppFileUtil.saveUrl(hash, imagePath);
					}
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						if (imagePath != null && imagePath.length() > 0) {
							UiHelper.loadImage(false, imagePath, mImage, "drag");
						}
					}
				});
			}
		}.start();
		// The bottom panel slides up while the demo overlay fades in from transparent, starting
		// after 1000 ms and lasting 500 ms.
		RelativeLayout mBottom = (RelativeLayout) findViewById(R.id.bottom);
		RelativeLayout mDemo = (RelativeLayout) findViewById(R.id.demo);
		Animation animationPan = AnimationUtils.loadAnimation(this, R.anim.bottom_top);
		mBottom.startAnimation(animationPan);
		Animation animationFade = new AlphaAnimation(0.0f, 1.0f);
		animationFade.setInterpolator(new AccelerateInterpolator());
		animationFade.setStartOffset(1000);
		animationFade.setDuration(500);
		mDemo.startAnimation(animationFade);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Application.getInstance() != null)
			Application.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		// Clearing the current activity on pause, and setting it again in onResume and onCreate,
		// keeps the Application pointing only at a foreground screen.
		if (Application.getInstance() != null)
			Application.getInstance().setCurrentActivity(null);
		super.onPause();
	}

	/**
	 * The overlay shows unless "dontShowDragDemo" holds a value other than empty or "0". A touch
	 * hides it for this visit only, returning false so the touch is not consumed. The button
	 * stores "1" so later visits skip it.
	 */
	private void showDemoIfNeeded() {
		String show = PreferenceUtils.getString("dontShowDragDemo", "GenInfo");
		if (show == null || show.isEmpty() || show.equals("0")) {
			RelativeLayout mDemo = (RelativeLayout) findViewById(R.id.demo);
			mDemo.setVisibility(View.VISIBLE);
			mDemo.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((RelativeLayout) findViewById(R.id.demo)).setVisibility(View.GONE);
					return false;
				}
			});
			Button mDontShow = (Button) findViewById(R.id.dontshow);
			mDontShow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					PreferenceUtils.setString("dontShowDragDemo", "1", "GenInfo");
					((RelativeLayout) findViewById(R.id.demo)).setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * The text is "event > desc" when both are set, otherwise whichever one is non-empty, with
	 * HTML markup stripped. Tapping it returns RESULT_OK with the event and eventId to the caller
	 * and closes the screen.
	 */
	private void setupContentText() {
		TextView mContent = (TextView) findViewById(R.id.drag_content);
		String textContent = "";
		if (event != null && event.length() > 0) {
			textContent = event;
			if (desc != null && desc.length() > 0) {
				textContent = textContent + " > " + desc;
			}
		} else {
			if (desc != null && desc.length() > 0) {
				textContent = desc;
			}
		}
		mContent.setText(Html.fromHtml(textContent).toString());
		mContent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent returnIntent = new Intent(ContentActivity.this, DragActivity.class);
				returnIntent.putExtra("event", event);
				returnIntent.putExtra("eventId", eventId);
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		});
	}

	/**
	 * Reads the JSON sidecar dragDir + name + ".dat". "dragAction", "tel" and "url" are read
	 * without a has() check, so a missing one throws. The empty catch then stops parsing there and
	 * leaves every later field at its default. A non-empty "loc" wins over "gps", which is used
	 * only when it splits into exactly two comma parts. The url object's key "0" is preferred over
	 * "2".
	 */
	private void loadEventData(String fileName) {
		String output = AppFileUtil.readTextFile(StoragePaths.dragDir + fileName + ".dat");
		Logger.logError("output", "output=" + output);
		try {
			JsonObject mainObject = (new JsonParser().parse(output)).getAsJsonObject();
			dragAction = mainObject.get("dragAction").getAsString();
			tel = mainObject.get("tel").getAsString();
			if (mainObject.has("sndr") && !mainObject.get("sndr").isJsonNull())
				sender = mainObject.get("sndr").getAsString();
			if (mainObject.has("sms") && !mainObject.get("sms").isJsonNull())
				sms = mainObject.get("sms").getAsString();
			if (mainObject.has("loc") && !mainObject.get("loc").isJsonNull() && !mainObject.get("loc").getAsString().isEmpty())
				loc = mainObject.get("loc").getAsString();
			else if (mainObject.has("gps") && !mainObject.get("gps").isJsonNull()) {
				String[] gps = mainObject.get("gps").getAsString().split(",");
				if (gps != null && gps.length == 2) {
					gpsLat = gps[0];
					gpsLng = gps[1];
				}
			}
			if (mainObject.has("event") && !mainObject.get("event").isJsonNull())
				event = mainObject.get("event").getAsString();
			if (mainObject.has("eventId") && !mainObject.get("eventId").isJsonNull())
				eventId = mainObject.get("eventId").getAsString();
			if (mainObject.has("desc") && !mainObject.get("desc").isJsonNull())
				desc = mainObject.get("desc").getAsString();
			if (mainObject.has("info") && !mainObject.get("info").isJsonNull())
				info = mainObject.get("info").getAsString();
			if (mainObject.has("domain") && !mainObject.get("domain").isJsonNull() && mainObject.get("domain").getAsString().length() > 0) {
				domain = mainObject.get("domain").getAsString();
			}
			if (mainObject.has("hash") && !mainObject.get("hash").isJsonNull())
				hash = mainObject.get("hash").getAsString();
			if (mainObject.has("dup") && !mainObject.get("dup").isJsonNull())
				dup = mainObject.get("dup").getAsString();
			if (mainObject.has("device") && !mainObject.get("device").isJsonNull())
				deviceId = mainObject.get("device").getAsString();
			if (!mainObject.get("url").isJsonNull()) {
				JsonObject urlObject = mainObject.get("url").getAsJsonObject();
				if (urlObject.has("0"))
					url = mainObject.get("url").getAsJsonObject().get("0").getAsString();
				else
					url = mainObject.get("url").getAsJsonObject().get("2").getAsString();
			}
			if (mainObject.has("mediaId") && !mainObject.get("mediaId").isJsonNull())
				mediaId = mainObject.get("mediaId").getAsString();
		} catch (Exception e) {
		}
		// This runs whether or not parsing succeeded, so urlMeta always gets the device and user
		// values.
		urlMeta.setDevType(android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT);
		urlMeta.setMac(SocialApi.getMacAddress());
		urlMeta.setToken(AppFileUtil.getRegistrationId());
		urlMeta.setUserid(PreferenceUtils.getUserId());
		// Without a hash from the JSON, the SHA-1 of the cached image file is used.
		if (hash == null || hash.length() < 1)
			hash = MediaUtils.fileSha1(cachePath);
		// A hash that already contains "_" is kept as is; otherwise mediaId is appended, e.g.
		// "abc" with mediaId "7" gives "abc_7", and with the default "" gives "abc_".
		urlMeta.setImgid(hash.contains("_") ? hash : hash + "_" + mediaId);
		urlMeta.setEventid(eventId);
		urlMeta.setDevid(deviceId);
	}

	private void setupDragBar() {
		DragBar mDragBar = (DragBar) findViewById(R.id.drag_bar);
		mDragBar.setTel(tel);
		mDragBar.setRelLinkWithMeta(url,urlMeta);
		// When setGps(loc) returns false, the separate latitude and longitude from "gps" are
		// tried; likewise sms is set only when setInfoWithMeta returns false.
		if (!mDragBar.setGps(loc)) {
			 mDragBar.setLatLng(gpsLat, gpsLng);
		}
		if (!mDragBar.setInfoWithMeta(info, urlMeta)) {
			mDragBar.setSms(sms);
		}

	}

	/**
	 * Null until onCreate has finished the copy step.
	 */
	public String getCacheKey() {
		return cacheKey;
	}

	public RelativeLayout getRootLayout() {
		return rootLayout;
	}

	@Override
	public void dismissDialog(Dialog dialog) {
		dialog.dismiss();
	}

}
