/*
 * Hosts collection screens: swaps fragments in one container and tracks them in a static list of
 * fragment hash codes kept beside the FragmentManager's back stack. onCreate must run first,
 * because it sets the shared manager and list and shows the root CollectionMainFragment. BACK
 * passes through onKeyDown, onKeyUp and onBackPressed, which leave edit modes first, ask about
 * exiting at the root, and keep the list one entry longer than the back stack. onResume may open a
 * pending event from the parent Main activity. onActivityResult uploads a cropped avatar on a
 * worker thread and reports the reply on the UI thread.
 */
package com.pelvinor.main.collection;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.BaseFragmentActivity;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.EventCollectionFragment;
import com.pelvinor.main.Main;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.DragBar;

import java.io.File;
import java.util.ArrayList;

public class CollectionFA extends BaseFragmentActivity{
    /**
     * Shown as the root by onCreate and never given a back stack entry.
     */
    private CollectionMainFragment initialFragment = new CollectionMainFragment();        
    /**
     * These are static and shared across instances. addFragment and popToRoot depend on
     * onCreate having set them.
     */
    private static FragmentManager fragmentManager;
    /**
     * Holds one hashCode per fragment shown; only its size is checked, and a size of one means the
     * root is on screen.
     */
    public static ArrayList<Integer> fragmentStack;
    public boolean exitRequested = false;
    public boolean isActive = false;
    private ProgressDialog progressDialog;
    /**
     * Written by the upload thread and read by its UI-thread post.
     */
    private String serverResponse;
    private int serverStatus;
    private Main mainActivity;
    private Bitmap avatarBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Passing null means no saved fragment state is restored, so each creation starts again
    	// from the root.
    	super.onCreate(null);
        setContentView(R.layout.fragment_activity);
        fragmentManager = getSupportFragmentManager();
        UiHelper.init();
        
        fragmentStack = new ArrayList<Integer>();
        
        // The root goes in without a back stack entry, so popping the whole back stack always
        // returns to it.
        showFragmentWithBackStack(initialFragment);
        
