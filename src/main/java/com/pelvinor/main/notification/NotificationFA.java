/*
 * Hosts the notification screens in one container and keeps a static, hash-based record of how
 * many levels deep the user has gone. Static push and replace helpers let other classes swap
 * fragments: a push goes on the fragment back stack and adds a history entry, while a replace
 * overwrites the newest entry and adds no back stack entry. The back key is intercepted so that an
 * open edit or selection mode, in the current fragment or in the list nested inside it, closes
 * first. At the root level an exit confirmation is shown instead of leaving.
 */
package com.pelvinor.main.notification;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.pelvinor.R;
import com.pelvinor.base.BaseFragmentActivity;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.DragBar;

import java.util.ArrayList;

public class NotificationFA extends BaseFragmentActivity {

    private final String tag = "NotificationFA";

    private NotificationTabsFragment containerFragment = new NotificationTabsFragment();

    public boolean needsRefresh = false;

    public boolean needsReload = false;

    /**
     * Shared with the static helpers; it is set in onCreate and onResume and cleared in onPause,
     * and commitFragment and popToRoot work through whatever value it holds at the time.
     */
    private static FragmentManager fragmentManager;
    /**
     * Holds one hashCode per navigation level: a push adds one, a replace overwrites the newest.
     * Its size is read as the navigation depth, with 1 meaning only the root fragment is showing.
     */
    private static ArrayList<Integer> fragmentHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null means no saved fragment state is restored, and onSaveInstanceState below
        // stores none, so the screen starts from a fresh root container and an empty history.
        super.onCreate(null);
        setContentView(R.layout.fragment_activity);
        fragmentManager = getSupportFragmentManager();
        UiHelper.clearImageCache();
        // The history must exist before replaceFragment reads it; the root replace then adds the
        // first entry, giving size 1.
        fragmentHistory = new ArrayList<Integer>();
        replaceFragment(containerFragment);
    }

    public static void pushFragment(Fragment fragment) {
        commitFragment(fragment, false);
    }

    public static void replaceFragment(Fragment fragment) {
        commitFragment(fragment, true);
    }

    private static void commitFragment(Fragment fragment, boolean replace) {
        // A push adds an entry; a replace overwrites the newest entry, or adds the first one.
        // Entries are removed only on back key release or in popToRoot.
        if (replace && !fragmentHistory.isEmpty()) {
            fragmentHistory.set(fragmentHistory.size() - 1, fragment.hashCode());
        } else {
            fragmentHistory.add(fragment.hashCode());
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.simple_fragment, fragment);

        // Only pushes reach the back stack; e.g. the root replace, then a push, then a replace
        // leaves history size 2 and one back stack entry.
        if (!replace) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // At the root level the back press is consumed on key down unless the drag bar is
            // showing, so onKeyUp decides what happens there.
            if (fragmentHistory.size() == 1) {// last layer
                if (DragBar.getInstance() != null && DragBar.getInstance().isShown()) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The nested list fragments sit in the current fragment's own child manager under the
            // same container id, so two lookups are needed.
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.simple_fragment);
            Fragment second = null;
            if (currentFragment != null) {
                FragmentManager currentFragmentManager = currentFragment.getChildFragmentManager();
                if (currentFragmentManager != null) {
                    second = currentFragmentManager.findFragmentById(R.id.simple_fragment);
                }
            }

            // Checked in order: an edit mode in the nested list, a selection mode in the second
            // list type, then an edit mode in the top fragment; the first open one is closed and
            // the key is consumed, so one press leaves one mode.
            if (second != null && second instanceof NotificationListFragment
                && ((NotificationListFragment) second).editMode) {
                ((NotificationListFragment) second).setEditMode(false);
                return true;
            } else if (second != null && second instanceof NotificationListFragment2
                && ((NotificationListFragment2) second).inSelectionMode) {
                ((NotificationListFragment2) second).setSelectionMode(false);
                return true;
            } else if (currentFragment != null && currentFragment instanceof NotificationFragment
                && ((NotificationFragment) currentFragment).editMode) {
                ((NotificationFragment) currentFragment).setEditMode(false);
                return true;
            } else if (fragmentHistory.size() == 1) {// last layer
                if (DragBar.getInstance() == null || !DragBar.getInstance().isShown()) {
                    UiHelper.confirmExit(this);
                }

            } else if (fragmentHistory.size() > 1) {
                // Deeper than the root, the newest history entry is dropped before the base class
                // handles the key, e.g. size 3 becomes 2; nothing is dropped while the drag bar is
                // showing.
                if (DragBar.getInstance() == null || !DragBar.getInstance().isShown()) {
                    fragmentHistory.remove(fragmentHistory.size() - 1);
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public static void popToRoot() {

        if (fragmentHistory != null) {
            int size = fragmentHistory.size();
            // Removes entries from the newest down to index 1 and keeps only the root's entry; for
            // size 3 it removes index 2 and then index 1, and working from the end avoids index
            // shifts.
            if (size > 1) {
                size--;
                for (int i = size; i > 0; i--) {
                    fragmentHistory.remove(i);
                }
            }
        }

        if (fragmentManager != null) {
            // Popping with a null name and the inclusive flag pops every back stack entry, which
            // undoes every push.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void onResume() {
        // Set again here because onPause clears it.
        fragmentManager = getSupportFragmentManager();
        super.onResume();
    }

    @Override
    protected void onPause() {
        fragmentManager = null;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // intentionally saves no state and does not call super
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            // Result code 100 finishes this activity; every result is still passed to the base
            // class.
            case 100:
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
