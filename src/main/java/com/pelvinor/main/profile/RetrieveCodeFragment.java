/*
 * Second step of account retrieval: takes the code the user received and tries to log in with it.
 * The confirm button requires a non-empty code, hides the keyboard and shows the retrieve warning.
 * Only OK there starts VerifyCodeTask, while Cancel leaves the screen. The task sends the code in
 * the background and turns the server's status into a navigation step or a toast.
 */
package com.pelvinor.main.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;

public class RetrieveCodeFragment extends Fragment {

	private ProgressBar progressBar;
	private EditText codeField;
	private Button confirmButton;
	private String email;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		View view = inflater.inflate(R.layout.retrieve_account_verf_code,
				container, false);
		// This value from MediaUtils.getCountryCode() is passed as the first argument of
		// autoLogonWithToken in verifyCode.
		email = MediaUtils.getCountryCode();
		bindViews(view);
		setupConfirm();
		return view;
	}

	private void bindViews(View view) {
		confirmButton = (Button) view.findViewById(R.id.confirm);
		codeField = (EditText) view.findViewById(R.id.code);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBarCircle);
	}

	private void showWarning() {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				new VerifyCodeTask().execute();
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				getActivity().onBackPressed();
			}
		};
		UiHelper.showOkCancelDialog(getActivity(), okListener, cancelListener,
				R.string.retrieve_warn);
	}

	private void setupConfirm() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!codeField.getText().toString().isEmpty()) {
					hideKeyboard();
					showWarning();
				} else {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.no_retrieve_code),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(codeField.getWindowToken(), 0);
	}

	/**
	 * Shows the progress bar, runs verifyCode off the main thread and handles the reply back on
	 * it.
	 */
	class VerifyCodeTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Integer... params) {
			return verifyCode(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResponse(result);
		}

		/**
		 * Calls the server only when SocialApi.getNetworkType() returns 2. Otherwise the empty
		 * response makes handleResponse show the no-server toast.
		 */
		protected String verifyCode(Integer... params) {
			String response = "";
			if (SocialApi.getNetworkType() == 2) {
				response = SocialApi.autoLogonWithToken(email, codeField
						.getText().toString());
			}
			return response;
		}

		/**
		 * Reads the status as the text before the first ";", so "0;abc" gives "0". A "0" pops back
		 * to MeFA's root, and "1006" shows the invalid-code toast and stays so the code can be
		 * retyped. A "1005" shows the same toast and goes back a screen, and any other status
		 * shows the unknown-error toast.
		 */
		protected void handleResponse(String response) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (response.length() > 0) {
				String[] split = response.split(";");
				if (split[0].equals("0")) {
					MeFA.popToRoot();
				} else if (split[0].equals("1006")) {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.retrieve_code_invalid),
							Toast.LENGTH_SHORT).show();
				} else if (split[0].equals("1005")) {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.retrieve_code_invalid),
							Toast.LENGTH_SHORT).show();
					getActivity().onBackPressed();
				} else {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.unknown_err),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.no_server),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
