/*
 * Shows and edits the signed-in user's own profile: a header with avatar, counters and contact
 * fields sits above a list of the user's images laid out in rows of three. Values flow from
 * preferences into plain String fields (loadProfileFields), then from those fields into the views
 * (populateViews, updateLinkButtons, updateTags), and back from the views into the fields through
 * text watchers, so a save sends whatever the fields hold at that moment. On resume, when a user
 * session exists and the user is not editing, loadImages starts a background thread. That thread
 * shows cached images, fetches the profile and images from the server, and updates the views on
 * the UI thread unless the fragment is paused; it then syncs friend and follow caches and push
 * info. Saving runs SaveProfileTask and, when avatarPending is set, SaveAvatarTask after it; the
 * editing flag decides which controls are live and whether stored values are reloaded.
 */
package com.pelvinor.main.profile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.base.Application;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.CountryCode;
import com.pelvinor.main.Main;
import com.pelvinor.main.PhotoFragment;
import com.pelvinor.model.ImageItem;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.RoundedAvatar;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.ImageGridAdapter2;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Most views live in a separately inflated header that is added to the image list, so they scroll
 * together with the grid; findViews therefore looks them up in headerView rather than in the root
 * layout.
 */
public class MyProfileFragment extends Fragment {
	public RoundedAvatar avatarView;
	private TextView friendCountView;
	private TextView uploadedCountView;
	private TextView followersCountView;
	private TextView followingCountView;
	private EditText nameField;
	private EditText organizationField;
	private EditText emailField;
	private EditText websiteField;
	private TextView locationView;
	private TextView idView;
	private EditText mobileField;
	private ImageView arrowView;
	private ImageView arrowHideView;
	private RelativeLayout titleBar;
	private RelativeLayout userBox;
	private ListView gridList;
	private View headerView;
	private LinearLayout telEditLayout;
	private LinearLayout infoLayout;
	/**
	 * Edit-mode flag. It is read by onCreateView and onResume to decide whether stored values may
	 * overwrite the fields, and by click handlers to block navigation while editing.
	 */
	public boolean editing;
	/**
	 * When true, a successful SaveProfileTask goes on to run SaveAvatarTask. SaveAvatarTask clears
	 * the flag once the upload succeeds.
	 */
	public boolean avatarPending;
	private Button backButton;
	private Button settingButton;
	private Button friendListButton;
	private Button followersButton;
	private Button followingButton;
	private ImageButton editButton;
	private Button confirmButton;
	private Button mapEditButton;
	private ImageView coverView;
	/**
	 * Holds either the camera output file or the URI of a picked gallery image; onActivityResult
	 * passes it to cropImage and deletes the file it points to after the bitmap result arrives.
	 */
	private Uri photoUri;
	private Button urlDragButton;
	private Button telDragButton;
	private Button smsDragButton;
	private Button mapDragButton;
	private LinearLayout urlDragLayout;
	private LinearLayout telDragLayout;
	private LinearLayout smsDragLayout;
	private LinearLayout mapDragLayout;
	private LinearLayout interestBox;
	private Button countryCodeButton;
	/**
	 * Last avatar bitmap received in onActivityResult; it is shown at once and also written to
	 * disk for SaveAvatarTask to upload.
	 */
	private Bitmap newAvatar;
	
	/**
	 * Local cache of profile images, keyed per user through createProfileTable; loadImages reads
	 * it to show images before the network answers.
	 */
	private CacheDbHelper imageStore;
	private String userId = null;
	
	/**
	 * Data behind the grid adapter: each inner list is one row of up to three images. loadImages
	 * rebuilds it from the cache, then may replace it with fetchedRows.
	 */
	private ArrayList<LinkedList<ImageItem>> imageRows = null;
	/**
	 * Rows fetched from the server in loadImages; compared against imageRows to decide whether the
	 * grid must be rebuilt.
	 */
	private ArrayList<LinkedList<ImageItem>> fetchedRows = null;
	private ImageGridAdapter2 imageAdapter;
	private ProgressBar progressBar;
	
	/**
	 * Last-update markers read from preferences in loadImages and compared with profileData[11]
	 * and profileData[12] to decide whether to re-sync.
	 */
	private String friendListUpdated;
	private String fansListUpdated;
	
	private LinearLayout contentLayout;
	
	/**
	 * Passed to UiHelper.loadImage as the last argument when the avatar is drawn.
	 */
	private String emptyText = "";
	/**
	 * Group tag put into the arguments of every fragment this screen opens and passed to
	 * UiHelper.notifyFragmentTab.
	 */
	private String groupId = "D";
	private String profileImageUrl = "";
	private String username = "";
	private String organization = "";
	private String countryCode = "";
	private String mobileNumber = "";
	private String telText = "";
	private String website = "";
	private String location = "";
	private String email = "";
	private String tags;
	
	/**
	 * Server profile array from SocialApi.loadUserProfile. As used here, [0] is a status code, [1]
	 * an error message, [3]/[4]/[5]/[9] the uploaded, followers, following and friend counts,
	 * [6]/[13] avatar URLs, and [14]–[19] organization, phone, website and email parts. It stays
	 * null until the first fetch completes.
	 */
	private String[] profileData;
	/**
	 * Result of SocialApi.getNetworkType; network calls here run only when it equals 2, and it is
	 * shared between the background threads and the UI callbacks.
	 */
	private int networkStatus;
	/**
	 * Set true while loading and again once all images are present; appendImagesRunnable clears it
	 * after adding rows.
	 */
	private boolean loadingMore;
	/**
	 * Set in onPause and cleared in onResume; background threads check it before posting UI work,
	 * so views are not touched while the fragment is paused.
	 */
	private boolean paused = false;
	private static String defaultTitle = "Me";
	/**
	 * Page size passed to loadMyImages, large enough that one request returns every image.
	 */
	private final int pageLimit = 99999;
	
