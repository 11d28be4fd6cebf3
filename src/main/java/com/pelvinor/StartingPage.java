/*
 * Shows a splash layout, plays a startup sound after 1.5 seconds, and runs one background thread
 * that prepares app state before handing off to the Main activity. That thread works through
 * numbered, logged steps. It records OS and app versions, runs upgrade migrations, and moves
 * pending social images with their .dat JSON into per-event folders. It then registers for GCM
 * push, stores a comma-joined device string, seeds and applies the config files, and reads
 * forced-update and other settings from config. Main is started only when canStart is set and the
 * Bluetooth LE checks pass; otherwise a dialog finishes the activity.
 */
package com.pelvinor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvinor.base.Application;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;

public class StartingPage extends Fragment {

	private static final String TAG = "CyPhySocial.StartingPage";
	/**
	 * Action string of the broadcast that the step 8 alarm sends.
	 */
	private static final String STARTUP = "com.pelvinor.milog";
	private Context context;
	private MediaPlayer soundPlayer;
	/**
	 * Written by step 10 on the background thread and read by step 13; stays false while a
	 * forced-update dialog is pending.
	 */
	private boolean canStart = false;
	/**
	 * Kept as fields so the dialog runnable posted to the UI thread in step 10 can read the
	 * message and link.
	 */
	private String forceUpdateMessage = "";
	private String forceUpdateLink = "";
	private String osVersion = "";
	/**
	 * Locale code used as the key into the localized forceUpdateMessage object and again when
	 * applying the locale before Main starts.
	 */
	private String deviceKey = "";
	private String appVersion = "";
	/**
	 * Holds deviceType,osVersion,appVersion,macAddress,gcmRegistrationId joined by commas; a null
	 * MAC or GCM id appears as the text "null".
	 */
	private String deviceInfo = "";
	/**
	 * Binds to the Looper of the thread that constructs the fragment, so the delayed sound runs on
	 * that thread.
	 */
	private Handler handler = new Handler();

	PendingIntent alarmIntent;
	AlarmManager alarmManager;
	/**
	 * Set true on every onCreateView and cleared only just before the hand-off to Main finishes
	 * the activity.
	 */
	public static boolean launchPending = true;
	public static StartingPage instance = null;
	public String gcmRegistrationId;
	public final String externalStorageState = Environment.getExternalStorageState();

	@Override
	@SuppressLint("DefaultLocale")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without attaching; it is returned at the end while the background thread keeps
		// working.
		View tv = inflater.inflate(R.layout.launcher1, container, false);