        // The parent must be a Main, because onResume reads its pending event fields.
        mainActivity = ((Main)getParent());
    }


    public static void showFragment(Fragment fragment) {
    	// bkstack false: this transaction is added to the back stack, so BACK returns to what was
    	// shown before.
    	addFragment(fragment, false);
    }
    
    public static void showFragmentWithBackStack(Fragment fragment) {
    	// bkstack true: the replace is not added to the back stack, although the fragment is still
    	// pushed onto fragmentStack.
    	addFragment(fragment, true);
    }
    
    private static void addFragment(Fragment fragment, boolean bkstack) {
    	// Add fragment id to the stack
    	fragmentStack.add(fragment.hashCode());
    	
    	FragmentTransaction transaction = fragmentManager.beginTransaction();
    	transaction.replace(R.id.simple_fragment, fragment);
    	// Only false adds the entry; for example, showFragment(f) grows getBackStackEntryCount()
    	// by one.
    	if (!bkstack) {
    		transaction.addToBackStack(null);
    	}
    	transaction.commit();
    }
    
	// Swallow BACK on the last fragment unless the drag bar is showing
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the down event keeps the framework from tracking BACK, so the super.onKeyUp
		// call in onKeyUp does not go on to onBackPressed.
		if(keyCode == KeyEvent.KEYCODE_BACK && fragmentStack.size() == 1) {
			if (DragBar.getInstance()!= null && DragBar.getInstance().isShown()) {
				return super.onKeyDown(keyCode, event);
			} else {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Fragment mFragment = null;
			Fragment mChildFragment = null;
			
			// The child is looked up in the current fragment's own child manager under the same
			// container id, where CollectionFragment and CollectionLikeFragment are checked.
			mFragment = fragmentManager.findFragmentById(R.id.simple_fragment);
			if (mFragment != null) {
				FragmentManager mFragmentManager = mFragment.getChildFragmentManager();
				if (mFragmentManager != null) mChildFragment = mFragmentManager.findFragmentById(R.id.simple_fragment);
			}
			
			// Edit modes are left in this order: the child CollectionFragment, then the child
			// CollectionLikeFragment, then the top CollectionItemFragment. Returning true there
			// stops BACK from going any further.
			if (mChildFragment != null && mChildFragment instanceof CollectionFragment && ((CollectionFragment) mChildFragment).editMode) {
				((CollectionFragment) mChildFragment).setEditMode(false);
				
				return true;
			} else if (mChildFragment != null && mChildFragment instanceof CollectionLikeFragment && ((CollectionLikeFragment) mChildFragment).editMode) {
				((CollectionLikeFragment) mChildFragment).setEditMode(false);
				
				return true;
			} else if (mFragment != null && mFragment instanceof CollectionItemFragment && ((CollectionItemFragment) mFragment).editMode) {
				((CollectionItemFragment) mFragment).setEditMode(false);
				
				return true;
			} else if (fragmentStack.size() == 1) {
			    	if (DragBar.getInstance()== null || !DragBar.getInstance().isShown()) {
			    	UiHelper.confirmExit(this);
			    	} // if DragBar is showing, do nothing
				} else if (fragmentStack.size() > 1) {
			       if (DragBar.getInstance()== null || !DragBar.getInstance().isShown()) {
					    // Removes the top entry before super.onKeyUp hands BACK on.
					    fragmentStack.remove(fragmentStack.size() - 1);
			       }
				}    
		}
	
		return super.onKeyUp(keyCode, event);
	}

	// A fragment closed by onBackPressed() from code (an emptied folder, an upload answered 444)
	// leaves its entry too, so BACK at the root is still swallowed.
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// For example, with 2 entries and 1 back stack entry already cut to 1 in onKeyUp, the pop
		// leaves 0 and 1 <= 0 + 1 stops the loop. With 3 entries and 2 back stack entries, the pop
		// leaves 1 and one entry is removed.
		while (fragmentStack.size() > fragmentManager.getBackStackEntryCount() + 1) {
			fragmentStack.remove(fragmentStack.size() - 1);
		}
	}
    
    public static void popToRoot() {
    	if (fragmentStack != null){
    		int numOfFragments = fragmentStack.size();
    		if (numOfFragments > 1) {
    			// Removes from the end down to index 1 so no index shifts; for example, 4 entries
    			// removes indices 3, 2 and 1 and keeps the root.
    			for (int i = numOfFragments - 1; i > 0; i--) {
    				fragmentStack.remove(i);
   				}
    		}
    	}
    	
    	// Pops every back stack entry; the root was added without one, so it stays on screen.
    	if(fragmentManager != null) fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    
	@Override
	protected void onResume() {
		// Main.active flags a pending event page. It is cleared after opening so later resumes
		// don't open it again, and all of this runs before super.onResume.
		if (mainActivity.active) {
			// Open specific event page
			Bundle params = new Bundle();
			params.putString("eventId", mainActivity.pendingName);
			params.putString("event", mainActivity.pendingLink);
			params.putString("group", "C");
			
			EventCollectionFragment fragment = new EventCollectionFragment();
			fragment.setArguments(params);
			
			// Added to the back stack, so BACK returns to what was shown before.
			showFragment(fragment);
			
			mainActivity.active = false;
			
		}
		
		super.onResume();
	}
    
	@Override
    protected void onPause() {
        super.onPause();
    }
	
	/**
	 * Saving nothing matches onCreate passing null to super.onCreate: no fragment state is kept
	 * between creations.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		 // No call to super()
		 return;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
	    switch(requestCode) { 
		    // Request 2 carries a cropped image as the Parcelable "data" extra.
		    case 2:
		    	
		        if (resultCode == RESULT_OK) { 
		        	Bundle extras = data.getExtras();
		        	if (extras != null) {
		        		// The bitmap is saved as "change_profile" before the thread starts,
		        		// because uploadAvatar is given that name rather than the bitmap.
		        		avatarBitmap = extras.getParcelable("data");
		        		
		        		// Save the cropped bitmap into phone
		        		AppFileUtil.saveBitmapAsJpeg(avatarBitmap, "change_profile");
		        		
		        		// upload the image
		        		progressDialog = ProgressDialog.show(CollectionFA.this, getResources().getString(R.string.profile), getResources().getString(R.string.loading));
	        	
		        		(new Thread() {
		
		        			@Override
		        			public void run() {
		        				// On any network status other than 2 the reply is empty, which
		        				// ends in the no_server toast.
		        				serverStatus = SocialApi.getNetworkType();
				        	
		        				if (serverStatus == 2) {
		        					serverResponse = SocialApi.uploadAvatar(CollectionFA.this, "change_profile");
		        				} else {
		        					serverResponse = "";
		        				}
					    
		        				runOnUiThread(new Runnable() {
		        					public void run() {
		        						//Check server response
		        						AlertDialog alert = new AlertDialog.Builder(CollectionFA.this).create();
				    		
		        						// A reply starting with "Error:" goes to an error toast.
		        						// Other replies are split on ';': "0" first means saved,
		        						// "401" means an expired session, and any other code shows
		        						// the second field in a dialog, so such replies need at
		        						// least two fields.
		        						if (!serverResponse.startsWith("Error:")) {
		        							if (serverResponse.length() > 0) {
		        								String[] responses = serverResponse.split(";");
		        								if (responses[0].equals("0")) {
						    			    
		        									progressDialog.dismiss();
						    			    
		        									// Client - remove the tmp file
		        									AppFileUtil.deleteFile(StoragePaths.netImgDir + "change_profile");
						    			    
		        									Toast.makeText(CollectionFA.this, getResources().getString(R.string.saved_avatar), Toast.LENGTH_SHORT).show();
						    			    
		        									// Closes the current fragment; onBackPressed also
		        									// trims fragmentStack.
		        									onBackPressed();
		        								} else if (responses[0].equals("401")) {
		        									progressDialog.dismiss();
						    			    
		        									// Session Expired - use the main activity to handle session expiry
		        									UiHelper.handleSessionExpired(getParent());
		        								} else {
		        									UiHelper.showDialogWithText(getResources(), alert, responses[1]);
						    			    
		        									progressDialog.dismiss();
		        								}
		        								
		        							} else {
		        								progressDialog.dismiss();
		        								Toast.makeText(CollectionFA.this, getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
		        							}
		        						} else {
		        							progressDialog.dismiss();
				    		
		        							UiHelper.showErrorToast(CollectionFA.this.getParent(), "Avatar", serverResponse);
		        						}
		        					}
		        				});
				    		
		        			}
		        		}).start();
		        	}
		        	// clean up if needed
		        	if (avatarBitmap != null) {
		        		// Runs as soon as the thread is started, without waiting for the upload.
		        		// It deletes a separate tmp_avatar_.jpg under external storage, not the
		        		// change_profile file being uploaded.
		        		File file = new File(Environment.getExternalStorageDirectory() + "/CyPhySocial/", "tmp_avatar_.jpg");
		        		if (file.exists()) file.delete();	    			    
		        	}
		        }
	    }    
	    
	    switch(resultCode) { 
		    // Result code 100 finishes this activity whatever request it answers, including after
		    // the avatar branch above.
		    case 100:
		    	this.finish();
		    	
		    	break;
	    }
	    super.onActivityResult(requestCode, resultCode, data);  
	}
}
