/*
 * Signs a user in with an email and password and then opens either the main screen or a forced
 * password change. The sign-in button and the keyboard's done action both call signIn, which
 * validates the input and runs the network login on a worker thread, then posts the outcome back
 * with runOnUiThread. The server list comes from a location stored for the email, else a preferred
 * domain, else from trying list 0 and then list 1; the list that accepts the login is remembered
 * for the email and as the saved domain. The signingIn flag and the domain and serverResponse
 * fields are shared between the UI thread and that worker thread. A child result of 100, or a
 * completed login, finishes this screen with result 100.
 */
package com.pelvinor;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.base.BaseActivity;
import com.pelvinor.main.Main;
import com.pelvinor.main.profile.ChangePswd;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.UiHelper;

@Deprecated
public class LoginActivity extends BaseActivity {
	private Button signInButton;
	private Button forgetPswdButton;
	private Button registerButton;
	private EditText emailField;
	private EditText passwordField;
	/**
	 * Points at the live instance from the end of onCreate until onDestroy, so other code can
	 * reach the screen while it exists; it is null otherwise.
	 */
	public static LoginActivity current = null;
	private ProgressBar loginProgress;
	private AlertDialog alertDialog;
	/**
	 * Request code for the registration screen; onActivityResult switches on the result code, not
	 * on this value.
	 */
	private final int registerRequestCode = 100;
	/**
	 * Last login reply, written on the worker thread and read inside the posted Runnable; a reply
	 * starting with "Error:" becomes an error toast, otherwise the text before the first ';'
	 * selects the outcome.
	 */
	private String serverResponse;
	/**
	 * Server list used for this sign-in, as "0" or "1"; it is also passed to the stat log when the
	 * next screen opens.
	 */
	private String domain;
	/**
	 * Blocks a second sign-in while one is running; it is set on the UI thread before the worker
	 * starts and cleared in each Runnable the worker posts.
	 */
	private boolean signingIn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_login);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		bindViews();
		initFields();
		// One dialog is created here and reused through UiHelper for every validation and login
		// error on this screen.
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.login));
		loginProgress = (ProgressBar) findViewById(R.id.progressBar_login);
		setClickListeners();
		// Set last so the static reference is assigned only after the views and listeners are
		// ready.
		current = this;
	}

	@Override
	public void onDestroy() {
		current = null;
		super.onDestroy();
	}

	private void bindViews() {
		signInButton = (Button) findViewById(R.id.signin_entry);
		forgetPswdButton = (Button) findViewById(R.id.forgetpswd_entry);
		registerButton = (Button) findViewById(R.id.register_entry);
	}

	private void initFields() {
		// login layout fields
		emailField = (EditText) findViewById(R.id.user_entry);
		passwordField = (EditText) findViewById(R.id.pswd_entry);
		// Done on the password keyboard starts sign-in just like the button and consumes the
		// event; other actions return false and get default handling.
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					signIn();
					return true;
				}
				return false;
			}
		});
	}

	private String getEmail() {
		return emailField.getText().toString();
	}

	private String getPassword() {
		return passwordField.getText().toString();
	}

	private void saveEmail() {
		String email = emailField.getText().toString();
		// An empty email is not written, so a previously stored "userEmail" in GenInfo is kept;
		// this runs before the login call, so a failed login still stores the email.
		if (email.length() > 0) {
			PreferenceUtils.setString("userEmail", email, "GenInfo");
		}
	}

	// set click listeners
	private void setClickListeners() {
		signInButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				signIn();
			}
		});

		forgetPswdButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ForgetPswdActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				// Started for a result so a registration that ends with 100 also closes this
				// screen through onActivityResult.
				startActivityForResult(intent, registerRequestCode);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

	private void signIn() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before any check, so it also closes when validation fails or a
		// sign-in is already running.
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		// Only network type 2 continues; any other value shows the no-network dialog and sends
		// nothing.
		if (SocialApi.getNetworkType() == 2) {
			// validateInput runs only when no sign-in is in progress, so a repeated tap neither
			// shows dialogs nor starts a second thread.
			if (!signingIn && validateInput()) {
				loginProgress.setVisibility(View.VISIBLE);
				signingIn = true;
				new Thread() {
					public void run() {
						saveEmail();
						// A location stored for this email by an earlier login is used first;
						// otherwise a non-negative preferred domain becomes its decimal string,
						// for example 1 becomes "1".
						domain = AppFileUtil.getLocationForUser(getEmail());
						if (domain == null) {
							int prefer = SocialApi.getPreferredDomain();
							if (prefer > -1) {
								domain = "" + prefer;
							}
						}
						if (domain != null) {
							Logger.logWarn("sign in", "domain!=null,domain=" + domain);
							// Any other domain string skips loadServerList and logs in against
							// whichever list is currently loaded.
							if (domain.equals("0")) {
								SocialApi.loadServerList(0);
							} else if (domain.equals("1")) {
								SocialApi.loadServerList(1);
							}
							serverResponse = SocialApi.login(LoginActivity.this, getEmail(), getPassword());
							runOnUiThread(new Runnable() {
								public void run() {
									loginProgress.setVisibility(View.INVISIBLE);
									signingIn = false;
									// Reply "0;..." saves the domain and opens Main, "100;..."
									// saves it and opens ChangePswd, any other code shows the
									// login error and records a failed login; an empty reply shows
									// the no-server toast.
									if (!serverResponse.startsWith("Error:")) {
										if (serverResponse.length() > 0) {
											String[] responseFragments = serverResponse.split(";");
											if (responseFragments[0].equals("0")) {
												saveDomain(domain);
												openMainScreen();
											} else if (responseFragments[0].equals("100")) {
												saveDomain(domain);
												openChangePswd();
											} else {
												UiHelper.showDialogWithResId(getResources(), alertDialog, R.string.login_error);
												AppFileUtil.recordFailedLogin(getEmail());
											}
										} else {
											Toast.makeText(LoginActivity.this, getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
										}
									} else {
										UiHelper.showErrorToast(LoginActivity.this, "Sign in", serverResponse);
									}
								}
							});
						} else {
							// With no domain known, list 0 is tried first; the first list that
							// answers "0" or "100" is stored for the email and as the saved
							// domain, so the next login goes straight to it.
							Logger.logWarn("sign in", "domain=null");
							SocialApi.loadServerList(0);
							serverResponse = SocialApi.login(LoginActivity.this, getEmail(), getPassword());
							// An empty reply from list 0 ends here with the no-server toast,
							// without trying list 1.
							if (serverResponse.length() > 0) {
								String[] responseFragments = serverResponse.split(";");
								// Both branches test the "Error:" prefix, so an error reply from
								// list 0 falls through to the list-1 attempt below.
								if (!serverResponse.startsWith("Error:") && responseFragments[0].equals("0")) {
									AppFileUtil.saveUserLocation(getEmail(), "0");
									saveDomain("0");
									domain = "0";
									runOnUiThread(new Runnable() {
										public void run() {
											loginProgress.setVisibility(View.INVISIBLE);
											signingIn = false;
											openMainScreen();
										}
									});
								} else if (!serverResponse.startsWith("Error:") && responseFragments[0].equals("100")) {
									AppFileUtil.saveUserLocation(getEmail(), "0");
									saveDomain("0");
									domain = "0";
									runOnUiThread(new Runnable() {
										public void run() {
											loginProgress.setVisibility(View.INVISIBLE);
											signingIn = false;
											openChangePswd();
										}
									});
								} else {
									// not known on server list 0, try server list 1
									SocialApi.loadServerList(1);
									// Unlike the known-domain path, a rejected reply from list 1
									// shows the error dialog but records no failed login.
									serverResponse = SocialApi.login(LoginActivity.this, getEmail(), getPassword());
									runOnUiThread(new Runnable() {
										public void run() {
											loginProgress.setVisibility(View.INVISIBLE);
											signingIn = false;
											if (!serverResponse.startsWith("Error:")) {
												if (serverResponse.length() > 0) {
													String[] responseFragments = serverResponse.split(";");
													if (responseFragments[0].equals("0")) {
														// Here the location and domain are written on the UI
														// thread, while the list-0 branch writes them on the
														// worker thread before posting.
														AppFileUtil.saveUserLocation(getEmail(), "1");
														saveDomain("1");
														domain = "1";
														openMainScreen();
													} else if (responseFragments[0].equals("100")) {
														AppFileUtil.saveUserLocation(getEmail(), "1");
														saveDomain("1");
														domain = "1";
														openChangePswd();
													} else {
														UiHelper.showDialogWithResId(getResources(), alertDialog, R.string.login_error);
													}
												} else {
													Toast.makeText(LoginActivity.this, getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
												}
											} else {
												UiHelper.showErrorToast(LoginActivity.this, "Sign in", serverResponse);
											}
										}
									});
								}
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										loginProgress.setVisibility(View.INVISIBLE);
										signingIn = false;
										Toast.makeText(LoginActivity.this, getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
				}.start();
			}
		} else {
			UiHelper.showDialogWithResId(getResources(), alertDialog, R.string.no_network);
		}
	}

	// Started by AccountAuthenticator.addAccount: the signed-in account is added and reported back.
	private void reportAccount() {
		// Without this extra nothing happens; with it, an account of type "com.pelvinor" named by
		// the email is added with no password or user data, and its name and type are returned
		// through the response.
		AccountAuthenticatorResponse response = getIntent().getParcelableExtra("accountAuthenticatorResponse");
		if (response != null) {
			Account account = new Account(getEmail(), "com.pelvinor");
			AccountManager.get(this).addAccountExplicitly(account, null, null);
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			response.onResult(result);
		}
	}

	private void openMainScreen() {
		// The account is reported first; then Main starts and this screen finishes with result
		// 100, so a caller that started it for a result closes as well.
		reportAccount();
		Intent activityIntent = new Intent(this, Main.class);
		startActivity(activityIntent);
		setResult(100);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
		// Stat log entry built from the chosen domain, the stored device string and the user id,
		// with the remaining three fields empty.
		AppFileUtil.appendStatLog(domain, PreferenceUtils.getString("device", "GenInfo"), PreferenceUtils.getUserId(), "", "",
				"");

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		CacheDbHelper cacheDbHelper = new CacheDbHelper(this);
		// The friend table is keyed by the userId stored in ProfileConstantsInfo and is created on
		// the UI thread before the background sync starts.
		cacheDbHelper.createFriendTable(PreferenceUtils.getString("userId", "ProfileConstantsInfo"));

		new Thread() {
			public void run() {
				SocialApi.syncFriendList(LoginActivity.this);
				int notifyNum = SocialApi.fetchNotifications(true);
				String origNotify = PreferenceUtils.getString("notifyNum", "ProfileInfo");
				if (origNotify.length() > 0) {
					// New notifications are added to the stored count, for example a stored "3"
					// plus 2 fetched gives "5"; an empty stored value is replaced by the fetched
					// count.
					int oldNotify = Integer.parseInt(origNotify);
					PreferenceUtils.setString("notifyNum", "" + (oldNotify + notifyNum), "ProfileInfo");
				} else {
					PreferenceUtils.setString("notifyNum", "" + notifyNum, "ProfileInfo");
				}
				SocialApi.cacheFollowUsers(LoginActivity.this, "followers");
				SocialApi.cacheFollowUsers(LoginActivity.this, "following");
			}
		}.start();
	}

	private void openChangePswd() {
		reportAccount();
		Intent activityIntent = new Intent(this, ChangePswd.class);
		// ChangePswd receives the typed password as "pswd" and the reply code "100" as "code".
		activityIntent.putExtra("pswd", passwordField.getText().toString());
		activityIntent.putExtra("code", "100");
		startActivity(activityIntent);
		setResult(100);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
		AppFileUtil.appendStatLog(domain, PreferenceUtils.getString("device", "GenInfo"), PreferenceUtils.getUserId(), "", "",
				"");
	}

	private void saveDomain(String domain) {
		PreferenceUtils.setString("domain", domain, "domainInfo");
	}

	private boolean validateInput() {
		if (getEmail().length() < 1 || !getEmail().matches("\\b[a-zA-Z0-9._%-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\\b")) {
			UiHelper.showDialogWithResId(getResources(), alertDialog, R.string.invalid_email);
			return false;
		}
		// Passwords shorter than 6 characters are rejected, for example "12345".
		if (getPassword().length() < 6 || getPassword().length() < 6) {
			UiHelper.showDialogWithResId(getResources(), alertDialog, R.string.invalid_pswd);
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logWarn("LoginActivity", "onActivityResult, " + resultCode);
		// Any child that finishes with result code 100 closes this screen with 100 as well; other
		// codes leave it open.
		switch (resultCode) {
		case 100:
			setResult(100);
			finish();
			break;
		}
	}
}
