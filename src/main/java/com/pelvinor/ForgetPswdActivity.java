/*
 * Requests a password-reset email for the address typed in. The click handler first requires
 * network type 2 and an address matching a simple pattern. A worker thread then picks the server
 * domain stored for that address, or else the preferred domain index, loads that server list and
 * calls forgetPassword. handleResult maps the first ";"-separated field of the reply to a dialog.
 * With no known domain, server 0 is tried first and server 1 only when it answers "999". result
 * and domain are shared between the worker threads and UI callbacks.
 */
package com.pelvinor;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvinor.base.BaseActivity;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;

@Deprecated
public class ForgetPswdActivity extends BaseActivity{
	private Button submitButton;
	private EditText emailField;
	private ProgressBar progressBar;
	private String result, domain;
	private AlertDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_forget_pswd);
		dialog = new AlertDialog.Builder(ForgetPswdActivity.this).create();
		dialog.setTitle(getResources().getString(R.string.forgetPswd));
		progressBar = (ProgressBar) findViewById(R.id.progressBar_forget_pswd);
		findSubmitButton();
		findEmailField();
		setupSubmitListener();
	}

	private void findSubmitButton() {
		submitButton = (Button) findViewById(R.id.getPswd_forgetPswd);
	}
	
	private void findEmailField() {
		emailField = (EditText) findViewById(R.id.email_forgetPswd);
	}

	private String getEmail() {
		return emailField.getText().toString();
	}
	
	private void setupSubmitListener() {
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Resources resources = getResources();
				String email = getEmail();
				
				if (SocialApi.getNetworkType() == 2){
					if (email.length() > 0 && email.matches("\\b[a-zA-Z0-9._%-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\\b")) {
						progressBar.setVisibility(View.VISIBLE);
						new Thread() {
							public void run() {
								// A preferred index of -1 or lower leaves domain null and sends
								// the request down the two-server path.
								domain = AppFileUtil.getLocationForUser(getEmail());
								if (domain == null) {
									int domainIndex = SocialApi.getPreferredDomain();
									if (domainIndex > -1)
										domain = domainIndex + "";
								}
								if (domain != null) {
									Logger.logWarn("Forget Paswd", "domain!=null,domain="+domain);
									// Domains other than "0" and "1" skip loading, so the request
									// uses whatever server list is already loaded.
									if (domain.equals("0")) {
										SocialApi.loadServerList(0);
									} else if (domain.equals("1")) {
										SocialApi.loadServerList(1);
									}
									result = SocialApi.forgetPassword(getEmail());
									runOnUiThread(new Runnable() {
										public void run() {
											progressBar.setVisibility(View.INVISIBLE);
											handleResult(result);
										}
									});
								} else {
									// unknown domain: try server 0 first, then server 1 if the user is not found there
									Logger.logWarn("Forget Paswd", "domain=null");
									SocialApi.loadServerList(0);
									result = SocialApi.forgetPassword(getEmail());
									runOnUiThread(new Runnable() {
										public void run() {
											if (result.length() > 0) {
												String[] mdsResult = result.split(";");
												if (mdsResult[0].equals("0")) {
													UiHelper.showDialogResThenBack(ForgetPswdActivity.this, dialog, R.string.email_sent);
												} else if(mdsResult[0].equals("999")) {
													new Thread() {
														public void run() {
															SocialApi.loadServerList(1);
															result = SocialApi.forgetPassword(getEmail());
															runOnUiThread(new Runnable() {
																public void run() {
																	progressBar.setVisibility(View.INVISIBLE);
																	handleResult(result);
																}
															});
														}
													}.start();
													// The early return leaves the progress bar showing;
													// the retry thread hides it once server 1 answers.
													return;
												} else {
													UiHelper.showDialogWithResId(getResources(), dialog, R.string.unknown_err);
												}
											} else {
												Toast.makeText(ForgetPswdActivity.this, getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
											}
											progressBar.setVisibility(View.INVISIBLE);
										}
									});
								}
							}
						}.start();
					}else {
						UiHelper.showDialogWithResId(resources, dialog, R.string.invalid_email);
					}
				}else {
					UiHelper.showDialogWithResId(resources, dialog, R.string.no_network);
				}
			}
		});
	}
	
	/**
	 * An empty reply shows the no-server toast; otherwise the first field decides, e.g. "0;..."
	 * shows email_sent and goes back, "999;..." shows user_not_exist, and anything else shows
	 * unknown_err.
	 */
	private void handleResult(String resultString) {
		if (resultString.length() > 0) {
			String[] mdsResult = resultString.split(";");
			if (mdsResult[0].equals("0")) {
				UiHelper.showDialogResThenBack(ForgetPswdActivity.this, dialog, R.string.email_sent);
			} else if(mdsResult[0].equals("999")) {
				UiHelper.showDialogWithResId(getResources(), dialog, R.string.user_not_exist);
			} else {
				UiHelper.showDialogWithResId(getResources(), dialog, R.string.unknown_err);
			}
		}else {
			Toast.makeText(ForgetPswdActivity.this, getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
		}
	}

}
