package com.pelvinor.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.model.DragItem;
import com.pelvinor.model.UrlMetaData;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.DragBar;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.ZoomingGallery;
import com.pelvinor.view.ZoomingImage;
import com.pelvinor.view.adapter.ZoomingGalleryAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Full-screen gallery over the photos named by the "ids" argument. Each photo's metadata comes
 * from a .dat file beside it. The tab bar stays hidden while this fragment is shown.
 */
public class DragPhoto extends Fragment {

	private final String TAG = DragPhoto.class.getSimpleName();
	private String photoId;
	private String photoDir;
	private AlertDialog uploadRetry;
	private boolean trial;
	private DragBar dragBar;
	private ArrayList<DragItem> items;
	String[] photoIds;
	private TextView eventView;
	String[] domains;
	private TextView descView;
	private String[] descriptions;
	private String[] eventNames;
	private String[] eventIds;
	private ImageView uploadButton;
	private String domain;
	private String type;
	private String tel = "";
	private String sms = "";
	private String location;
	private String tags;
	private String shareType;
	private String shareTime;
	private String gpsLat;
	private String gpsLng;
	private String hash;
	private String eventId;
	private String mediaId = "";
	private String device;
	private String tempText = "";
	private String eventName = "";
	private String description = "";
	private String url;
	private String info = "";
	private String allowLocation;
	private Main mainActivity;
	String imageKey = "";

	public DragPhoto() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are read before super.onCreate. "position" is -1 when absent and is passed
		// straight to setSelection and the index lookups.
		Bundle bundle = getArguments();
		if (bundle != null) {
			photoId = bundle.getString("id");
			photoIds = bundle.getStringArray("ids");
			position = bundle.getInt("position", -1);
			trial = bundle.getBoolean("trial", false);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dragphoto, root, false);

		createDialog();

		TabBarVisibility.setTabBarVisible(false);
		// The host activity must sit inside a Main parent, or this cast fails.
		mainActivity = (Main) getActivity().getParent();
		mainActivity.getTabWidget().setVisibility(View.GONE);

		photoDir = StoragePaths.dragImgDir + photoId;

		bindViews(view);
		setupUploadClick();
		initGallery(view);

