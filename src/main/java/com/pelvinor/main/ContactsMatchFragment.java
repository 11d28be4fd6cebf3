/*
 * Lets the user switch address-book matching on or off. Enabling needs a phone number:
 * ContactsSyncTask reads the device contacts, builds a JSON list of names, emails and phone
 * numbers, encrypts it with a key derived from a timestamp and sends it with the country code and
 * phone; a "0" reply saves the settings in preferences and switches the buttons. Disabling sends a
 * mode "3" request on a plain thread. isBusy keeps only one request running, and isPaused
 * suppresses the disable result once the screen is paused. The country code comes from preferences
 * or is looked up in a reference data file by the stored location.
 */
package com.pelvinor.main;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsMatchFragment extends Fragment {
	private EditText phoneInput;
	private Button enableButton;
	private Button disableButton;
	private Button contactsButton;
	private Button countryCodeButton;
	private TextView phoneEnabledText;
	private LinearLayout phoneDisabledLayout;
	/**
	 * Stored flag; null, empty or "0" mean matching is off, any other value means on.
	 */
	private String addrBkEnabled;
	private ProgressBar syncProgressBar;
	private ProgressBar circleProgressBar;
	private String groupId;
	private AlertDialog dialog;
	/**
	 * Last reply from SocialApi.syncAddressBook, shared between the background work and the UI
	 * callbacks.
	 */
	private String serverResponse = "";

	private boolean isBusy = false;
	/**
	 * Set in onPause and cleared in onResume; the disable thread checks it before the request and
	 * before posting its result.
	 */
	private boolean isPaused = false;
	private Button skipButton;
	/**
	 * True when shown right after registration: a skip button appears and a successful sync goes
	 * back instead of opening the contacts list.
	 */
	private boolean afterReg;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.adr_bk_matching, container, false);

		Bundle data = getArguments();
		groupId = data.getString("group");
		afterReg = data.getBoolean("afterReg", false);

		// The dialog uses the parent activity as its context, as the Main tab host owns the
		// window.
		dialog = new AlertDialog.Builder(getActivity().getParent()).create();

		bindViews(view);

		// When UiHelper.debugEnabled is set, the lookup is skipped and onResume shows the value
		// already held in UiHelper.defaultSubtitle.
		if (!UiHelper.debugEnabled)
			loadCountryCode();

		return view;
	}

	private void bindViews(View view) {
		phoneInput = (EditText) view.findViewById(R.id.phone);
		enableButton = (Button) view.findViewById(R.id.enable);
		disableButton = (Button) view.findViewById(R.id.disable);
		contactsButton = (Button) view.findViewById(R.id.contacts);
		countryCodeButton = (Button) view.findViewById(R.id.countrycode);
		phoneEnabledText = (TextView) view.findViewById(R.id.phone_enabled);
		phoneDisabledLayout = (LinearLayout) view.findViewById(R.id.phone_disable);
		skipButton = (Button) view.findViewById(R.id.skip);
		if (afterReg) {
			skipButton.setVisibility(View.VISIBLE);
			skipButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					getActivity().onBackPressed();
				}
			});
		}
		syncProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		circleProgressBar = (ProgressBar) view.findViewById(R.id.progressBarCircle);

		phoneInput.setText(PreferenceUtils.getProfileInfo("mobileNo"));
		phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitPhone();
					return true;
				}
				return false;
			}
		});

		addrBkEnabled = PreferenceUtils.getProfileInfo("enableAddrBk");
		if (addrBkEnabled == null || addrBkEnabled.isEmpty() || addrBkEnabled.equals("0"))
			setAddrBkState(false);
		else
			setAddrBkState(true);

		enableButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				submitPhone();
			}
		});

		disableButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Disabling sends mode "3" with empty fields; on a "0" reply the flag is saved as
				// "0" and the disabled layout is shown.
				if (SocialApi.getNetworkType() == 2) {
					if (!isBusy) {
						isBusy = true;
						circleProgressBar.setVisibility(View.VISIBLE);
						Thread thread = new Thread() {

							public void run() {
								if (!isPaused)
									serverResponse = SocialApi.syncAddressBook(getActivity(), "3", "", "", "", "");

								if (!isPaused) {
									getActivity().runOnUiThread(new Runnable() {

										public void run() {
											getActivity().runOnUiThread(new Runnable() {

												public void run() {
													if (serverResponse.length() > 0) {
														String[] tokens = serverResponse.split(";");
														if (tokens[0].equals("0")) {
															setAddrBkState(false);
															PreferenceUtils.saveProfileInfo("enableAddrBk", "0");
														} else if (tokens[0].equals("401")) {
															UiHelper.handleSessionExpired(getActivity().getParent());
														} else
															UiHelper.showDialogWithText(getResources(), dialog,
																	tokens[1]);
													} else {
														Toast.makeText(getActivity(),
																getResources().getString(R.string.no_server),
																Toast.LENGTH_SHORT).show();
													}
													circleProgressBar.setVisibility(View.GONE);
													isBusy = false;
												}
											});
										}
									});
								} else {
									// When paused, the result is dropped; isBusy is cleared here
									// and the spinner is hidden through post, which runs on the UI
									// thread.
									isBusy = false;
									circleProgressBar.post(new Runnable() {

										public void run() {
											circleProgressBar.setVisibility(View.GONE);
										}
									});
								}
							}
						};
						thread.start();
					}
				} else
					Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG)
							.show();
			}
		});

		contactsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Bundle data = new Bundle();
				data.putString("group", groupId);
				ContactsFragment fragment = new ContactsFragment();
				fragment.setArguments(data);
				UiHelper.notifyFragmentTab(fragment, groupId);
			}
		});

		countryCodeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Bundle data = new Bundle();
				data.putString("group", groupId);
				CountryCode countryCode = new CountryCode();
				countryCode.setArguments(data);
				UiHelper.notifyFragmentTab(countryCode, groupId);
			}
		});
	}

	/**
	 * Shared by the Done key and the enable button: hides the keyboard, then starts a sync only
	 * with getNetworkType() returning 2, a non-empty phone field and no request already running.
	 */
	private void submitPhone() {
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);

		if (SocialApi.getNetworkType() == 2) {
			if (phoneInput.getText().toString().length() > 0) {
				if (!isBusy) {
					isBusy = true;
					new ContactsSyncTask().execute(0);
				}
			} else
				UiHelper.showDialogWithResId(getResources(), dialog, R.string.no_phone);
		} else
			Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
	}

	/**
	 * Uses the saved country code when present; otherwise it scans every "countryCity" entry of
	 * each region in ref_data.txt for a "code" matching the stored location and takes its "phone"
	 * value.
	 */
	private void loadCountryCode() {
		String countryCode = PreferenceUtils.getProfileInfo("countryCode");
		if (countryCode != null && countryCode.length() > 0) {
			UiHelper.defaultSubtitle = countryCode;
			countryCodeButton.setText("+" + countryCode);
		} else {
			String current_location = PreferenceUtils.getProfileInfo("location");
			String contentString = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "ref_data.txt");

			JsonParser parser = new JsonParser();
			JsonObject object = null;
			object = parser.parse(contentString).getAsJsonObject();
			JsonElement parsedRegionString = object.get("region");
			JsonArray arrayRegion = parsedRegionString.getAsJsonArray();

			for (final JsonElement region : arrayRegion) {
				JsonArray countryCities = region.getAsJsonObject().get("countryCity").getAsJsonArray();

				for (final JsonElement countryCity : countryCities) {
					countryCode = countryCity.getAsJsonObject().get("code").getAsString();
					// A location matches when it equals the code or when its first three
					// characters do; location "XYZ1" matches code "XYZ". The break ends only the
					// scan of the current region, so later regions are still checked.
					if (current_location.equals(countryCode)
							|| (current_location.length() > 2 && current_location.substring(0, 3).equals(countryCode))) {
						if (countryCity.getAsJsonObject().has("phone")) {
							String phone = countryCity.getAsJsonObject().get("phone").getAsString();
							UiHelper.defaultSubtitle = phone;
							countryCodeButton.setText("+" + phone);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Switches between the enabled view (number shown, disable and contacts buttons) and the
	 * disabled view (phone input and enable button).
	 */
	private void setAddrBkState(boolean isEnabled) {
		if (isEnabled) {
			phoneEnabledText.setText("+" + PreferenceUtils.getProfileInfo("countryCode")
					+ PreferenceUtils.getProfileInfo("mobileNo"));
			enableButton.setVisibility(View.GONE);
			disableButton.setVisibility(View.VISIBLE);
			phoneEnabledText.setVisibility(View.VISIBLE);
			phoneDisabledLayout.setVisibility(View.GONE);
			contactsButton.setVisibility(View.VISIBLE);
		} else {
			enableButton.setVisibility(View.VISIBLE);
			disableButton.setVisibility(View.GONE);
			phoneEnabledText.setVisibility(View.GONE);
			phoneDisabledLayout.setVisibility(View.VISIBLE);
			contactsButton.setVisibility(View.GONE);
		}
	}

	public void onResume() {
		((Main) getActivity().getParent()).getTabWidget().setVisibility(View.GONE);

		// An empty defaultSubtitle means no country code is known, so the button shows the
		// location label instead.
		if (UiHelper.defaultSubtitle.length() > 0) {
			if (UiHelper.debugEnabled) {
				countryCodeButton.setText("+" + UiHelper.defaultSubtitle);
				UiHelper.debugEnabled = false;
			}
		} else
			countryCodeButton.setText(getResources().getString(R.string.location));

		isPaused = false;

		super.onResume();
	}

	public void onPause() {
		((Main) getActivity().getParent()).getTabWidget().setVisibility(View.VISIBLE);
		isPaused = true;
		super.onPause();
	}

	/**
	 * Runs the enable sync: onPreExecute resets the bar, doInBackground builds and sends the
	 * payload, progress updates move the bar, and onPostExecute handles the reply.
	 */
	class ContactsSyncTask extends AsyncTask<Integer, Integer, String> {

		protected String doInBackground(Integer... args) {
			return syncContacts(args);
		}

		protected void onPostExecute(String result) {
			handleSyncResult(result);
		}

		protected void onProgressUpdate(Integer... progress) {
			updateSyncProgress(progress);
		}

		@Override
		protected void onPreExecute() {
			syncProgressBar.setProgress(0);
			syncProgressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		/**
		 * Returns the server reply, or an empty string when reading or building the contacts
		 * fails, which handleSyncResult reports as a server error.
		 */
		protected String syncContacts(Integer... args) {
			String timestamp = MediaUtils.getGmt8Timestamp();

			String result = serverResponse;

			JSONObject params = null;

			try {
				params = new JSONObject();

				int pcount = 0; // phone count
				int ecount = 0; // email count
				long last_raw_id = 0;
				JSONObject o = null;
				JSONArray addr_bk = new JSONArray();

				// Rows are sorted by raw contact id so all rows of one raw contact are adjacent
				// and can be gathered into one JSON object. Phone.NUMBER names the generic DATA1
				// column, which holds the display name on name rows and the address on email rows.
				Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID }, null, null,
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);

				int des = -1;
				boolean gotName = false;
				int maxrec = cursor.getCount();

				while (cursor.moveToNext()) {
					des++;

					String mimetype = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
					String value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					long new_raw_id = cursor.getLong(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));

					// A change of raw contact id closes the previous contact; it is kept only if
					// it has a name and at least one email or phone.
					if (last_raw_id != new_raw_id) {
						// new record so write back current record
						if (last_raw_id != 0 && gotName && (ecount > 0 || pcount > 0)) {
							addr_bk.put(o);
						}

						o = new JSONObject();

						ecount = 0;
						pcount = 0;
						gotName = false;
					}

					if (mimetype.contains("/name")) {
						o.put("name", value);
						if (value != null)
							gotName = true;
					} else if (mimetype.contains("/im")) {
					} else if (mimetype.contains("/email")) {
						// At most two emails and two phone numbers are kept per contact, as
						// email1, email2, mobile1 and mobile2.
						if (ecount < 2) {
							ecount++;
							o.put("email" + ecount, value);
						}
					} else if (mimetype.contains("/phone")) {
						if (pcount < 2) {
							pcount++;
							o.put("mobile" + pcount, value);
						}
					} else if (mimetype.contains("/postal")) {
					} else if (mimetype.contains("/photo")) {
					} else if (mimetype.contains("/group")) {
					}

					// Progress is the share of rows read; with 50 rows, row index 24 gives 48.
					// With no rows the loop body never runs, so there is no division by zero.
					int progress = (int) ((float) des / maxrec * 100);
					publishProgress(progress);

					last_raw_id = new_raw_id;
				}
				// The loop only writes a contact when the next one starts, so the last contact is
				// written here.
				if (last_raw_id != 0 && gotName && (ecount > 0 || pcount > 0)) {
					addr_bk.put(o);
				}
				cursor.close();

				params.put("addrbk", addr_bk);
			} catch (Exception e) {
				e.printStackTrace();
				params = null;
				result = "";
			}

			// The key is derived from the timestamp, and that same timestamp is sent with the
			// encrypted payload.
			if (params != null) {
				String key = MediaUtils.hmacMd5(timestamp);
				String data = params.toString();
				String pwd = MediaUtils.aesEncrypt(key, data);

				serverResponse = SocialApi.syncAddressBook(getActivity(), "1", UiHelper.defaultSubtitle, phoneInput
						.getText().toString(), timestamp, pwd);
				result = serverResponse;
			}

			return result;
		}

		protected void updateSyncProgress(Integer... progress) {
			syncProgressBar.setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		/**
		 * A "0" reply saves the enabled flag, country code and phone number, then goes back after
		 * registration or opens the contacts list; "401" ends the session and other codes show the
		 * server message in the dialog.
		 */
		protected void handleSyncResult(String result) {
			if (result.length() > 0) {
				String[] tokens = result.split(";");
				if (tokens[0].equals("0")) {
					PreferenceUtils.saveProfileInfo("enableAddrBk", "1");
					PreferenceUtils.saveProfileInfo("countryCode", UiHelper.defaultSubtitle);
					PreferenceUtils.saveProfileInfo("mobileNo", phoneInput.getText().toString());
					setAddrBkState(true);

					if (afterReg) {
						getActivity().onBackPressed();
					} else {
						Bundle data = new Bundle();
						data.putString("group", groupId);

						ContactsFragment fragment = new ContactsFragment();
						fragment.setArguments(data);
						UiHelper.notifyFragmentTab(fragment, groupId);
					}
				} else if (tokens[0].equals("401")) {
					UiHelper.handleSessionExpired(getActivity().getParent());
				} else
					UiHelper.showDialogWithText(getResources(), dialog, tokens[1]);
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
			}

			// Runs for every reply, so the bar is hidden and another sync can start.
			syncProgressBar.setVisibility(View.GONE);
			isBusy = false;

			super.onPostExecute(result);
		}
	}

}
