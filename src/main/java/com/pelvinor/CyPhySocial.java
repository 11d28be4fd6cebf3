/*
 * Launches the app by checking that external storage is mounted, read once when the activity is
 * constructed. Without it, a dialog that cannot be cancelled explains the problem and its button
 * closes the activity. With it, the support fragment manager is kept in a static field and
 * StartingPage is shown. The static current and fragmentManager let the static showFragment swap
 * the single fragment slot from other code, which works only after such an onCreate. The back key
 * is swallowed.
 */
package com.pelvinor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;

import com.pelvinor.base.BaseFragmentActivity;

public class CyPhySocial extends BaseFragmentActivity {
	public static CyPhySocial current = null;
	public static FragmentManager fragmentManager;
	/**
	 * running turns false in onDestroy.
	 */
	public static boolean mediaReady = true, running = true;
	public final String storageState = Environment.getExternalStorageState();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		current = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.launcher);
		if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(CyPhySocial.this);
			builder.setMessage(getResources().getString(R.string.no_sd));
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					CyPhySocial.this.finish();
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			builder.show();
		} else {
			mediaReady = true;
			fragmentManager = getSupportFragmentManager();
			showFragment(new StartingPage());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		current = this;
	}

	@Override
	public void onDestroy() {
		running = false;
		// Cleared so no destroyed activity stays reachable through the static field.
		current = null;
		super.onDestroy();
	}

	/**
	 * Relies on fragmentManager, which onCreate sets only when storage is mounted.
	 */
	public static void showFragment(Fragment fragment) {
		replaceFragment(fragment, true);
	}

	private static void replaceFragment(Fragment fragment, boolean storeInBackStack) {		
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Each swap fades the old fragment out and the new one in.
		transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		transaction.replace(R.id.simple_fragment, fragment);
		if (!storeInBackStack) {
			// send transaction to be stored in backstack
			transaction.addToBackStack(null);
		}		
		transaction.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super keeps the press from being tracked, so the
		// activity's default back action does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
