/*
 * First step of account retrieval: sends the entered email to the server to request a code. A
 * warning dialog appears when the view is first created, and Cancel there leaves the screen.
 * Confirm starts RetrieveEmailTask, and a "0" status moves on to RetrieveCodeFragment. The code
 * button opens that screen directly without making a request.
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
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;

public class RetrieveEmailFragment extends Fragment {

	private EditText emailField;
	private Button confirmButton;
	private Button codeButton;
	private ProgressBar progressBar;
	/**
	 * Last request started. Confirm starts a new one only when this is null or FINISHED, so taps
	 * during a request are ignored.
	 */
	private RetrieveEmailTask task;
	/**
	 * Cleared by showWarning, so only the first onCreateView call on this instance shows the
	 * warning.
	 */
	private boolean firstShow = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		View view = inflater.inflate(R.layout.retrieve_account_email,
				container, false);
		bindViews(view);
		setupListeners();
		if (firstShow)
			showWarning();
		return view;
	}

	private void bindViews(View view) {
		confirmButton = (Button) view.findViewById(R.id.confirm);
		codeButton = (Button) view.findViewById(R.id.code);
		emailField = (EditText) view.findViewById(R.id.email);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBarCircle);
	}

	private void showWarning() {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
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
		firstShow = false;
	}

	private void setupListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				if (task == null
						|| task.getStatus() == AsyncTask.Status.FINISHED) {
					task = new RetrieveEmailTask();
					task.execute();
				}
			}
		});
		codeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCodeFragment();
			}
		});
	}

	private void openCodeFragment() {
		MeFA.pushFragment(new RetrieveCodeFragment());
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
	}

	/**
	 * Shows the progress bar, runs requestCode off the main thread and handles the reply back on
	 * it.
	 */
	class RetrieveEmailTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Integer... params) {
			return requestCode(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResponse(result);
		}

		/**
		 * Sends the email text only when SocialApi.getNetworkType() returns 2. Otherwise it
		 * returns "", which handleResponse reports as no server.
		 */
		protected String requestCode(Integer... params) {
			String response = "";
			if (SocialApi.getNetworkType() == 2) {
				response = SocialApi.requestAccountRetrieve(emailField
						.getText().toString());
			}
			return response;
		}

		/**
		 * Uses the text before the first ";" as the status. "0" opens RetrieveCodeFragment, "1001"
		 * shows the invalid-email toast, "1003" shows the no-email toast, and any other status
		 * shows the unknown-error toast. For example, "1003;x" splits to ["1003", "x"] and shows
		 * the no-email toast.
		 */
		protected void handleResponse(String response) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (response.length() > 0) {
				String[] split = response.split(";");
				if (split[0].equals("0")) {
					openCodeFragment();
				} else if (split[0].equals("1001")) {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.invalid_email),
							Toast.LENGTH_SHORT).show();
				} else if (split[0].equals("1003")) {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.retrieve_no_email),
							Toast.LENGTH_SHORT).show();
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
