/*
 * Hosts the profile section's fragments in one container, starting with MyProfileFragment as a
 * root that is never added to the back stack. Static methods let other code push fragments or pop
 * back to that root through the static FragmentManager and fragmentStack. onCreate resets both, so
 * an activity must be created before these methods are used. fragmentStack keeps one entry per
 * committed fragment, and its size tells the back key handlers whether the root is showing; at the
 * root, back asks to confirm exit instead of navigating. onActivityResult takes a returned picture
 * and shows it as the pending avatar.
 */
package com.pelvinor.main.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.pelvinor.R;
import com.pelvinor.base.BaseFragmentActivity;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.UiHelper;

import java.io.File;
import java.util.ArrayList;

public class MeFA extends BaseFragmentActivity
{
    /**
     * Set in onCreate and onResume and cleared in onDestroy, so it is null when no instance is
     * alive.
     */
    public static MeFA current = null;
    private final String tag = "MeFA";
    /**
     * Hash codes of committed fragments, in order. Only its size is read, and a size of 1 means
     * the root alone is showing.
     */
    private static ArrayList<Integer> fragmentStack;
    private static FragmentManager fragmentManager;
    private Bitmap avatarBitmap;
    private MyProfileFragment fragment = new MyProfileFragment();

    @Override
    public void onDestroy()
    {
        current = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Passing null instead of the saved bundle means no fragment state is restored, so a fresh
        // root is always shown.
        super.onCreate(null);

        setContentView(R.layout.fragment_activity);
        current = this;
        fragmentManager = getSupportFragmentManager();
        UiHelper.clearImageCache();
        // A new list replaces any list left by an earlier instance, before the root is committed
        // as its first entry.
        fragmentStack = new ArrayList<Integer>();
        showFragment(fragment);
    }

    public static void pushFragment(Fragment f)
    {
        commitFragment(f, false);
    }

    public static void showFragment(Fragment f)
    {
        commitFragment(f, true);
    }

    /**
     * Commit fragment to fragment manager
     */
    private static void commitFragment(Fragment f, boolean ignoreBackStack)
    {
        // The entry is recorded before the commit, whether or not the transaction joins the back
        // stack.
        fragmentStack.add(Integer.valueOf(f.hashCode()));
        FragmentTransaction t = fragmentManager.beginTransaction();
        t.replace(R.id.simple_fragment, f);
        // showFragment passes true, so the root is not put on the back stack and popping back
        // never removes it.
        if (!ignoreBackStack) {
            t.addToBackStack(null);
        }
        t.commit();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consuming the key down at the root keeps the default back handling from starting; the
        // key up below then asks to confirm exit.
        if (keyCode == KeyEvent.KEYCODE_BACK && fragmentStack.size() == 1) {
            // Prevent sub-tab "My Profile" from going back; instead, confirm
            // exit if currently in "My Profile"
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && fragmentStack.size() == 1) {
            // If currently in "My Profile", confirm exit application
            UiHelper.confirmExit(this);
        }
        return super.onKeyUp(keyCode, event);
    }

	/**
     * Remove all fragments from the stack except "My Profile"
     */
    public static void popToRoot()
    {
        if (fragmentStack != null) {
            int stackSize = fragmentStack.size();
            if (stackSize > 1) {
                // Example: size 4 removes indices 3, 2 and 1, leaving only the root entry.
                for (int i = stackSize - 1; i > 0; i--) {
                    fragmentStack.remove(i);
                }
            }
        }

        if (fragmentManager != null) {
            // A null name with the inclusive flag pops every back stack entry. That leaves the
            // root, which was never on the back stack.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void onResume()
    {
        current = this;
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Result code 100 finishes this activity whatever the request code; the request code
    	// switch below still runs.
    	switch (resultCode) {
            case 100:
                finish();
                break;
        }
        switch (requestCode)
        {
            case 2:
            {
                if (resultCode == Activity.RESULT_OK) { // If result is valid, get
                    // bundle
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The bitmap in the "data" extra is saved as the "change_profile" JPEG. If
                        // the first fragment in the manager is a MyProfileFragment, its avatar
                        // view shows the image decoded from that file and it is marked as having a
                        // pending avatar.
                        avatarBitmap = (Bitmap) extras.getParcelable("data");
                        AppFileUtil.saveBitmapAsJpeg(avatarBitmap, "change_profile");
                        Fragment current = (Fragment) fragmentManager.getFragments().get(0);
                        if (current instanceof MyProfileFragment) {
                            ((MyProfileFragment) current).avatarView.setImageBitmap(AppFileUtil
                                    .decodeSampledBitmap("change_profile", StoragePaths.netImgDir, 50));
                            ((MyProfileFragment) current).avatarPending = true;
                        }
                    }
                    if (avatarBitmap != null) {
                        // Deletes the temporary avatar file under external storage once a bitmap
                        // has been received.
                        File tmpFile = new File(Environment.getExternalStorageDirectory() + "/"
                                + "PeerHub" + "/", "tmp_avatar_" + ".jpg");
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                    }
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	    // Runs after the default back handling has popped a fragment. The guard keeps the root's
	    // entry in the list.
	    if (fragmentStack.size() > 1) {
	        fragmentStack.remove(fragmentStack.size() - 1);
	    }
	}
}