	// appends newly loaded rows to the grid
	private Runnable appendImagesRunnable = new Runnable() {
		// Runs on the UI thread, posted by loadMoreRunnable after a fetch attempt.
		public void run() {
			// A status other than 2 means loadMoreRunnable skipped the fetch, so only the warning
			// is shown and the adapter keeps its rows.
			if (networkStatus != 2) {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
			if (imageRows != null && imageRows.size() > 0) {
				// Starts at the adapter's current count so that only rows beyond those it already
				// holds are added, not duplicated.
				for (int i = imageAdapter.getCount(); i < imageRows.size(); i++) {
					imageAdapter.add(imageRows.get(i));
				}
			}
			imageAdapter.notifyDataSetChanged();
			loadingMore = false;
			
			// The stored upload count is used as a fallback for profileData[3]; Double.parseDouble
			// throws if either value is not numeric.
			String uploadedCount = PreferenceUtils.getProfileInfo("imgUploaded");
			// All images are loaded once the row count reaches ceil(images / 3). For example, 7
			// uploads need ceil(2.33) = 3 rows, so with 3 rows loadingMore is set back to true and
			// the no-more toast appears. A null imageRows has the same effect.
			if (imageRows == null
					|| profileData != null && profileData[3] != null
						&& imageRows.size() >= Math.ceil(Double.parseDouble(profileData[3]) / 3.0)
					|| uploadedCount.length() > 0
						&& imageRows.size() >= Math.ceil(Double.parseDouble(uploadedCount) / 3.0)) {
				loadingMore = true;
				Toast.makeText(getActivity(), getResources().getString(R.string.no_more), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	// loads further images in the background
	private Runnable loadMoreRunnable = new Runnable() {
		// Runs off the UI thread and appends to the existing imageRows, starting after the
		// AppState.myImagesAfter cursor.
		public void run() {
			loadingMore = true;
			// Prepares a Looper on this background thread before the SocialApi calls run on it.
			Looper.prepare();
			networkStatus = SocialApi.getNetworkType();
			if (networkStatus == 2) {
				imageRows = SocialApi.loadMyImages(imageRows, getActivity(), userId, AppState.myImagesAfter, pageLimit);
			}
			// When paused, the fetched rows stay in imageRows but are not pushed to the adapter
			// until a later refresh.
			if (!paused) {
				getActivity().runOnUiThread(appendImagesRunnable);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cache helper is built from the application context, so it does not hold on to the
		// activity.
		imageStore = new CacheDbHelper(this.getActivity().getApplicationContext());
		// The per-user profile table is created only when a session exists; loadImages creates it
		// again before reading.
		if (Main.hasUserSession()) {
		    imageStore.createProfileTable(PreferenceUtils.getUserId());
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// loadingMore starts true so no extra page is requested before the first load has
		// finished.
		View root = inflater.inflate(R.layout.me, container, false);
		loadingMore = true;
		UiHelper.clearImageCache();
                
                // Order matters: initHeader inflates headerView, which findViews searches;
                // bindListeners and refreshCounts need the found views; populateViews needs both
                // the views and the loaded values.
                initHeader(root);
		findViews(root);
		bindListeners();
		attachScrollListener();
		refreshCounts();
		// While editing, the String fields already hold the user's unsaved input (kept by the text
		// watchers), so stored values are not reloaded when the view is recreated.
		if (!editing) {
			loadProfileFields();
		}
		populateViews();
		// Runs after populateViews because it may prefix the website value, and the field should
		// show the value as stored.
		updateLinkButtons();

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Fills the ID and the four counters from preferences, giving quick values until loadImages
	 * brings fresh counts from the server.
	 */
	private void refreshCounts() {
		userId = PreferenceUtils.getUserId();
		
		String numId = PreferenceUtils.getNumId();
		if (numId != null) {
			idView.setText("CyPhy ID: " + numId);
		}			
		// Only the uploaded count falls back to "0" when missing; the other counters are set
		// directly from preferences.
		if (PreferenceUtils.getProfileInfo("imgUploaded") != null) {
			uploadedCountView.setText(PreferenceUtils.getProfileInfo("imgUploaded"));
		} else {
			uploadedCountView.setText("0");
		}

		followersCountView.setText(PreferenceUtils.getProfileInfo("followMeNum"));
		followingCountView.setText(PreferenceUtils.getProfileInfo("followOtherNum"));
		friendCountView.setText(PreferenceUtils.getProfileInfo("friendNum"));		
	}

	/**
	 * Loads the editable profile values from preferences into the fields that populateViews and
	 * the save tasks use.
	 */
	private void loadProfileFields() {
		profileImageUrl = PreferenceUtils.getProfileInfo("profileImgURL");
		username = PreferenceUtils.getProfileInfo("username");
		organization = PreferenceUtils.getProfileInfo("organization");
		
		// Country code and number are read only when a mobile number is stored; otherwise they
		// keep their previous values.
		if (PreferenceUtils.getProfileInfo("mobileNo") != null) {
                        countryCode = PreferenceUtils.getProfileInfo("countryCode");
                        mobileNumber = PreferenceUtils.getProfileInfo("mobileNo");
                }
		
		// telText joins both parts with a plus sign, e.g. country code "44" and number "7700900"
		// give "+447700900"; with no number it is empty.
		if (mobileNumber.length() > 0) {
			telText = "+" + countryCode + mobileNumber;
		} else {
			telText = "";
		}
		
		website = PreferenceUtils.getProfileInfo("website");
		// Location comes from the selected country code, falling back to UiHelper.getLocation when
		// that is empty; it is not read from profile preferences.
		location = UiHelper.getCountryCode();
		if (location.isEmpty()) {
			location = UiHelper.getLocation();
		}
		
		email = PreferenceUtils.getProfileInfo("email");
		tags = PreferenceUtils.getProfileInfo("tags");
	}
	
	/**
	 * Pushes the String fields into the views. Because setText fires the text watchers, the fields
	 * are rewritten with the same values.
	 */
	private void populateViews() {
		UiHelper.loadImage(true, profileImageUrl, avatarView, emptyText);
		nameField.setText(username);
		organizationField.setText(organization);
		
		// An empty country code shows the "+000" placeholder in a lighter gray; a set code shows
		// "+" and the code in the normal profile gray.
		if (countryCode.isEmpty()) {
			countryCodeButton.setText("+000");
    			countryCodeButton.setTextColor(getResources().getColor(R.color.grayb));
		} else {
			countryCodeButton.setText("+" + countryCode);
    			countryCodeButton.setTextColor(getResources().getColor(R.color.profile_gray));
		}
		mobileField.setText(mobileNumber);
		
		websiteField.setText(website);
		locationView.setText(location);
		emailField.setText(email);
		updateTags();
	}
	
	/**
	 * Opens the followers or following list for this user. The follow_no count is taken from the
	 * server profile when present, otherwise from preferences; if neither has it, the key is left
	 * out.
	 */
	private void openFollowList(String listType) {
		Bundle args = new Bundle();
		args.putString("group", groupId);
		args.putString("userIdTarget", userId);
		args.putString("type", listType);
		// Only the two type strings used by the buttons add a count; any other listType opens the
		// list without one.
		if (listType.equals("followers")) {
			// Integer.parseInt throws on a non-numeric count, so the count values must be plain
			// integers.
			if (profileData != null && profileData[4] != null) {
				args.putInt("follow_no", Integer.parseInt(profileData[4]));			
			} else if (PreferenceUtils.getProfileInfo("followMeNum") != null 
					&& PreferenceUtils.getProfileInfo("followMeNum").length() > 0) {
				args.putInt("follow_no", Integer.parseInt(PreferenceUtils.getProfileInfo("followMeNum")));
			}
		} else if (listType.equals("following")) {	
			if (profileData != null && profileData[5] != null) {
				args.putInt("follow_no", Integer.parseInt(profileData[5]));			
			} else if (PreferenceUtils.getProfileInfo("followOtherNum") != null 
					&& PreferenceUtils.getProfileInfo("followOtherNum").length() > 0) {
				args.putInt("follow_no", Integer.parseInt(PreferenceUtils.getProfileInfo("followOtherNum")));
			}		
		}
		FollowListFragment fragment = new FollowListFragment();
		fragment.setArguments(args);
		UiHelper.notifyFragmentTab(fragment, groupId);
	}
	
	/**
	 * Looks up the header and root views; it must run after initHeader, since headerView is null
	 * before then.
	 */
	private void findViews(View root) {
		infoLayout = (LinearLayout) headerView.findViewById(R.id.info);
		titleBar = (RelativeLayout) root.findViewById(R.id.title);
		userBox = (RelativeLayout) headerView.findViewById(R.id.user_box);
		settingButton = (Button) root.findViewById(R.id.setting);
		editButton = (ImageButton) headerView.findViewById(R.id.edit);
		confirmButton = (Button) root.findViewById(R.id.confirm);
		friendListButton = (Button) headerView.findViewById(R.id.friend_list);
		followersButton = (Button) headerView.findViewById(R.id.followers);
		followingButton = (Button) headerView.findViewById(R.id.following);
		backButton = (Button) root.findViewById(R.id.back);
		avatarView = (RoundedAvatar) headerView.findViewById(R.id.head_me);
		avatarView.setBorderWidth(1);
		nameField = (EditText) headerView.findViewById(R.id.name_me);
		uploadedCountView = (TextView) headerView.findViewById(R.id.num_uploaded);
		followersCountView = (TextView) headerView.findViewById(R.id.num_followers);
		followingCountView = (TextView) headerView.findViewById(R.id.num_following);
		friendCountView = (TextView) headerView.findViewById(R.id.num_friend);
		organizationField = (EditText) headerView.findViewById(R.id.organization);
		telEditLayout = (LinearLayout) headerView.findViewById(R.id.tel_edit);
		websiteField = (EditText) headerView.findViewById(R.id.url);
		locationView = (TextView) headerView.findViewById(R.id.map);
		emailField = (EditText) headerView.findViewById(R.id.sms);
		mobileField = (EditText) headerView.findViewById(R.id.mobile_modify);
		countryCodeButton = (Button) headerView.findViewById(R.id.countrycode);
		idView = (TextView) headerView.findViewById(R.id.numid);
		mapEditButton = (Button) headerView.findViewById(R.id.map_edit);
		arrowView = (ImageView) headerView.findViewById(R.id.arrow);
		arrowHideView = (ImageView) headerView.findViewById(R.id.arrow_hide);
		urlDragButton = (Button) headerView.findViewById(R.id.url_drag);
		urlDragLayout = (LinearLayout) headerView.findViewById(R.id.url_drag_btn);
		telDragButton = (Button) headerView.findViewById(R.id.tel_drag);
		telDragLayout = (LinearLayout) headerView.findViewById(R.id.tel_drag_btn);
		smsDragButton = (Button) headerView.findViewById(R.id.sms_drag);
		smsDragLayout = (LinearLayout) headerView.findViewById(R.id.sms_drag_btn);
		mapDragButton = (Button) headerView.findViewById(R.id.map_drag);
		mapDragLayout = (LinearLayout) headerView.findViewById(R.id.map_drag_btn);
		interestBox = (LinearLayout) headerView.findViewById(R.id.interest_box);
		coverView = (ImageView) headerView.findViewById(R.id.cover_photo);
		contentLayout = (LinearLayout) headerView.findViewById(R.id.content);	
		
	}
	
	/**
	 * Inflates the header and adds it to the list before any adapter is set; loadImages sets the
	 * adapter later, so this order holds.
	 */
	private void initHeader(View root) {
        progressBar= (ProgressBar) root.findViewById(R.id.progressBar_me);
        
        gridList = (ListView) root.findViewById(R.id.grid_me);
        
        // Inflated with a null parent because ListView.addHeaderView attaches it.
        headerView  = getActivity().getLayoutInflater().inflate(R.layout.me_header, null);
        gridList.addHeaderView(headerView);
    }
    
	/**
	 * Wires every control. The text watchers copy each edit into its String field, which is what
	 * saveProfile and the dialogs send.
	 */
	private void bindListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button switches the host activity's tab host to its first tab, when
				// both exist.
				Main main = Main.getInstance();
				if (main != null) {
					TabHost tabHost = main.getTabHost();
					if (tabHost != null) {
						tabHost.setCurrentTab(0);
					}
				}						
			}
		});

		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles edit mode. On leaving it, stored preferences are reloaded and redrawn,
				// which discards any unsaved edits.
				setEditMode(!editing);
				if (!editing) {
					loadProfileFields();
					populateViews();
					updateLinkButtons();
				}
			}
		});
		
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});
		
		settingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Settings can be opened in either mode; it is hidden in edit mode by setEditMode.
				Bundle args = new Bundle();
				args.putString("group", groupId);
			
				ProfileSettingsFragment fragment = new ProfileSettingsFragment();
				fragment.setArguments(args);
				UiHelper.notifyFragmentTab(fragment, groupId);
			}		
		});
		
		friendListButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation from the counters is blocked while editing, so unsaved changes are
				// not left behind.
				if (!editing) {
					Bundle args = new Bundle();
					args.putString("group", groupId);
					args.putString("userIdTarget", userId);
					// Same source order as openFollowList: profileData[9] from the server, then
					// the friendNum preference when it is non-empty.
					if (profileData != null && profileData[9] != null) {
						args.putInt("friend_no", Integer.parseInt(profileData[9]));			
					} else if (PreferenceUtils.getProfileInfo("friendNum") != null 
							&& PreferenceUtils.getProfileInfo("friendNum").length() > 0) {
						args.putInt("friend_no", Integer.parseInt(PreferenceUtils.getProfileInfo("friendNum")));
					}
					FriendListFragment fragment = new FriendListFragment();
					fragment.setArguments(args);
					UiHelper.notifyFragmentTab(fragment, groupId);
				}	
			}
		});
		
		followersButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!editing) {
					openFollowList("followers");
				}
			}
		});
		
		followingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!editing) {
					openFollowList("following");
				}
			}
		});
		
		avatarView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {							
				// In edit mode, tapping the avatar offers camera or gallery; outside edit mode it
				// opens the full photo view, but only when the server gave an avatar URL.
				if (editing) {
					String[] menuOptions = {getResources().getString(R.string.camera), 
								getResources().getString(R.string.gallery)};
					ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(getActivity(), 
							android.R.layout.select_dialog_item, menuOptions);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getResources().getString(R.string.select_img));
					builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
						@TargetApi(Build.VERSION_CODES.KITKAT)
						public void onClick(DialogInterface dialog, int which) {
							// take photo from camera
							if (which == 0) {
								Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);		                                    
						     	// The camera writes its full image to this file through
						     	// EXTRA_OUTPUT; request 1 later crops that same file.
						     	photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/CyPhySocial/", "tmp_avatar_.jpg"));
						     	takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						     	try {
									// If no app can take the photo, the exception is swallowed and
									// nothing happens.
									takePhotoIntent.putExtra("return-data", true);
									startActivityForResult(takePhotoIntent, 1);
								} catch (ActivityNotFoundException e) {
								
								}
							// choose from gallery
						 	} else {
						 		// For the brand checked on KitKat and later, a document picker is
						 		// used (request 4), whose URI is resolved to a file path in
						 		// onActivityResult; other devices use a GET_CONTENT chooser
						 		// (request 3).
						 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.BRAND.equals("google")) {
						 	    	Intent pickPhotoIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						 			pickPhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
						 			pickPhotoIntent.setType("image/*");
						 			startActivityForResult(pickPhotoIntent, 4);
						 		} else {
						 			Intent pickPhotoIntent = new Intent();
						 			pickPhotoIntent.setType("image/*");
						 			pickPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
						 			startActivityForResult(Intent.createChooser(pickPhotoIntent, getResources().getString(R.string.avatar_choose)),
						 	    		3);
						 		}	
						 	}
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
					
				} else if (profileData != null && profileData[6] != null
						&& profileData[6].length() > 0) {

					// Arguments for PhotoFragment: the thumbnail URL, plus the large URL from
					// profileData[13] when present, along with the current contact fields.
					Bundle args = new Bundle();
					args.putString("group", groupId);
					args.putShort("type", (short) 1);
					args.putString("userId", userId);
		 			args.putString("url", profileData[6]);
		 			
		 			if (profileData[13] != null) {
		 				args.putString("bigurl", profileData[13]);
		 			}
		 			
		 			args.putString("name", username);
		 			args.putString("desc", organization);
		 			args.putString("tel", telText);
		 			args.putString("relLink", website);
		 			args.putString("info", email);
		 			args.putString("location", location);
		 			
		 			PhotoFragment fragment = new PhotoFragment();
		 			fragment.setArguments(args);
		 			UiHelper.notifyFragmentTab(fragment, groupId);
				}
			}
		});
		
		nameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {							
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {							
			}

			@Override
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) {
				// Each watcher keeps its String field in sync on every keystroke, so no explicit
				// read from the views is needed before saving.
				username = s.toString();
			}							
		});
		
		organizationField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {							
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {							
			}

			@Override
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) {
				organization = s.toString();
			}							
		});
		
		// Opens the country picker. Its choice returns through UiHelper.defaultSubtitle and is
		// applied in onResume.
		countryCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				Bundle args = new Bundle();
				args.putString("group", groupId);
				
				CountryCode fragment = new CountryCode();
				fragment.setArguments(args);
				UiHelper.notifyFragmentTab(fragment, groupId);
			}
		});
		
		mobileField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {							
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {							
			}

			@Override
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) {
				mobileNumber = s.toString();
			}							
		});
		
		websiteField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {							
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {							
			}

			@Override
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) {
				website = s.toString();
			}							
		});
		
		// The location button opens the same country picker, so location is set from the chosen
		// country name in onResume rather than typed in.
		mapEditButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				Bundle args = new Bundle();
				args.putString("group", groupId);
				
				CountryCode fragment = new CountryCode();
				fragment.setArguments(args);
				UiHelper.notifyFragmentTab(fragment, groupId);
			}
		});
		
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {							
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {							
			}

			@Override
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) {
				email = s.toString();
			}							
		});
		
		// Tags changed in InterestFragment are re-read from preferences in onResume.
		interestBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("group", groupId);
				
				InterestFragment fragment = new InterestFragment();
				fragment.setArguments(args);
				UiHelper.notifyFragmentTab(fragment, groupId);
			}
		});

		arrowHideView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding or showing the content shifts the header and triggers onScroll.
				// ignoreScroll suppresses the title-bar logic until resetScrollFlag runs 10 ms
				// later.
				if (!arrowHidden) {
                                        // Any pending reset is removed first, so quick repeated
                                        // taps restart the 10 ms window instead of ending it
                                        // early.
                                        handler.removeCallbacks(resetScrollFlag);
                                        ignoreScroll = true;
                                        contentLayout.setVisibility(View.GONE);
                                        arrowHidden = true;
                                        handler.postDelayed(resetScrollFlag, 10);
				} else {
                                        handler.removeCallbacks(resetScrollFlag);
                                        ignoreScroll = true;
                                        contentLayout.setVisibility(View.VISIBLE);
                                        arrowHidden = false;
                                        handler.postDelayed(resetScrollFlag, 10);
				}
			}
		});
	}
	
	/**
	 * Applies edit or view state to every editable control. The name field is styled separately,
	 * black on white when editable and white on transparent otherwise, while the other fields go
	 * through setFieldEditable.
	 */
	private void setEditMode(boolean on) {			
		if (on) {
			editing = true;
			editButton.setImageResource(R.drawable.profile_cancel_xhdpi);
			nameField.setEnabled(true);
			nameField.setTextColor(Color.BLACK);
			nameField.setBackgroundColor(Color.WHITE);
			setFieldEditable(organizationField, true);
			telEditLayout.setBackgroundResource(R.drawable.profile_box_edit);
			countryCodeButton.setEnabled(true);
			mobileField.setEnabled(true);
			setFieldEditable(websiteField, true);
			setFieldEditable(locationView, true);
			setFieldEditable(emailField, true);
			mapEditButton.setVisibility(View.VISIBLE);
			arrowView.setVisibility(View.VISIBLE);
			// In edit mode, confirm takes the place of back and settings; the reverse holds in
			// view mode.
			backButton.setVisibility(View.GONE);
			confirmButton.setVisibility(View.VISIBLE);
			settingButton.setVisibility(View.GONE);


		} else {
			editing = false;
			editButton.setImageResource(R.drawable.profile_edit_xhdpi);
			nameField.setEnabled(false);				
			nameField.setTextColor(Color.WHITE);
			nameField.setBackgroundColor(Color.TRANSPARENT);
			setFieldEditable(organizationField, false);
			telEditLayout.setBackgroundResource(R.drawable.profile_box);
			countryCodeButton.setEnabled(false);
			mobileField.setEnabled(false);
			setFieldEditable(websiteField, false);
			setFieldEditable(locationView, false);
			setFieldEditable(emailField, false);
			mapEditButton.setVisibility(View.GONE);
			arrowView.setVisibility(View.GONE);
			confirmButton.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			settingButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Enables or disables a field and swaps its box background.
	 */
	private void setFieldEditable(View view, boolean isEditable) {
		view.setEnabled(isEditable);
		if (isEditable) {
			view.setBackgroundResource(R.drawable.profile_box_edit);
		} else {
			view.setBackgroundResource(R.drawable.profile_box);
		}
		// Setting a background resource replaces the view's padding with the drawable's padding,
		// so the horizontal padding is restored to 15 dp afterwards, keeping the vertical padding
		// as it was.
		view.setPadding(UiHelper.dpToPx(15), view.getPaddingTop(), UiHelper.dpToPx(15), view.getPaddingBottom());
	}
	
	/**
	 * Refreshes the grid and profile in stages on one background thread: cached images first, then
	 * the server profile and images applied on the UI thread, then friend and follow syncing and
	 * push info.
	 */
	private void loadImages() {
        userId = PreferenceUtils.getUserId();
        
        imageStore.createProfileTable(PreferenceUtils.getUserId());
        // Everything in run() executes off the UI thread; view changes are posted through
        // runOnUiThread.
        new Thread() {
            public void run() {
                // Reads cached images for the current user, which the rows below group for the
                // grid.
                ArrayList<ImageItem> cachedImages = (ArrayList<ImageItem>)imageStore.getAllProfileImages(PreferenceUtils.getUserId());
                imageRows = new ArrayList<LinkedList<ImageItem>>();
                LinkedList<ImageItem> rowItems = new LinkedList<ImageItem>();                
                
                // show them immediately
                for (int i = 0; i < cachedImages.size(); i++) {
                    // Groups images into rows of three. For example, 7 images give rows of 3, 3
                    // and 1: the last, partial row is added at the final index. With 6 images the
                    // last row fills to 3 and is added once, so no empty row appears; with 0 the
                    // list stays empty.
                    rowItems.add(cachedImages.get(i));
                    if (rowItems.size() == 3) {
                        imageRows.add(rowItems);
                        rowItems = new LinkedList<ImageItem>();
                    } else if (i == cachedImages.size() - 1) {
                        imageRows.add(rowItems);
                    }
                }

                Activity activity = getActivity();
                // A detached fragment has no activity, so the thread stops before touching any UI
                // or the network.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                    	// A new adapter over the cached rows is set at once; the server result may
                    	// replace it below.
                    	imageAdapter = new ImageGridAdapter2(MyProfileFragment.this, R.layout.cellitem, imageRows,
                                "me", "D");
                    	gridList.setAdapter(imageAdapter);
                    }
                });
                
                // load images and profile data
                fetchedRows = new ArrayList<LinkedList<ImageItem>>();
                
                // Prepares a Looper on this thread before the SocialApi calls.
                Looper.prepare();
                networkStatus = SocialApi.getNetworkType();
                
                // An empty "after" cursor requests the list from the start; both calls run only
                // when the network status is 2.
                if (networkStatus == 2) {
                    profileData = SocialApi.loadUserProfile(getActivity(), userId);
                	fetchedRows = SocialApi.loadMyImages(fetchedRows, getActivity(), userId, "", pageLimit);
                }

                // When paused, no views are updated, but the syncing below still runs.
                if (!paused) {
                	getActivity().runOnUiThread(new Runnable() {
                	    public void run() {
                	    	if (networkStatus == 2) {
                				if (profileData != null) {									
                				    // profileData[0] is the status: a value starting with "Error:"
                				    // goes to the error toast, "0" applies the profile, "401" ends
                				    // the session, and anything else shows profileData[1] in a
                				    // dialog.
                				    if (!profileData[0].startsWith("Error:")) {
                				        if (profileData[0].length() > 0) {
                				            // Success also requires profileData[2], the user name;
                				            // without it none of the fields below are updated.
                				            if (profileData[0].equals("0")
                				            	&& profileData[2] != null) {
                				                if (profileData[2].length() > 0) {
                				                	// A non-empty server name replaces the local one and
                				                	// may prompt for a new name once, through
                				                	// showUsernameDialog.
                				                	username = profileData[2];
                				                	showUsernameDialog();
                				                }
                				                
                				                // The three main counters are written only when all
                				                // three are present; the friend count is written on
                				                // its own.
                				                if (profileData[3] != null
                								&& profileData[4] != null
                								&& profileData[5] != null) {
                									uploadedCountView.setText(profileData[3]);
                									followersCountView.setText(profileData[4]);
                									followingCountView.setText(profileData[5]);
                									if (profileData[9] != null) {
                										friendCountView.setText(profileData[9]);
                									}
                                                    				}
                												
                				                if (profileData[6] != null) {
                				                	profileImageUrl = profileData[6];														
                				                }
                				                if (profileData[7] != null) {
					                			tags = profileData[7];
					                			updateTags();
                                                                }
                				                // Organization is rebuilt from two parts: both
                				                // non-empty give "X - Y", one alone gives just that
                				                // part, and neither gives "".
                				                organization = "";
                                            				// For example, profileData[14] = "X" and
                                            				// profileData[15] = "Y" yield "X - Y".
                                            				if (profileData[14] != null && profileData[14].length() > 0
                                            					&& profileData[15] != null && profileData[15].length() > 0) {
                                            					organization = profileData[14] + " - " + profileData[15];
                                            				} else if (profileData[14] != null && profileData[14].length() > 0) {
                                            					organization = profileData[14];
                                            				} else if (profileData[15] != null && profileData[15].length() > 0) {
                                            					organization = profileData[15];
                                            				}
                				                
                				                // Country code and number are taken only as a pair;
                				                // if either is missing, telText is cleared while the
                				                // old code and number stay.
                				                if (profileData[16] != null && profileData[17] != null) {
                				                	countryCode = profileData[16];
                				                	mobileNumber = profileData[17];
                				                	if (mobileNumber.length() > 0) {
                				                		telText = "+" + countryCode + mobileNumber;
                				                	} else {
                				                		telText = "";
                				                	}
                                                		}
                                                		else {
                                                			telText = "";
                                                		}
                                                		
                                                		if (profileData[18] != null) {
                				                	website = profileData[18];
                				                }
                				                if (profileData[19] != null) {
                				                	email = profileData[19];
                				                }	
                                                		
                                                		if (profileData[23] != null) {     
                                                			idView.setText("CyPhy ID: " + profileData[23]);
                                                		} 
                                                		
                                                		// Location is recomputed from the locally selected
                                                		// country, not taken from the server profile.
                                                		location = UiHelper.getCountryCode();
                                        				if (location.isEmpty()) {
                                        					location = UiHelper.getLocation();
                                        				}
                                                		
                				                // The refreshed fields are pushed to the views, then
                				                // the link icons are updated to match.
                				                populateViews();
                                                updateLinkButtons();
                				            }else if (profileData[0].equals("401")) {
                                                		// The session-expired handler needs the parent
                                                		// activity. Returning here also skips the image
                                                		// refresh and the progress-bar update below.
                                                		if (getActivity().getParent() != null) {
                                                			UiHelper.handleSessionExpired(getActivity().getParent());	                				            
                                                		}
                                                		return;
                                                	} else {
                				            	// Other status codes show the server message in
                				            	// profileData[1].
                				            	AlertDialog errorDialog = new AlertDialog.Builder(getActivity().getParent()).create();
                				            	UiHelper.showDialogWithText(getResources(), errorDialog, profileData[1]);
                				            }
                				            
                							// The grid is rebuilt when the row counts differ,
                							// either list is empty, or the last rows differ in
                							// size. For example, cached rows 3,3,1 against fetched
                							// rows 3,3,2 are rebuilt, while equal shapes keep the
                							// cached grid even if individual images changed.
                							if (imageRows != null) {
                								
                								if (fetchedRows != null) {
			                                     // refresh images
			                                        if (imageRows.size() != fetchedRows.size()
			                                                || imageRows.size() == 0
			                                                || fetchedRows.size() == 0
			                                                || imageRows.get(imageRows.size() - 1).size()
			                                                    != fetchedRows.get(fetchedRows.size() - 1).size()) {
			                                        	 
			                                        	// The image cache is cleared before swapping
			                                        	// adapters, so the new rows are drawn fresh.
			                                        	UiHelper.clearImageCache();
			                                        	imageRows = fetchedRows;
			                                            imageAdapter = new ImageGridAdapter2(MyProfileFragment.this, R.layout.cellitem, imageRows,
			                                                    "me", "D");
			                                            gridList.setAdapter(imageAdapter);                                        	
			                                        	
			                                            // The first image of the first row, blurred, becomes
			                                            // the cover photo.
			                                            if (imageRows.size() > 0) {
			                                            	UiHelper.loadImage(false, imageRows.get(0).get(0).getUrl(), coverView, "blur");
			                                            } 
			                                        }
                								}                                        
                								
                								// The cover is drawn from the first image whether or
                								// not the grid was replaced; a row here holds at
                								// least one image, as built above.
                								if (imageRows.size() > 0) {
                                        				UiHelper.loadImage(false, imageRows.get(0).get(0).getUrl(), coverView, "blur");
                                        			}
                							}
                								}
                				        } else {    
                    	    					// Reached when profileData[0] starts with "Error:";
                    	    					// the status text itself is passed to the toast.
                    	    					UiHelper.showErrorToast(getActivity().getParent(), "Get user profile", profileData[0]);                                    
                    					}
                                }
                			} else {
                			    Toast.makeText(getActivity(), 
                			            getResources().getString(R.string.no_network), 
                			            Toast.LENGTH_LONG).show();
                			}
                			// Hidden after success, error or missing network; only the 401 path
                			// returns before this line.
                			progressBar.setVisibility(View.GONE);
                	    }
                	});
                }
        	
                // sync friend list
                friendListUpdated = PreferenceUtils
                        .getString("fdListLastUpdate", "ProfileUpdatesInfo");
                
                // Friends are re-synced when no marker is stored, the marker is empty, or it
                // differs from profileData[11]; a non-empty new value is stored afterwards, so an
                // unchanged profile skips the sync.
                if (profileData != null && profileData[11] != null) {
                    if (friendListUpdated == null) {
                        
                        SocialApi.syncFriendList(getActivity());
                        if (profileData[11].length() > 0) {
                            PreferenceUtils.setString("fdListLastUpdate", 
                                    profileData[11], "ProfileUpdatesInfo");
                        }                        
                    } else if (friendListUpdated.isEmpty() 
                            || !friendListUpdated.equals(profileData[11])) {
                        
                        SocialApi.syncFriendList(getActivity());
                        if (profileData[11].length() > 0) {
                            PreferenceUtils.setString("fdListLastUpdate", 
                                    profileData[11], "ProfileUpdatesInfo");
                        }
                    }
                }
                
                // refresh fans list
                fansListUpdated = PreferenceUtils
                        .getString("fansListLastUpdate", "ProfileUpdatesInfo");

               
                // The same marker rule applies to both follow lists using profileData[12]. Without
                // a profile or a marker, both caches are rebuilt on every load.
                if (profileData != null 
                        && profileData[12] != null) {
                    if (fansListUpdated == null) {                      
                        SocialApi.cacheFollowUsers(getActivity(), "followers");
                        SocialApi.cacheFollowUsers(getActivity(), "following");
                        if (profileData[12] != null 
                                && profileData[12].length() > 0) {
                            PreferenceUtils.setString("fansListLastUpdate",
                                    profileData[12], "ProfileUpdatesInfo");
                        } 
                    } else if (fansListUpdated.isEmpty() 
                            || !fansListUpdated.equals(profileData[12])) {                        
                        SocialApi.cacheFollowUsers(getActivity(), "followers");    
                        SocialApi.cacheFollowUsers(getActivity(), "following");  
                        if (profileData[12] != null 
                                && profileData[12].length() > 0) {
                            PreferenceUtils.setString("fansListLastUpdate",
                                    profileData[12], "ProfileUpdatesInfo");
                        }
                    }
                } else {
                    SocialApi.cacheFollowUsers(getActivity(), "followers");    
                    SocialApi.cacheFollowUsers(getActivity(), "following");  
                }
                
                // post push info
                if (profileData != null 
                        && getActivity() != null) {
                	// Push info is posted when profileData[21] is present and not "2", when no
                	// registration id is recorded in profileData[20], or when the local
                	// registration id differs from the recorded one.
                	if (profileData[21] != null && !profileData[21].equals("2")) {
                    	SocialApi.postPushInfo(getActivity());
                    } else if (profileData[20] == null) {                    
                    	SocialApi.postPushInfo(getActivity());
                    } else if (AppFileUtil.getRegistrationId() != null
                            && !profileData[20].equals(AppFileUtil.getRegistrationId())) {
                        SocialApi.postPushInfo(getActivity());
                    }
                }
            }
        }.start();
    }
	
	/**
	 * Scroll-tracking state shared by the scroll listener, the arrow toggle and onResume.
	 */
	private boolean arrowHidden;
    /**
     * Reset to 90 by resetScrollState.
     */
    private int scrollThreshold = 90;
    private boolean scrolledDown;
    /**
     * Counts the onScroll calls skipped after a resume; the title-bar logic starts only once this
     * exceeds 3.
     */
    private int scrollCount = 0;
    /**
     * True during the 10 ms after the content is hidden or shown, so layout jumps are not read as
     * scrolling.
     */
    private boolean ignoreScroll;
	/**
	 * Created on the thread that builds the fragment, so the posted reset runs on the UI thread.
	 */
	private Handler handler = new Handler();;
	
	/**
	 * Posted with a 10 ms delay by the arrow toggle to end the ignore window.
	 */
	private Runnable resetScrollFlag = new Runnable() {
		public void run() {
			ignoreScroll = false;
		}
	};
	
	/**
	 * Called from onResume so the first scroll callbacks after returning are skipped again before
	 * the title bar reacts.
	 */
	private void resetScrollState() {
		scrollThreshold = 90;
	    scrolledDown = false;
	    scrollCount = 0;
	}
	
    /**
     * Hides the title bar and tab bar once the user box scrolls up under the title bar, and shows
     * them again when it moves back down.
     */
    private void attachScrollListener() {
    	gridList.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
            }
            
            // Screen y of the user box at the previous callback, used to tell scroll direction.
            private int lastScrollY = 0;
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, 
                    int visibleItemCount, int totalItemCount) {
                
                // Computed from the list position; the logic below works from the user box's
                // on-screen y instead.
                int currentPosition = firstVisibleItem + visibleItemCount;
                int[] location = new int[2];
                userBox.getLocationOnScreen(location);
                // The first four callbacks only increment the counter: the counts 0 through 3 each
                // increment, so handling begins on the fifth call.
                if (scrollCount > 3 && !ignoreScroll) {
                    
                	// A larger y than before means the header moved down the screen.
                	if (location[1] > lastScrollY) {
                        scrolledDown = true;
                    } else if (location[1] < lastScrollY) {
                        scrolledDown = false;
                    }
                    
                    // Uses half the title bar's height as the cut-off; e.g. with a 100 px bar, the
                    // bar hides once the user box's top reaches y 50 or less. The visibility
                    // checks make each animation run only on a change of state.
                    if (location[1] <= titleBar.getHeight() / 2) {
                        if (titleBar.getVisibility() == View.VISIBLE) {
                        	titleBar.startAnimation(UiHelper.slideOutTopAnim);
                        	settingButton.setEnabled(false);   
                        	editButton.setEnabled(false);
                        	titleBar.setVisibility(View.GONE);                        
                        	TabBarVisibility.setTabBarVisible(false);                        	
                        }
                    } else {
                        if (titleBar.getVisibility() == View.GONE) {
                        	titleBar.startAnimation(UiHelper.slideInTopAnim);
                        	settingButton.setEnabled(true);   
                        	editButton.setEnabled(true);
                        	titleBar.setVisibility(View.VISIBLE);                              
                        	TabBarVisibility.setTabBarVisible(true);
                        }                                 
                    }
                	
                } else {
                    // The counter stops growing once handling begins, because this branch is no
                    // longer reached.
                    scrollCount++;
                }
                
                // Updated on every call, skipped or not, so direction compares consecutive
                // callbacks.
                lastScrollY = location[1];
            }
        });  
    }
    
    /**
     * Restores bars and edit state, applies any country picked in the picker, reloads images and
     * tags, then clears the scroll state.
     */
    @Override
	public void onResume() {
		super.onResume();
		// Applies the saved locale before text is refreshed.
		UiHelper.applyLocale(UiHelper.getLocaleCode());
                
                ((Main)getActivity().getParent()).getTabWidget().setVisibility(View.VISIBLE);
                
                // The title bar is shown on every resume, even if scrolling had hidden it before.
                titleBar.startAnimation(UiHelper.slideInTopAnim);
                titleBar.setVisibility(View.VISIBLE);                              
                TabBarVisibility.setTabBarVisible(true);
                // Reapplies the current mode to the views, which are rebuilt after onCreateView.
                setEditMode(editing);
		
		// show selected country
		if (UiHelper.defaultSubtitle.length() > 0 && UiHelper.debugEnabled) {
			// A country returned from the picker is taken as the country code, and location
			// becomes that country's name.
			countryCode = UiHelper.defaultSubtitle;
			countryCodeButton.setText("+" + UiHelper.defaultSubtitle);
			countryCodeButton.setTextColor(getResources().getColor(R.color.profile_gray));
			
			// Cleared so the same selection is not applied again on a later resume.
			UiHelper.debugEnabled = false;

			location = UiHelper.getCountryName(UiHelper.defaultSubtitle);
			locationView.setText(location);
		}
        
        // reset search keyword
        AppState.searchKeyword = "";
		
        // Outside edit mode the whole profile and grid are reloaded; while editing, only the
        // existing adapter is reattached, so unsaved edits are kept.
        if (Main.hasUserSession()) {
	        if (!editing) {
	        	loadImages();
	        } else {
	        	gridList.setAdapter(imageAdapter);
	        }
        }
        	
        // Picks up tags that may have changed in InterestFragment.
        tags = PreferenceUtils.getProfileInfo("tags");
        updateTags();
		// Cleared only after loadImages has started its thread.
		paused = false;
		
		// animate in title bar if it was scrolled away
		if (scrolledDown) {
			// scrolledDown is reset just below, so this runs only on the first resume after such a
			// scroll.
			titleBar.startAnimation(UiHelper.slideInTopAnim);
			settingButton.setEnabled(true);   
	        	editButton.setEnabled(true);  
			TabBarVisibility.setTabBarVisible(true);
		}
		
		// scrolledDown is cleared here, and again on the next line.
		resetScrollState();
		scrolledDown = false;
	}
    
    @Override
	public void onPause() {
		super.onPause();
		// Background threads check this before posting UI updates.
		paused = true;
	}
    
    /**
     * Switches each contact icon between a filled and an empty look depending on whether its value
     * is set.
     */
    private void updateLinkButtons() {
    	if (website != null && website.length() > 0) {
    		if (!website.startsWith("http://") && !website.startsWith("https://")) {
    			website = "http://" + website;
    		}
    		
    		urlDragButton.setBackgroundResource(R.drawable.content_link4);
    		urlDragLayout.setBackgroundResource(R.drawable.content_link);
    	} else {
    		urlDragButton.setBackgroundResource(R.drawable.content_link3);
    		urlDragLayout.setBackgroundResource(R.drawable.content_bg1);
    	}
    	
    	// A phone entry counts as set from the mobile number alone; the country code is not
    	// checked.
    	if (mobileNumber != null && mobileNumber.length() > 0) {
    		telDragButton.setBackgroundResource(R.drawable.content_phone4);
    		telDragLayout.setBackgroundResource(R.drawable.content_phone);
    	} else {
    		telDragButton.setBackgroundResource(R.drawable.content_phone3);
    		telDragLayout.setBackgroundResource(R.drawable.content_bg1);
    	}
    	
    	if (email != null && email.length() > 0) {
    		smsDragButton.setBackgroundResource(R.drawable.content_info4);
    		smsDragLayout.setBackgroundResource(R.drawable.content_info);
    	} else {
    		smsDragButton.setBackgroundResource(R.drawable.content_info3);
    		smsDragLayout.setBackgroundResource(R.drawable.content_bg1);
    	}
    	
    	if (location != null && location.length() > 0) {
    		mapDragButton.setBackgroundResource(R.drawable.content_gps4);
    		mapDragLayout.setBackgroundResource(R.drawable.content_gps);
    	} else {
    		mapDragButton.setBackgroundResource(R.drawable.content_gps3);
    		mapDragLayout.setBackgroundResource(R.drawable.content_bg1);
    	}
    }
    
    /**
     * Shows one icon per comma-separated tag code in the interest box and hides the remaining icon
     * slots; null tags leave the box unchanged.
     */
    private void updateTags() {
    	// Nothing changes when tags is null, so the old icons remain.
    	if (tags != null) {
               String[] tagCodes = tags.split(",");
        
                // The tag icon table is read from a JSON file in external storage, under its
                // "tags" array.
                String refJson = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "ref_data.txt");
                com.google.gson.JsonArray tagInfo = null;
                // Any read or parse failure is ignored and tagInfo stays null, which is then
                // passed to getIconByCode as it is.
                try {
                    tagInfo = new JsonParser().parse(refJson).getAsJsonObject().get("tags").getAsJsonArray();
                } catch (Exception ex) {
                
                }   
        
        
                // Child index i is matched to tag code i, counting every child, so non-image
                // children still take up a tag position. For example, "a,b" makes children 0 and 1
                // visible and hides the other image slots.
                for (int i = 0; i < interestBox.getChildCount(); i++) {
                    if (interestBox.getChildAt(i) instanceof ImageView) {
                        	
                        ImageView tagView = (ImageView)interestBox.getChildAt(i);
                            
                        // Extra slots are set INVISIBLE rather than GONE, so the row keeps its
                        // layout width.
                        if (i < tagCodes.length) {
                            tagView.setVisibility(View.VISIBLE);    
                            UiHelper.loadImage(false, AppFileUtil.getIconByCode(tagInfo, tagCodes[i]), tagView, tagCodes[i]);
                        } else {
                            tagView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }    	
	}
    
	/**
	 * Hides the soft keyboard from each editable field before opening the country picker.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(organizationField.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mobileField.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(websiteField.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
	}
	
	/**
	 * Handles results of the avatar flows: request 1 is the camera, 3 the gallery chooser and 4
	 * the document picker, each handed to cropImage; request 2 delivers the final bitmap.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        	super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// The camera wrote to photoUri, so that file is sent to cropping.
			case 1 : {
				if (resultCode == Activity.RESULT_OK) {
					UiHelper.cropImage(getActivity(), photoUri, 1);
				}
				break;
			}
			// The bitmap arrives in the "data" extra; without extras nothing is shown or saved,
			// but the temporary file is still removed.
			case 2 : {
				if (resultCode == Activity.RESULT_OK) {
				    Bundle extras = data.getExtras();
				    if (extras != null) {
					    // Saved under "change_profile", the name SaveAvatarTask uploads and later
					    // deletes.
					    newAvatar = extras.getParcelable("data");
					    avatarView.setImageBitmap(newAvatar);
					    AppFileUtil.saveBitmapAsJpeg(newAvatar, "change_profile");
				    }
				    
	            	// delete temp image
					if (photoUri != null) {
						// Removes the file at photoUri. For a gallery content URI, getPath yields
						// a path that is looked up as a file and deleted only if such a file
						// exists.
						File tmpFile = new File(photoUri.getPath());
						if (tmpFile.exists()) {
							tmpFile.delete();
						}
					}
				} 
				break;
			}
			// The picked image's URI replaces photoUri before cropping.
			case 3 : {
				if (resultCode == Activity.RESULT_OK) {
					photoUri = data.getData();
					UiHelper.cropImage(getActivity(), photoUri, 3);
				}
				break;
			}
			// A document id has the form type:id, e.g. "image:42", and the part after the colon is
			// looked up in the media store to find the file path.
			case 4 : {
				if (resultCode == Activity.RESULT_OK) {
					String docId = DocumentsContract.getDocumentId(data.getData());
					String[] split = docId.split(":");
					String id = split[1];
					String[] columns = {MediaStore.Images.Media.DATA};
						
					Context context = Application.getAppContext();
					Cursor cursor = context.getContentResolver().
							query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, 
									MediaStore.Images.Media._ID + "=?", 
									new String[] {id}, null);
					
					// Reads the file path column of the matching media row.
					int columnIndex = cursor.getColumnIndex(columns[0]);
				
					String picturePath = "";
					// With no matching row, the path stays empty and an empty file URI goes to
					// cropping.
					if (cursor.moveToFirst()) {
						picturePath = cursor.getString(columnIndex);
					}
					cursor.close();
					
					// The path is turned into a file URI so cropping receives a file rather than a
					// document URI.
					Uri fileUri = Uri.fromFile(new File(picturePath));
					UiHelper.cropImage(getActivity(), fileUri, 3);
				}
				break;
			}										
		}
	}
	
	/**
	 * A name must be longer than one character; for example, "a" is rejected with a toast, while
	 * "ab" starts SaveProfileTask.
	 */
	private void saveProfile() {
		if (username.length() > 1) {
			new SaveProfileTask().execute();
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.invalid_username), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Writes the saved values back to preferences, so loadProfileFields shows them after a cancel
	 * or a reload; location and tags are not written here.
	 */
	private void saveLocalFields() {
		PreferenceUtils.saveProfileInfo("username", username);
		PreferenceUtils.saveProfileInfo("mobileNo", mobileNumber);
		PreferenceUtils.saveProfileInfo("countryCode", countryCode);
		PreferenceUtils.saveProfileInfo("organization", organization);
		PreferenceUtils.saveProfileInfo("website", website);
		PreferenceUtils.saveProfileInfo("email", email);		
	}
	
	/**
	 * Uploads the saved "change_profile" image. It relies on the networkStatus already held and
	 * does not check it again.
	 */
	class SaveAvatarTask extends AsyncTask<Integer, Void, String> {		
		@Override
		protected String doInBackground(Integer... args) {
			String result = "";
			
			// Without the network status 2 the result stays empty, which onPostExecute reports as
			// a server error.
			if (networkStatus == 2) {

				result = SocialApi.uploadAvatar(getActivity(), "change_profile");
			}				
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String responseCode) {
			// The response is "code;..." and only the part before the first semicolon is checked:
			// "0" is success, "401" ends the session, and anything else shows an unknown error.
			if (responseCode.length() > 0) {
				String[] modifyCode = responseCode.split(";");
				if (modifyCode[0].equals("0")) {												
					setEditMode(false);
					
					Toast.makeText(getActivity(), getResources().getString(R.string.saved_profile), Toast.LENGTH_SHORT).show();
					
					// delete local file
					AppFileUtil.deleteFile(StoragePaths.netImgDir + "change_profile");

					// Cleared only on success, so a failed upload is retried on the next
					// successful profile save.
					avatarPending = false;
					
				}else if (modifyCode[0].equals("401")) {
                               	// The session-expired handler is given the parent activity.
                               	UiHelper.handleSessionExpired(getActivity().getParent());
                        } else {   
					Toast.makeText(getActivity(), getResources().getString(R.string.unknown_err), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Sends all editable fields to the server and reports the result. An empty string is sent in
	 * the fifth position, and the current tags are included.
	 */
	class SaveProfileTask extends AsyncTask<Integer, Void, String> {		
		@Override
		protected String doInBackground(Integer... args) {
			String result = "";
			// Rechecks the network here, because the status may be stale since the last load.
			networkStatus = SocialApi.getNetworkType();
			if (networkStatus == 2) {
				result = SocialApi.modifyProfile(
						username, mobileNumber, countryCode, organization, "", website, email, tags);
			} else {
				// "2" marks that no request was made, and onPostExecute checks it before any
				// server code is parsed.
				result = "2";
			}				
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String responseCode) {
			// Any other empty response means the request produced nothing and is reported as a
			// server error.
			if (responseCode.equals("2")) {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			} else if (responseCode.length() > 0) {
				String[] modifyCode = responseCode.split(";");
				if (modifyCode[0].equals("0")) {	
					nameField.setText(username);

                    // telText is rebuilt from the saved number, as in loadProfileFields.
                    if (mobileNumber.length() > 0) {
                    	telText = "+" + countryCode + mobileNumber;
                    } else {
                    	telText = "";
                	}
					
					// Preferences are updated only after the server accepts the change.
					saveLocalFields();							
					updateLinkButtons();
					
					// With a pending avatar, SaveAvatarTask leaves edit mode and shows the saved
					// toast itself; otherwise this task does both.
					if (avatarPending) {
						new SaveAvatarTask().execute();
					} else {
						setEditMode(false);
						Toast.makeText(getActivity(), getResources().getString(R.string.saved_profile), Toast.LENGTH_SHORT).show();
					}									
				} else if (modifyCode[0].equals("1001")) {
					Toast.makeText(getActivity(), getResources().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
				} else if (modifyCode[0].equals("1002")) {
					Toast.makeText(getActivity(), getResources().getString(R.string.userExisting), Toast.LENGTH_SHORT).show();
				}else if (modifyCode[0].equals("401")) {
	                	UiHelper.handleSessionExpired(getActivity().getParent());
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.unknown_err), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Offers a one-time rename when the server name still matches the generated pattern "user_"
	 * followed by 12 digits, e.g. "user_123456789012", and the isEditUsername flag is set.
	 */
	private void showUsernameDialog() {
        if (PreferenceUtils.getBoolean("isEditUsername", "ProfileInfo")) {
        	// Names not matching the pattern skip the dialog and leave the flag as it is.
        	if (username.matches("user_\\d{12}")) {
        	    
        		// Reuses the add-friend dialog layout, with its message field used as the name
        		// input.
        		final Dialog editNameDialog = new Dialog(getActivity());
			    editNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    editNameDialog.setContentView(R.layout.dialog_add_friend);
			    
			    TextView title = (TextView) editNameDialog.findViewById(R.id.title);
			    title.setText(R.string.enter_username);
			    final EditText newNameField = (EditText) editNameDialog.findViewById(R.id.msg_fd_request);
			    
			    Button cancelButton;
			    cancelButton = (Button) editNameDialog.findViewById(R.id.cancel_fd_request);
			    cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editNameDialog.dismiss();
                    }
                });
			    
                Button okButton;
                okButton = (Button) editNameDialog.findViewById(R.id.ok_fd_request);
                okButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// The typed name replaces username before the request, and is sent
                    	// together with the current values of the other fields.
                    	username = newNameField.getText().toString();
                    	
                    	// The network call runs on its own thread, and results are posted back to
                    	// the UI thread.
                    	new Thread() {
                            public void run() {
                            	networkStatus = SocialApi.getNetworkType();
                            	if (networkStatus == 2) {
                            		final String response = SocialApi.modifyProfile(
                            				username, mobileNumber, countryCode, 
                            				organization,  "", website, email, tags);                            		
                            		getActivity().runOnUiThread(new Runnable() {
                            			public void run() {                            				
                            				if (response.length() > 0) {
                            					String[] modifyCode = response.split(";");
        										if (modifyCode[0].equals("0")) {                                 
        										    nameField.setText(username);
        										    saveLocalFields();
                                                    
        										    Toast.makeText(getActivity(), getResources().getString(R.string.saved_profile), Toast.LENGTH_SHORT).show();
        										    editNameDialog.dismiss();
        										    
        										} else if (modifyCode[0].equals("401")) {
        											UiHelper.handleSessionExpired(getActivity().getParent());
        										} else {
        											Toast.makeText(getActivity(), getResources().getString(R.string.unknown_err), Toast.LENGTH_SHORT).show();
        										}                            					
                            				}
                            			}
                            		});
                            	} else {
                            		// toasts must be shown on the UI thread
                            		getActivity().runOnUiThread(new Runnable() {
                            			public void run() {
                    		    			Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                            			}
                            		});
                    		    } 
                            }
                    	}.start();
                        
                    	// The keyboard is hidden right away; the dialog itself closes only when
                    	// the server returns success.
                    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
          			      Context.INPUT_METHOD_SERVICE);
          			imm.hideSoftInputFromWindow(newNameField.getWindowToken(), 0);
                    	
                    }
                });

                // The flag is cleared right after showing, so the prompt appears once whether the
                // user saves, cancels or fails.
                editNameDialog.show();
        		
			    PreferenceUtils.setBoolean("isEditUsername", false, "ProfileInfo");
        	}
        }
	}
	
    
}
