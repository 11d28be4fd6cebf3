/*
 * Tab content screen hosted by Main. It sets its title and button from the parent's current tab,
 * shows a no-server toast on any touch of the image area, and displays the app version. It
 * registers itself as the Application's current activity on create and resume and clears that on
 * pause and destroy. Back asks for exit confirmation, and result code 100 is passed up to the
 * parent.
 */
package com.pelvinor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinor.base.Application;
import com.pelvinor.main.Main;
import com.pelvinor.utility.UiHelper;

@Deprecated
public class Trial extends Activity {
	public static Trial instance = null;
	private TextView versionView;
	private final int requestCode = 100;

	@Override
	public void onDestroy() {
		instance = null;
		if (Application.getInstance() != null)
			Application.getInstance().setCurrentActivity(null);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		instance = this;
		if (Application.getInstance() != null)
			Application.getInstance().setCurrentActivity(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Clears only the Application's current activity; the static instance stays set until
		// onDestroy.
		if(Application.getInstance() != null)
			Application.getInstance().setCurrentActivity(null);
		super.onPause();
	}

	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate, so it is current while the layout is being built.
		if(null != Application.getInstance())
			Application.getInstance().setCurrentActivity(this);
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.trial);

		instance = this;

		// Requires hosting inside Main as a tab child, since getParent() is cast to Main. Tab 4
		// shows the profile title with a settings background, tab 1 shows the notice title with
		// the button hidden, and other tabs keep the layout defaults.
		int tabPressed = ((Main) this.getParent()).getTabHost().getCurrentTab();

		// GUI
		TextView tv = (TextView) findViewById(R.id.trial_view);

		RelativeLayout linearLayout = (RelativeLayout) findViewById(R.id.trial_image);
		linearLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiHelper.showNoServerToast(Trial.this);

				// Returning false leaves the touch unconsumed, so the toast shows on each touch
				// event that reaches the layout.
				return false;
			}
		});

		Button refreshButton = (Button) findViewById(R.id.refresh_trial);

		switch (tabPressed) {
		case 4:
			tv.setText(R.string.profile);
			refreshButton.setBackgroundResource(R.drawable.settings);
			break;
		case 1:
			tv.setText(R.string.notice);
			refreshButton.setVisibility(View.GONE);
			break;
		}

		loadVersionDetails();
	}

	private void loadVersionDetails() {
		versionView = (TextView) findViewById(R.id.ver_details);
		String version = "";
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e){

		}
		// If the version lookup failed, only "v" is shown.
		versionView.setText("v" + version);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode rather than requestCode, so any child returning 100 makes the
		// parent result 100 and closes this screen.
		switch (resultCode) {
		case 100:
			this.getParent().setResult(100);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UiHelper.confirmExit(Trial.this);
		}
		// Returns false for every key, including back after the exit prompt.
		return false;
	}
}
