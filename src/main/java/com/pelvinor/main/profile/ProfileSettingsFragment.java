/*
 * Builds the profile settings screen, binding each row of the inflated layout to a setting kept in
 * PreferenceUtils or StoragePaths. onCreateView reads the group argument before the setup methods
 * run, because the language row passes it on when it opens LanguageFragment. The server radio
 * group and the map rows share fields. The server-switch AlertDialog is held in dialog so onPause
 * can close it and reset the radios, while mapType and mapPickerShowing carry state between the
 * lock checkbox, the maps row and showMapPicker. The demo, server and map steps set a widget's
 * starting state before attaching its listener, so opening the screen writes no preference.
 */
package com.pelvinor.main.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.model.LanguageItem;
import com.pelvinor.model.MapOption;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.adapter.MapOptionAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileSettingsFragment extends Fragment {

	private Button backButton;
	private CheckBox lockMapCheck;
	private RadioButton comRadioButton;
	private RadioButton cnRadioButton;
	private RelativeLayout mapsButton;
	private Button retrieveButton;
	private TextView mapsText;
	private TextView tcRegisterText;
	private TextView versionText;
	/**
	 * Tab group name from the fragment arguments, handed to UiHelper.notifyFragmentTab when the
	 * language row opens LanguageFragment.
	 */
	private String group;
	private String legalUrl = "http://www.appmaker.example/m/legal/";
	/**
	 * True while the map picker dialog is up. It is cleared only when an option is picked or the
	 * dialog is cancelled, and showMapPicker checks it on entry so a second picker cannot open on
	 * top of the first.
	 */
	boolean mapPickerShowing = false;
	/**
	 * Last stored showingMap value. It is read again before each picker opens so the current
	 * choice is preselected.
	 */
	String mapType;
	/**
	 * Server-switch confirmation last shown by the domain radio group; onPause uses it to tell
	 * whether a switch prompt may be open.
	 */
	AlertDialog dialog = null;

	/**
	 * Closes an open server-switch prompt when the screen pauses and puts the radios back to the
	 * server in use. Rechecking a radio fires the group listener, but its early return on a
	 * matching region keeps it from opening a new prompt.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			if (StoragePaths.useCnServer) {
				cnRadioButton.setChecked(true);
			} else {
				comRadioButton.setChecked(true);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		View view = inflater.inflate(R.layout.profile_settings, container,
				false);
		bindViews(view);
		this.group = getArguments().getString("group");
		setupBackButton(view);
		setupLanguage(view);
		setupMaps(view);
		setupDemo(view);
		setupRetrieve(view);
		setupVersion(view);
		setupTcLink(view);
		return view;
	}

	private void bindViews(View view) {
		backButton = (Button) view.findViewById(R.id.back);
	}

	/**
	 * Returns to the tab at index 4 of Main's TabHost. It does nothing if Main has no instance or
	 * no tab host yet.
	 */
	private void setupBackButton(View view) {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main appView = Main.getInstance();
				if (appView != null) {
					TabHost tabHost = appView.getTabHost();
					if (tabHost != null) {
						tabHost.setCurrentTab(4);
					}
				}
			}
		});
	}

	/**
	 * If the package lookup throws, versionName stays empty and the label reads just "v".
	 */
	private void setupVersion(View view) {
		versionText = (TextView) view.findViewById(R.id.ver_details);
		String versionName = "";
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionName;
		} catch (Exception ex) {
		}
		versionText.setText("v" + versionName);
	}

	/**
	 * The row opens LanguageFragment in this fragment's tab group. The label shows the name found
	 * by languageName, or stays blank when none matches.
	 */
	private void setupLanguage(View view) {
		RelativeLayout langButton = (RelativeLayout) view
				.findViewById(R.id.lang_button);
		langButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiHelper.notifyFragmentTab(new LanguageFragment(), group);
			}
		});
		TextView langText = (TextView) view.findViewById(R.id.lang);
		String langName = languageName();
		langText.setText(langName);
	}

	/**
	 * Finds the display name of the current locale in the languages array of the JSON config file
	 * in the external files directory. Entries are scanned in order and the first whose code
	 * equals UiHelper.getLocaleCode() wins: with [{"code":"en","name":"English"}] and locale "en"
	 * it returns "English". A config that fails to parse, a null locale or no match all give "".
	 */
	private String languageName() {
		String configContent = AppFileUtil
				.readTextFile(StoragePaths.externalFilesDir + "config");
		JSONArray jsonArray;
		try {
			jsonArray = new JSONObject(configContent).getJSONArray("languages");
			int length = jsonArray.length();
			String localeCode = UiHelper.getLocaleCode();

			for (int i = 0; i < length; i++) {
				JSONObject langObj = jsonArray.getJSONObject(i);
				LanguageItem language = new LanguageItem();
				if (langObj.has("code"))
					language.setCode(langObj.getString("code"));
				if (langObj.has("name"))
					language.setName(langObj.getString("name"));
				if (localeCode != null && localeCode.equals(language.getCode()))
					return language.getName();
			}
		} catch (Exception ex) {
		}

		return "";
	}

	/**
	 * The checkbox is checked when the drag demo should show, so a missing, empty or "0"
	 * dontShowDragDemo value counts as show. Its listener writes "0" when checked and "1" when
	 * not. Clicking the row only toggles the box, so every change is saved through that one
	 * listener.
	 */
	private void setupDemo(View view) {
		RelativeLayout demoButton = (RelativeLayout) view
				.findViewById(R.id.show_demo_button);
		final CheckBox showDemo = (CheckBox) view.findViewById(R.id.show_demo);
		String pref = PreferenceUtils.getString("dontShowDragDemo",
				"GenInfo");
		if (pref == null || pref.isEmpty() || pref.equals("0"))
			showDemo.setChecked(true);
		else
			showDemo.setChecked(false);
		demoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDemo.setChecked(!showDemo.isChecked());
			}
		});
		showDemo
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton,
							boolean isChecked) {
						if (isChecked)
							PreferenceUtils.setString("dontShowDragDemo", "0",
									"GenInfo");
						else
							PreferenceUtils.setString("dontShowDragDemo", "1",
									"GenInfo");
					}
				});
	}

	/**
	 * Starts account retrieval by pushing RetrieveEmailFragment through MeFA.
	 */
	private void setupRetrieve(View view) {
		retrieveButton = (Button) view.findViewById(R.id.retrieve);
		retrieveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MeFA.pushFragment(new RetrieveEmailFragment());
			}
		});
	}

	private void setupTcLink(View view) {
		tcRegisterText = (TextView) view.findViewById(R.id.tc_register);
		tcRegisterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiHelper.openUrl(getActivity(), legalUrl);
			}
		});
	}

	/**
	 * Wires two separate settings: the CN/HK server radios and the map provider rows. The map
	 * label and lock checkbox are set from the stored showingMap value before the checkbox
	 * listener is attached, so restoring a stored map does not open the picker.
	 */
	private void setupMaps(final View view) {
		mapsButton = (RelativeLayout) view.findViewById(R.id.maps_button);
		mapsText = (TextView) view.findViewById(R.id.maps);
		lockMapCheck = (CheckBox) view.findViewById(R.id.lock_map);
		RadioGroup domainChoiceRadio = (RadioGroup) view
				.findViewById(R.id.domain_radio);
		comRadioButton = (RadioButton) view.findViewById(R.id.com_radio);
		cnRadioButton = (RadioButton) view.findViewById(R.id.cn_radio);
		// The initial state is set before the change listener is attached, so opening the screen
		// does not prompt for a server switch. useCnServer true corresponds to the CN radio
		// button.
		if (StoragePaths.useCnServer) {
			cnRadioButton.setChecked(true);
		} else {
			comRadioButton.setChecked(true);
		}
		// Switching servers asks for confirmation; declining restores the previous choice
		domainChoiceRadio
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkId) {
						if (ProfileSettingsFragment.this == null || ProfileSettingsFragment.this.getActivity() == null) {
							return;
						}
						// "No" puts back the region in use: nothing to switch, no second dialog
						if ((checkId == R.id.cn_radio) == StoragePaths.useCnServer) {
							return;
						}
						// Each branch builds a prompt that cannot be cancelled, so the user must
						// press Confirm or No, and stores it in dialog for onPause.
						switch (checkId) {
							case R.id.com_radio:
								AlertDialog.Builder builderCom = new AlertDialog.Builder(ProfileSettingsFragment.this.getActivity());
								builderCom.setTitle("Your Title");
								builderCom.setMessage("Click confirm to switch to [Server] HK")
										.setCancelable(false)
										.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog, final int id) {
												// These three settings must stay in step. HK uses
												// server list 1, domain "1" and useCnServer false.
												// The CN branch uses 0, "0" and true.
												SocialApi.loadServerList(1);
												PreferenceUtils.setDomain("1");
												StoragePaths.useCnServer = false;
												// After the switch, jumps to tab 4 in the same way
												// as the back button.
												Main appView = Main.getInstance();
												if (appView != null) {
													TabHost tabHost = appView.getTabHost();
													if (tabHost != null) {
														tabHost.setCurrentTab(4);
													}
												}
											}
										})
										.setNegativeButton("No", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog, final int id) {
												((RadioButton) view.findViewById(R.id.cn_radio)).setChecked(true);
												dialog.cancel();
											}
										});
								dialog = builderCom.create();
								dialog.show();
								break;

							case R.id.cn_radio:
								AlertDialog.Builder builderCn = new AlertDialog.Builder(ProfileSettingsFragment.this.getActivity());
								builderCn.setTitle("Your Title");
								builderCn.setMessage("Click confirm to switch to [Server] CN")
										.setCancelable(false)
										.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog, final int id) {
												SocialApi.loadServerList(0);
												PreferenceUtils.setDomain("0");
												StoragePaths.useCnServer = true;
												Main appView = Main.getInstance();
												if (appView != null) {
													TabHost tabHost = appView.getTabHost();
													if (tabHost != null) {
														tabHost.setCurrentTab(4);
													}
												}
											}
										})
										.setNegativeButton("No", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog, final int id) {
												((RadioButton) view.findViewById(R.id.com_radio)).setChecked(true);
												dialog.cancel();
											}
										});
								dialog = builderCn.create();
								dialog.show();
								break;
						}
					}
				});
		// Any non-empty value other than "b" shows Google, and both cases tick the lock box. An
		// empty or missing value shows "-" and leaves the box as laid out.
		mapType = PreferenceUtils.getString("showingMap",
				"ProfileInfo");
		if (mapType == null || mapType.isEmpty()) {
			mapsText.setText("-");
		} else {
			if (mapType.equals("b")) {
				mapsText.setText(R.string.baidu_map);
				lockMapCheck.setChecked(true);
			} else {
				mapsText.setText(R.string.google_map);
				lockMapCheck.setChecked(true);
			}
		}
		lockMapCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton,
							boolean isChecked) {
						// Rereads the stored map on each change. Checking the box opens the picker
						// only when no map is stored; unchecking clears the stored map to "" and
						// shows "-".
						mapType = PreferenceUtils.getString("showingMap",
								"ProfileInfo");
						if (isChecked) {
							if (mapType == null || mapType.isEmpty()) {
								showMapPicker();
							}
						} else {
							PreferenceUtils.setString("showingMap", "",
									"ProfileInfo");
							mapsText.setText("-");
						}
					}
				});
		mapsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapType = PreferenceUtils.getString("showingMap",
						"ProfileInfo");
				// Opens the picker with the stored map preselected, then ticks the lock box. That
				// tick may fire the checkbox listener, but its showMapPicker call returns at once
				// because mapPickerShowing is already true.
				showMapPicker();
				lockMapCheck.setChecked(true);
			}
		});
	}

	/**
	 * Shows a two-option dialog built by UiHelper, with index 0 for Google ("g") and index 1 for
	 * Baidu ("b"), and preselects the one matching mapType; any value but "b" preselects Google.
	 * Picking an option stores its letter, updates the label and closes the dialog.
	 */
	private void showMapPicker() {
		if (mapPickerShowing)
			return;
		final ArrayList<MapOption> mapOptions = UiHelper
				.getMapOptions(getActivity());
		if ("b".equals(mapType)) {
			mapOptions.get(0).checked = false;
			mapOptions.get(1).checked = true;
		} else {
			mapOptions.get(0).checked = true;
			mapOptions.get(1).checked = false;
		}
		final MapOptionAdapter adapter = new MapOptionAdapter(getActivity()
				.getApplicationContext(), mapOptions);
		final Dialog dialog = new Dialog(getActivity());
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Two options only: check the picked one, clear the other
				mapOptions.get(position).checked = true;
				mapOptions.get(1 - position).checked = false;
				if (position == 0) {
					PreferenceUtils.setString("showingMap", "g",
							"ProfileInfo");
					mapsText.setText(R.string.google_map);
				} else {
					PreferenceUtils.setString("showingMap", "b",
							"ProfileInfo");
					mapsText.setText(R.string.baidu_map);
				}
				adapter.notifyDataSetChanged();
				dialog.dismiss();
				mapPickerShowing = false;
			}
		};
		// Cancelling with no map stored falls back to Google, so the ticked lock box is left with
		// a stored map.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mapPickerShowing = false;
				mapType = PreferenceUtils.getString("showingMap",
						"ProfileInfo");
				if (mapType == null || mapType.isEmpty()) {
					PreferenceUtils.setString("showingMap", "g",
							"ProfileInfo");
					mapsText.setText(R.string.google_map);
				}
			}
		};
		dialog.setOnCancelListener(cancelListener);

		UiHelper.setupMapDialogSingle(dialog, adapter, listener);
		// Set only after the dialog is set up, so the guard at the top applies from here until a
		// pick or a cancel.
		mapPickerShowing = true;
	}
}
