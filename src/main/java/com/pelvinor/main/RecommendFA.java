/*
 * Hosts one fragment container whose contents are swapped by static methods, which need onCreate
 * to have run first because it assigns the shared static fragment manager and tracking list. Every
 * shown fragment's hash code is appended to that list; pushed fragments join the back stack and
 * the root does not. The list size tells the back-key handlers whether the root is showing, and
 * popToRoot trims list and back stack together.
 */
package com.pelvinor.main;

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

@SuppressWarnings("deprecation")
public class RecommendFA extends BaseFragmentActivity{
	public static RecommendFA current = null;
	private final String tag = "RecommendFA";
	private static FragmentManager fragmentManager;
	/**
	 * Its size mirrors the visible depth: one entry means only the root is showing.
	 */
	private static ArrayList<Integer> fragmentStack;
	private RecommendFragment recommendFragment = new RecommendFragment();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// Passing null means no saved fragment state is restored, so each creation starts again
    	// from a new root.
    	super.onCreate(null);
        setContentView(R.layout.fragment_activity);
        fragmentManager = getSupportFragmentManager();
        fragmentStack = new ArrayList<Integer>();
        current = this;
        
        setRootFragment(recommendFragment);	
    }
	
	public static void pushFragment(final Fragment f){
		showFragment(f, false);
	}
	
	public static void setRootFragment(final Fragment f){
		showFragment(f, true);
	}
	
	private static void showFragment(final Fragment f, final boolean bAddToBackStack){
		fragmentStack.add(Integer.valueOf(f.hashCode()));
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.simple_fragment, f);
		// pushFragment passes false, so pushed fragments are added to the back stack;
		// setRootFragment passes true, so the root is never popped off.
		if(!bAddToBackStack)
			transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}
	
	// Back is swallowed on the root fragment unless the drag bar is showing
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK && fragmentStack.size() == 1 && (DragBar.getInstance() == null || !DragBar.getInstance().isShown()))
			return true;
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(fragmentStack.size() == 1 && (DragBar.getInstance() == null || !DragBar.getInstance().isShown()))
				UiHelper.confirmExit(this);
			else if(fragmentStack.size() > 1 && (DragBar.getInstance() == null || !DragBar.getInstance().isShown()))
				fragmentStack.remove(fragmentStack.size() - 1);
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	// Drops every tracked fragment except the root and pops the whole back stack
	public static void popToRoot(){
		if(fragmentStack != null){
			int nCount = fragmentStack.size();
			if(nCount > 1){
				// Counting down to index 1 keeps only index 0, the root; with three entries, index
				// 2 and then index 1 are removed.
				for (int i = nCount - 1; i > 0; --i) {
					fragmentStack.remove(i);
				}
			}
		}
		if(fragmentManager != null)
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
		// The result goes to whichever fragment is in the container, and request code 100 also
		// closes the activity.
		fragmentManager.findFragmentById(R.id.simple_fragment).onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 100:
			finish();
			break;
		}
	}
}