		context = getActivity();
		instance = this;
		launchPending = true;
		soundPlayer = MediaPlayer.create(context, R.raw.sound);
		// Releases the player after one full playback.
		soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				soundPlayer.start();
			}
		}, 1500);

		// All remaining startup work runs off the UI thread; dialogs are posted back with
		// runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Both property files are created empty in the app's external files dir when
				// absent; creation failures are ignored.
				File f = new File(Application.getAppContext().getExternalFilesDir(null), "UserInfo.properties");
				File f2 = new File(Application.getAppContext().getExternalFilesDir(null), "LogInfo.properties");

				// create property file if not exist
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (Exception e) {

					}
				}

				if (!f2.exists()) {
					try {
						f2.createNewFile();
					} catch (Exception e) {

					}
				}

				Log.d(TAG, "#1 Update OS Version");
				osVersion = android.os.Build.VERSION.RELEASE;
				if (!osVersion.equals(PreferenceUtils.getString("deviceOs", "GenInfo")))
					PreferenceUtils.setString("deviceOs", osVersion, "GenInfo");
				deviceKey = UiHelper.getLocaleCode();

				Log.d(TAG, "#2 Update User App Version");
				try {
					// If the package lookup fails, appVersion stays "" and later version
					// comparisons use the empty string.
					PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					appVersion = pInfo.versionName;
				} catch (Exception e) {

				}
				// Runs only on an upgrade from a stored version, because appVer is rewritten in
				// step 4 after this. A first install, where appVer is empty, skips it. Example:
				// stored 1.5.0 with a newer app refreshes the config files and then, since 1.5.0
				// is below 1.6.0, removes every com.pelvinor account and clears both list
				// timestamps.
				String oldAppVer = PreferenceUtils.getString("appVer", "GenInfo");
				if (oldAppVer != null && !oldAppVer.isEmpty()) {
					if (MediaUtils.isLessThan(oldAppVer, appVersion)) {
						AppFileUtil.copyRawResourceText(getActivity(), R.raw.config_android, StoragePaths.externalFilesDir, "config");
						AppFileUtil.copyRawResourceText(getActivity(), R.raw.config_android, StoragePaths.externalFilesDir, "config_update");
						AppFileUtil.copyRawResourceText(getActivity(), R.raw.ref_data, StoragePaths.externalFilesDir, "ref_data.txt");

						if (MediaUtils.isLessThan(oldAppVer, "1.6.0")) {
							AccountManager accountManager = AccountManager.get(Application.getAppContext());
							Account[] accounts = accountManager.getAccountsByType("com.pelvinor");
							for (Account a : accounts) {
								accountManager.removeAccount(a, null, null);
							}

							PreferenceUtils.setString("fdListLastUpdate", "", "ProfileUpdatesInfo");
							PreferenceUtils.setString("fansListLastUpdate", "", "ProfileUpdatesInfo");
						} else {
							if (MediaUtils.isLessThan(oldAppVer, "1.5.2")) {
								AccountManager accountManager = AccountManager.get(Application.getAppContext());
								Account[] accounts = accountManager.getAccountsByType("com.pelvinor");
								for (Account a : accounts) {
									accountManager.removeAccount(a, null, null);
								}
							}

							if (MediaUtils.isLessThan(oldAppVer, "1.5.6")) {
								PreferenceUtils.setString("fdListLastUpdate", "", "ProfileUpdatesInfo");
								PreferenceUtils.setString("fansListLastUpdate", "", "ProfileUpdatesInfo");
							}
						}
					}
				}

				Log.d(TAG, "#3 Transmit Collection Data");
				// check social folder and dat folder
				String[] imgLst = AppFileUtil.listFilesNewestFirst(StoragePaths.socialDir);
				if (imgLst != null) {
					for (int i = 0; i < imgLst.length; i++) {
						String eventName = "";
						String eventId = "";

						String content = AppFileUtil.readTextFile(StoragePaths.dataDir + imgLst[i] + ".dat");
						try {
							if (content.isEmpty()) {// no json -> posting failed -> delete image
								AppFileUtil.deleteFile(StoragePaths.socialDir + imgLst[i]);
								continue;
							}
							JsonObject jsonObj = new JsonParser().parse(content).getAsJsonObject();

							if (jsonObj.has("event"))
								eventName = jsonObj.get("event").getAsString();

							if (jsonObj.has("eventId"))
								eventId = jsonObj.get("eventId").getAsString();
						} catch (Exception e) {// unparsable json -> posting failed -> delete image
							AppFileUtil.deleteFile(StoragePaths.socialDir + imgLst[i]);
							continue;
						}

						if (eventName.isEmpty())
							eventName = "Untitled";
						else
							eventName = MediaUtils.escapeUnderscore(eventName);
						String newPath = StoragePaths.dragImgDir + eventId + "_" + eventName + '/';

						// create folder if it doesn't exist
						File dir = new File(newPath);
						// mkdir creates only the last level, so this relies on dragImgDir already
						// existing.
						if (!dir.exists())
							dir.mkdir();

						// move files
						AppFileUtil.copyFile(StoragePaths.dataDir + imgLst[i] + ".dat", newPath, imgLst[i] + ".dat");
						AppFileUtil.copyFile(StoragePaths.socialDir + imgLst[i], newPath, imgLst[i]);

						// delete files
						AppFileUtil.deleteFile(StoragePaths.socialDir + imgLst[i]);
						AppFileUtil.deleteFile(StoragePaths.dataDir + imgLst[i] + ".dat");
					}

					// After the loop both folders are removed entirely, including anything the
					// loop did not move; this happens only when the listing was non-null.
					File sDir = new File(StoragePaths.socialDir);
					File dDir = new File(StoragePaths.dataDir);

					AppFileUtil.deleteRecursively(sDir);
					AppFileUtil.deleteRecursively(dDir);

					sDir.delete();
					dDir.delete();
				}

				Log.d(TAG, "#4 Update App Version");
				if (!appVersion.equals(PreferenceUtils.getString("appVer", "GenInfo")))
					PreferenceUtils.setString("appVer", appVersion, "GenInfo");

				// Chooses server list 0 or 1 from StoragePaths.useCnServer; step 12 loads a list
				// again.
				SocialApi.loadServerList(StoragePaths.useCnServer ? 0 : 1);

				Log.d(TAG, "#5 Initial GCM token");
				// An empty MAC becomes null, so the device string shows "null" rather than an
				// empty field.
				String macAddress = SocialApi.getMacAddress();
				if (macAddress != null && macAddress.isEmpty())
					macAddress = null;
				try {
					Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
					intent.setPackage("com.google.android.gsf");

					GCMRegistrar.checkDevice(getActivity());
					GCMRegistrar.checkManifest(getActivity());

					// With no stored id, register() is called and the id stays empty, becoming
					// null below. With a stored id, it is posted to the server on a separate
					// thread only when it differs from the id AppFileUtil holds. Any exception
					// leaves gcmRegistrationId at its previous value.
					gcmRegistrationId = GCMRegistrar.getRegistrationId(getActivity());
					if (gcmRegistrationId.isEmpty()) {
						GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
					} else {

						String oldGCM = AppFileUtil.getRegistrationId();

						if (oldGCM.isEmpty() || !oldGCM.equals(gcmRegistrationId)) {
							new Thread() {
								@Override
								public void run() {
									SocialApi.postPushInfoForToken(getActivity(), gcmRegistrationId);
								}
							}.start();
						}
					}
					if (gcmRegistrationId.isEmpty())
						gcmRegistrationId = null;
				} catch (UnsupportedOperationException uoe) {
				} catch (Exception e) {
				}

				Log.d(TAG, "#6 Update Device Information");
				String deviceType = MediaUtils.getDeviceType();

				deviceInfo = deviceType + "," + osVersion + "," + appVersion + "," + macAddress + "," + gcmRegistrationId;

				if (!deviceInfo.equals(PreferenceUtils.getString("device", "GenInfo")))
					PreferenceUtils.setString("device", deviceInfo, "GenInfo");

				// Log table
				Log.d(TAG, "#7 Initial Log Table");
				// if gcm token exist
				if (gcmRegistrationId != null) {
					// Three stat rows of types 0, 1 and 2 are logged only when a GCM id is
					// present.
					AppFileUtil.appendStatLog("0", deviceInfo, "", "", "", "");
					AppFileUtil.appendStatLog("1", deviceInfo, "", "", "", "");
					AppFileUtil.appendStatLog("2", deviceInfo, "", "", "", "");
				}

				// Gives this worker thread a Looper, which code creating a Handler on it requires;
				// a second prepare on the same thread would throw.
				Looper.prepare();
				// A missing config marks a first run. Defaults are copied, a wakeup alarm is set
				// and two sample images with matching .dat files go into _Untitled/. Paths are
				// built by concatenation, so StoragePaths directories must end with a separator.
				File file = new File(StoragePaths.externalFilesDir + "config");
				Log.d(TAG, "#8 Initial Config files");
				if (!file.exists()) {
					AppFileUtil.copyRawResourceText(context, R.raw.config_android, StoragePaths.externalFilesDir, "config");
					AppFileUtil.copyRawResourceText(context, R.raw.config_android, StoragePaths.externalFilesDir, "config_update");
					AppFileUtil.copyRawResourceText(context, R.raw.ref_data, StoragePaths.externalFilesDir, "ref_data.txt");
					AppFileUtil.copyRawResourceText(context, R.raw.wifi_list, StoragePaths.externalFilesDir, "wifi_list");

					// STARTUP alarm, fires two hours from now
					alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(STARTUP), 0);
					alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 7200000L, alarmIntent);

					// sample
					AppFileUtil.copyRawResource(context, R.raw.sample1, StoragePaths.dragImgDir + "_Untitled/", "2109a848bf5939c833c75e932728139f2a5fe34a");
					AppFileUtil.copyRawResource(context, R.raw.sample2, StoragePaths.dragImgDir + "_Untitled/", "18ffa7814ebc986c96555688011a27ded3f27adf");
					// Each .dat name is the image name plus .dat, the same pairing step 3 expects.
					AppFileUtil.copyRawResourceText(context, R.raw.sample1_dat, StoragePaths.dragImgDir + "_Untitled/", "2109a848bf5939c833c75e932728139f2a5fe34a.dat");
					AppFileUtil.copyRawResourceText(context, R.raw.sample2_dat, StoragePaths.dragImgDir + "_Untitled/", "18ffa7814ebc986c96555688011a27ded3f27adf.dat");
				}

				Log.d(TAG, "#9 Replace update Config files");
				File f1 = new File(StoragePaths.externalFilesDir + "config_update");
				// A non-empty config_update overwrites config on every launch, so step 10 always
				// reads the update content when it exists.
				if (f1.exists()) {
					String configContent = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "config_update");
					try {
						if (configContent.length() > 0) {
							AppFileUtil.writeTextFile(StoragePaths.externalFilesDir + "config", configContent);
						}
					} catch (Exception e) {
					}
				}

				// setup config file
				Log.d(TAG, "#10 Implement Config files");
				// Any missing key or parse error jumps to the catch, which sets canStart unless the
				// forced update dialog was posted, and skips the remaining keys (localImg, ssid).
				String configContent = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "config");
				// Lets the catch below keep canStart false once the forced-update dialog has been
				// posted.
				boolean forceUpdatePending = false;
				try {
					JsonObject jobj = new JsonParser().parse(configContent).getAsJsonObject();

					// Expects config shaped as forceUpdate:[{forceUpdate,
					// forceUpdateTargetVersion, forceUpdateMessage:{locale:text},
					// forceUpdateLink}], localImg:int and signage:{ssid}; only the first
					// forceUpdate element is read.
					JsonObject forceUpdateObject = jobj.getAsJsonArray("forceUpdate").get(0).getAsJsonObject();
					if (forceUpdateObject.get("forceUpdate").getAsInt() == 1) {
						String ver = forceUpdateObject.get("forceUpdateTargetVersion").getAsString();
						// Example: flag 1, target 2.0.0 and appVersion 1.9.0 post the dialog and
						// leave canStart false; appVersion 2.0.0 sets canStart.
						if (MediaUtils.isLessThan(appVersion, ver)) {
							JsonObject msgObj = forceUpdateObject.get("forceUpdateMessage").getAsJsonObject();
							// If the locale key is missing, get returns null and the call throws
							// before forceUpdatePending is set, so the catch sets canStart and
							// launch proceeds.
							forceUpdateMessage = msgObj.get(deviceKey).getAsString();
							forceUpdateLink = forceUpdateObject.get("forceUpdateLink").getAsString();
							forceUpdatePending = true;

							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
									alertDialog.setMessage(forceUpdateMessage);
									// OK opens the update link and finishes the activity;
									// cancelling also finishes it, so the app cannot be entered
									// from this dialog.
									alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forceUpdateLink));
											dialog.dismiss();
											startActivity(intent);
											getActivity().finish();
										}
									});

									alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											getActivity().finish();
										}
									});
									alertDialog.show();
								}
							});
						} else
							canStart = true;
					} else
						canStart = true;

					// Stored as a string and written only when it changed.
					int localImg = jobj.get("localImg").getAsInt();
					if (!(localImg + "").equals(PreferenceUtils.getString("localImg", "GenInfo"))) {
						PreferenceUtils.setString("localImg", localImg + "", "GenInfo");
					}

					String ssID = jobj.get("signage").getAsJsonObject().get("ssid").getAsString();
					if (!ssID.equals(PreferenceUtils.getString("ssid", "GenInfo"))) {
						PreferenceUtils.setString("ssid", ssID, "GenInfo");
					}

				} catch (Exception e) {
					canStart = !forceUpdatePending;
				}

				Log.d(TAG, "#11 Download Wifi List");
				SocialApi.downloadWifiList();

				// set domain
				Log.d(TAG, "#12 Set domain");
				// dChoice is fixed to "1", so server list 1 is loaded and a type-1 stat row with
				// the user id is logged.
				String dChoice = "1";
				if (dChoice != null && !dChoice.isEmpty()) {
					if (dChoice.equals("0")) {
						SocialApi.loadServerList(0);
						AppFileUtil.appendStatLog("1", PreferenceUtils.getString("device", "GenInfo"), PreferenceUtils.getUserId(), "", "", "");
					} else if (dChoice.equals("1")) {
						SocialApi.loadServerList(1);
						AppFileUtil.appendStatLog("1", PreferenceUtils.getString("device", "GenInfo"), PreferenceUtils.getUserId(), "", "", "");
					} else {
						SocialApi.sendDebugMessage(deviceInfo + ": " + Thread.currentThread().getStackTrace()[2] + " sharedPreferences domain not 0 and not 1!!! domain.isEmpty()=" + dChoice.isEmpty() + ",userId="
								+ PreferenceUtils.getUserId() + ",model=" + android.os.Build.BRAND + "," + android.os.Build.MODEL);
						PreferenceUtils.setDomain("1");
						AppFileUtil.appendStatLog("1", PreferenceUtils.getString("device", "GenInfo"), PreferenceUtils.getUserId(), "", "", "");
					}
				}
				// default. Should not go here.
				else {
					SocialApi.sendDebugMessage(appVersion + ": " + Thread.currentThread().getStackTrace()[2] + " sharedPreferences domain == null");

					// 1) use countrybase to set domain
					String cc = MediaUtils.getCountryCode();
					if (cc != null && cc.startsWith("048")) {
						SocialApi.loadServerList(0);
						AppFileUtil.appendStatLog("0", PreferenceUtils.getString("device", "GenInfo"), PreferenceUtils.getUserId(), "", "", "");
					} else {
						SocialApi.loadServerList(1);
						AppFileUtil.appendStatLog("1", PreferenceUtils.getString("device", "GenInfo"), PreferenceUtils.getUserId(), "", "", "");
					}

					// 2) auto logon
					SocialApi.autoLogon(cc);
				}

				Log.d(TAG, "#13 Check if can start -> " + canStart);
				// Launches only if config allowed it and the fragment is still attached to an
				// activity.
				if (canStart && getActivity() != null) {

					// All four checks must pass, and the first failing one picks the message.
					// Example: an adapter on API 19 with Bluetooth but no LE feature shows
					// err_msg4.
					boolean hasAdapter = BluetoothAdapter.getDefaultAdapter() != null;
					boolean apiLevelOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
					boolean hasBluetooth = getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth");
					// The LE feature is queried only on KitKat or later; below that it counts as
					// missing.
					boolean hasBluetoothLe = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") : false;

					if (!(hasAdapter && apiLevelOk && hasBluetooth && hasBluetoothLe)) {
						final String message = !hasAdapter ? getResources().getString(R.string.err_msg1) : //
								!apiLevelOk ? getResources().getString(R.string.err_msg2) : //
										!hasBluetooth ? getResources().getString(R.string.err_msg3) : //
												!hasBluetoothLe ? getResources().getString(R.string.err_msg4) : null;

						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
								alertDialog.setMessage(message);
								// The dialog is not cancelable, so its only exit is OK, which
								// finishes the activity.
								alertDialog.setCancelable(false);
								alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										getActivity().finish();
									}
								});
								alertDialog.show();
							}
						});
						// Skips the hand-off, leaving launchPending true.
						return;
					}

					Intent intent = new Intent(getActivity(), Main.class);
					UiHelper.applyLocale(deviceKey);

					boolean onStart = true;
					intent.putExtra("onStart", onStart);
					// Passes the tab number from the launching intent through to Main, or -1 if
					// none was given.
					intent.putExtra("tabNo", getActivity().getIntent().getIntExtra("tabNo", -1));

					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

					launchPending = false;

					getActivity().finish();
				}
			}
		}).start();

		return tv;
	}

	/**
	 * Does not call super, so nothing is written to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onDestroy() {
		// Clears the static reference so it does not outlive the fragment.
		instance = null;
		super.onDestroy();
	}

}