		return view;
	}

	private void initGallery(View view) {

		final ZoomingGallery gallery = (ZoomingGallery) view
				.findViewById(R.id.gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setSpacing(50);

		final ZoomingGalleryAdapter adapter = new ZoomingGalleryAdapter(
				getActivity());
		descView = (TextView) view.findViewById(R.id.desc);
		eventView = (TextView) view.findViewById(R.id.event);

		new Thread() {
			public void run() {
				// Runs off the UI thread. loadMetaData writes into shared fields, so each result
				// is copied out right after its call.
				items = new ArrayList<DragItem>();
				if (photoIds != null) {

					// These arrays are indexed like photoIds, so a gallery position picks the same
					// photo in each of them.
					domains = new String[photoIds.length];
					descriptions = null;
					eventNames = null;
					eventIds = null;

					if (photoIds != null) {
						descriptions = new String[photoIds.length];
						eventNames = new String[photoIds.length];
						eventIds = new String[photoIds.length];

						for (int i = 0; i < photoIds.length; i++) {
							// Empty ids are skipped. Their array slots stay null and no DragItem
							// is added, so items lines up with photoIds only when no id is empty.
							if (photoIds[i].length() > 0) {
								// The metadata file is named by the id plus ".dat", so the ".jpg"
								// suffix is dropped first.
								loadMetaData(photoIds[i].replace(".jpg", ""));

								if (eventName != null) {
									eventNames[i] = eventName;
								}
								if (description != null) {
									descriptions[i] = description;
								}
								if (eventId != null) {
									eventIds[i] = eventId;
								}
								if (domain != null && domain.length() > 0) {
									domains[i] = domain;
								}
								if (items != null) {
									items.add(new DragItem(photoIds[i], type,
											eventName, tel, sms, location,
											tags, allowLocation, url,
											description, info, shareType,
											shareTime, gpsLat, gpsLng, hash,
											device, mediaId));
								}
							}
						}
					}
					adapter.setImageUrls(photoIds);
					adapter.setZoomEnabled(true);

					// If the fragment was detached while loading, the gallery never gets its
					// adapter.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gallery.setAdapter(adapter);
								gallery.setSelection(position);
								sendPhotoInfo(position);
								showDescription(position);
							}
						});
					}
				}
			}
		}.start();

		eventView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Uses the fragment's position field, which onItemSelected keeps in step with the
				// gallery.
				if (eventNames[position] != null
						&& !eventNames[position].isEmpty()) {
					Bundle bundle = new Bundle();
					bundle.putString("eventId", eventIds[position]);
					bundle.putString("event", eventNames[position]);
					bundle.putString("group", "C");

					EventCollectionFragment fragment = new EventCollectionFragment();
					fragment.setArguments(bundle);

					UiHelper.notifyFragmentTab(fragment, "C");
				}
			}

		});

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, final View view,
					int position, long id) {

				// setSelection already set position, so firstSelection lets the first callback
				// through even though the index has not changed.
				if (DragPhoto.this.position != position || firstSelection) {
					sendPhotoInfo(position);
					showDescription(position);
					DragPhoto.this.position = position;

					new Thread() {

						int anchor;
						final View savedView = view;
						boolean finished = false;

						public void run() {
							// The position is snapshotted so the big image is applied only if the
							// user is still on this photo.
							anchor = DragPhoto.this.position;

							try {
								// The cache key is the second path segment up to its first
								// underscore. For example "a/123_4.jpg" gives "123".
								imageKey = AppFileUtil
										.getUrl(photoIds[anchor]
												.split("/")[1].split("_")[0]);
								// On a cache miss the URL is fetched for this photo's domain. Only
								// a non-empty result is cached.
								if (imageKey == null) {
									imageKey = SocialApi.fetchBigImageUrl(photoIds[anchor]
											.split("/")[1].split("_")[0], domains[anchor]);
									if (imageKey != null
											&& imageKey.length() > 0) {
										AppFileUtil
												.saveUrl(photoIds[anchor]
														.split("/")[1]
														.split("_")[0], imageKey);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (anchor == DragPhoto.this.position) {

								try {
									// Waits half a second so a quick swipe past this photo skips
									// the load.
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// Retries every second until the gallery is no longer touched
								while (!finished) {
									// The image is only set while the gallery is not being
									// touched. The loop re-checks every second until the UI task
									// runs or the activity is gone.
									if (!gallery.isTouching()) {
										if (getActivity() != null) {
											getActivity().runOnUiThread(
													new Runnable() {

														@Override
														public void run() {
															if (imageKey != null
																	&& imageKey
																			.length() > 0) {

																UiHelper.loadImage(
																		false,
																		imageKey,
																		(ZoomingImage) savedView,
																		"collection");

																if ((ZoomingImage) savedView != null)
																	((ZoomingImage) savedView)
																			.fitInBounds(
																					true,
																					true);

															}

															finished = true;
														}
													});
										} else {
											finished = true;
										}
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}.start();

					firstSelection = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		gallery.setCallbackDuringFling(false);

		gallery.setUnselectedAlpha(1.0f);
	}

	boolean firstSelection = true;

	int position = 0;
	private final int limit = 100;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		showDescription(position);
	}

	public void bindViews(View v) {
		uploadButton = (ImageView) v.findViewById(R.id.upload_photo);
		dragBar = (DragBar) v.findViewById(R.id.drag_bar);
	}

	public void createDialog() {
		uploadRetry = new AlertDialog.Builder(getActivity()).create();
		uploadRetry.setTitle(getResources().getString(R.string.upload));
	}

	public void setupUploadClick() {
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// In trial mode uploading is replaced by a toast.
				if (!trial) {

					// Prefers the in-memory record and falls back to preferences. The check is a
					// substring match of the item id.
					String uploadedInfo = AppState.uploadedInfo;
					if (uploadedInfo == null) {
						uploadedInfo = PreferenceUtils.getString("uploaded",
								"uploadedInfo");
					}
					if (uploadedInfo != null
							&& uploadedInfo.contains(items.get(position)
									.getId())) {
						// This one dialog is also used for the no-network message, so its message
						// and buttons are set again on every click.
						uploadRetry
								.setMessage(getResources().getString(
										R.string.upload_again));
						uploadRetry.setButton(AlertDialog.BUTTON_POSITIVE,
								getResources().getString(R.string.yes),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										uploadRetry
												.setTitle(getResources()
														.getString(
																R.string.upload));
										startUpload();
										dialog.dismiss();

									}
								});
						uploadRetry.setButton(AlertDialog.BUTTON_NEGATIVE,
								getResources().getString(R.string.no),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						uploadRetry.show();
					} else {
						startUpload();
					}

				} else {
					UiHelper.showNoServerToast(getActivity());
				}
			}
		});

	}

	private void showDescription(int position) {
		// The null checks cover onResume, which can run before the background load has filled
		// these arrays.
		if (descView != null && descriptions != null
				&& descriptions[position] != null) {
			descView.setText(Html.fromHtml(descriptions[position]).toString());
		}
		if (eventView != null && eventNames != null
				&& eventNames[position] != null) {
			eventView.setText(Html.fromHtml(eventNames[position]).toString());
		}
	}

	public void sendPhotoInfo(int position) {

		// Must only run after items is filled. Both callers run on the UI thread after the load.
		DragItem item = items.get(position);

		UrlMetaData urlMetaData = new UrlMetaData();
		urlMetaData.setDevType(Build.MANUFACTURER + " " + Build.PRODUCT);

		urlMetaData.setMac(SocialApi.getMacAddress());
		urlMetaData.setToken(AppFileUtil.getRegistrationId());
		urlMetaData.setUserid(PreferenceUtils.getUserId());

		String imgId;

		// A hash that already contains "_" is used as-is. Otherwise the media id is appended, so
		// "h1" and "m2" give "h1_m2".
		if (item.getHash().contains("_"))
			imgId = item.getHash();
		else
			imgId = item.getHash() + "_" + item.getMediaId();

		urlMetaData.setImgid(imgId);
		// This is the field from the most recent loadMetaData call, not a value stored on the
		// item.
		urlMetaData.setEventid(eventId);
		urlMetaData.setDevid(item.getDevice());

		dragBar.setTel(item.getTel());

		dragBar.setRelLinkWithMeta(item.getUrl(), urlMetaData);

		// Separate latitude and longitude are used only when setGps returns false.
		if (!dragBar.setGps(item.getGps()))
			dragBar.setLatLng(item.getGps_lat(), item.getGps_lng());

		// SMS is set only when setInfoWithMeta returns false.
		if (!dragBar.setInfoWithMeta(item.getInfo(), urlMetaData))
			dragBar.setSms(item.getSms());
	}

	private void startUpload() {
		// Only network type 2 starts an upload. Any other type shows the no-network message.
		if (SocialApi.getNetworkType() == 2) {
			Intent i = new Intent(getActivity(), Upload.class);
			i.putExtra("id", items.get(position).getId());
			// Request code 200 is matched in onActivityResult.
			startActivityForResult(i, 200);
			getActivity().overridePendingTransition(R.anim.fade_in,
					R.anim.fade_out);
		} else {
			uploadRetry
					.setMessage(getResources().getString(R.string.no_network));
			uploadRetry.show();
		}
	}

	private void loadMetaData(String photoId) {
		// Clears every per-photo field except domain and eventId. Those two keep their last value
		// when a file lacks them.
		type = "";
		eventName = "";
		tel = "";
		sms = "";
		location = "";
		tags = "";
		allowLocation = "";
		url = "";
		description = "";
		info = "";
		shareType = "";
		shareTime = "";
		gpsLat = "";
		gpsLng = "";
		hash = "";
		device = "";
		mediaId = "";

		String contents = AppFileUtil.readTextFile(StoragePaths.dragImgDir
				+ photoId + ".dat");

		try {
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = parser.parse(contents).getAsJsonObject();

			if (jsonObject.has("type") && !jsonObject.get("type").isJsonNull())
				type = jsonObject.get("type").getAsString();
			// tags, allowLoc and tel are read without checks. If one is missing, the exception is
			// swallowed and later fields keep the values set before the failure.
			tags = jsonObject.get("tags").getAsString();
			allowLocation = jsonObject.get("allowLoc").getAsString();
			tel = jsonObject.get("tel").getAsString();
			if (jsonObject.has("sms") && !jsonObject.get("sms").isJsonNull())
				sms = jsonObject.get("sms").getAsString();

			// A non-empty "loc" wins. Otherwise "gps" is split into lat and lng only when it has
			// exactly two comma-separated parts.
			if (jsonObject.has("loc") && !jsonObject.get("loc").isJsonNull()
					&& !jsonObject.get("loc").getAsString().isEmpty())
				location = jsonObject.get("loc").getAsString();
			else if (jsonObject.has("gps") && !jsonObject.get("gps").isJsonNull()) {
				String[] gpsCoords = jsonObject.get("gps").getAsString().split(",");
				if (gpsCoords != null && gpsCoords.length == 2) {
					gpsLat = gpsCoords[0];
					gpsLng = gpsCoords[1];
				}
			}

			if (jsonObject.has("event")
					&& !jsonObject.get("event").isJsonNull())
				eventName = jsonObject.get("event").getAsString();
			if (jsonObject.has("eventId")
					&& !jsonObject.get("eventId").isJsonNull())
				eventId = jsonObject.get("eventId").getAsString();
			if (jsonObject.has("desc")
					&& !jsonObject.get("desc").isJsonNull())
				description = jsonObject.get("desc").getAsString();
			if (jsonObject.has("info")
					&& !jsonObject.get("info").isJsonNull())
				info = jsonObject.get("info").getAsString();
			if (jsonObject.has("domain") && !jsonObject.get("domain").isJsonNull() && jsonObject.get("domain").getAsString().length() > 0)
				domain = jsonObject.get("domain").getAsString();
			if (jsonObject.has("sh") && !jsonObject.get("sh").isJsonNull()) {
				shareType = jsonObject.get("sh").getAsString();
				// shTm is read only for share type "03".
				if (shareType.equals("03") && jsonObject.has("shTm") && !jsonObject.get("shTm").isJsonNull())
					shareTime = jsonObject.get("shTm").getAsString();
			}
			if (jsonObject.has("hash") && !jsonObject.get("hash").isJsonNull())
				hash = jsonObject.get("hash").getAsString();
			if (jsonObject.has("device") && !jsonObject.get("device").isJsonNull())
				device = jsonObject.get("device").getAsString();
			if (jsonObject.has("mediaId") && !jsonObject.get("mediaId").isJsonNull())
				mediaId = jsonObject.get("mediaId").getAsString();

			// Key "0" is preferred and "2" is the fallback. If both are missing, url stays empty.
			JsonObject urlObject = jsonObject.get("url").getAsJsonObject();
			if (urlObject.has("0")) {
				url = urlObject.get("0").getAsString();
			} else {
				url = urlObject.get("2").getAsString();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 200:
			// Result 444 from Upload closes this screen as well.
			if (resultCode == 444 && getActivity() != null) {
				getActivity().onBackPressed();
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
