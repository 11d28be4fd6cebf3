/*
 * Shows a list of users tied to a photo, event or share, with each row opening that user's
 * profile. The type argument sets the label for photoShareList and photoLikeList and is passed to
 * the loader. Each onResume fetches a first page of up to pageSize users on a worker thread, then
 * builds the adapter in a UI-thread post. loadRunnable and updateRunnable form a second worker/UI
 * pair that appends newUserItems to the shown list. isLoading is left true whenever a page comes
 * back marked as the last. Scrolling down hides the nav bar and tab bar, and scrolling up brings
 * them back.
 */
package com.pelvinor.main;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.main.profile.ProfileFragment;
import com.pelvinor.model.UserItem;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.PhotoDetailsAdapter;

import java.util.ArrayList;

public class FollowListFragment extends Fragment {
	private String group;
	private String type, imageId, eventId, shareId; // used to show the follow list
	private String currentUserId;
	
	private ListView followListView;
	private PhotoDetailsAdapter adapter;
	private ProgressBar progressBar;
	private RelativeLayout navbar;
	
	/**
	 * Written on the worker threads and read in their UI posts; only the value 2 lets a load go
	 * ahead, and any other value leads to the no_network toast.
	 */
	private int networkStatus;
	/**
	 * True until the first page is shown; set true again when a page holds fewer than pageSize
	 * rows or when updateRunnable finds newUserItems null.
	 */
	private boolean isLoading;
	private ArrayList<UserItem> userItems = null; // data to be shown
	private ArrayList<UserItem> newUserItems = null; // data to be loaded
	private final int pageSize = 10;
	/**
	 * Cleared in onResume; loadRunnable posts updateRunnable only while this is false.
	 */
	private boolean paused = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.followlist, container, false);
		
		// Get the params put into the fragment
		Bundle params = getArguments();
		
		// params must not be null, and type must be set, since initList calls type.equals on it.
		group = params.getString("group");
		imageId = params.getString("imageId");
		eventId = params.getString("eventId");
		shareId = params.getString("shareId");
		type = params.getString("type");
		
		// Show the Tab Bar
		((Main)getActivity().getParent()).getTabWidget().setVisibility(View.VISIBLE);
		
		progressBar = (ProgressBar)mainView.findViewById(R.id.progressBar_follow);
		navbar = (RelativeLayout) mainView.findViewById(R.id.navbar);
		
		currentUserId = PreferenceUtils.getUserId();
		
		// Stays true until onResume's UI post has shown the first page.
		isLoading = true;
		
		initList(mainView);
		
		return mainView;
	}
	
	private void initList(View mainView) {
		
		TextView theLabel = (TextView) mainView.findViewById(R.id.followlist_view);
		// Any other type keeps the label text from the layout.
		if (type.equals("photoShareList")) {
			theLabel.setText(R.string.shares);
		} else if (type.equals("photoLikeList")) {
			theLabel.setText(R.string.likes2);
		}
		
		followListView = (ListView)mainView.findViewById(R.id.list_followlist);
		
		// On click listener
		followListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Bundle params = new Bundle();
				// The row is read from the adapter: a reload replaces userItems on its worker thread
				// before the new list is shown.
				params.putString("userIdTarget", ((UserItem) parent.getItemAtPosition(pos)).getUserid());
				params.putString("group", group);
				ProfileFragment fragment = new ProfileFragment();
				fragment.setArguments(params);
				// The profile opens in the same tab group that this fragment received in its
				// arguments.
				UiHelper.notifyFragmentTab(fragment, group);
			}
			
		});
		followListView.setOnScrollListener(new AbsListView.OnScrollListener() {
						
		    // Starts at 90, so the first counted scroll that reaches fewer than 90 rows reads as
		    // scrolling up; with navHidden still false, it only clears the flag.
		    private int lastPosition = 90;
		    private boolean navHidden = false;
		    // Calls made while this is 0 to 3 only increment it, so the first four onScroll calls
		    // change nothing.
		    private int warmupCount = 0;
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		        }
		 
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        // One past the last visible row; for example, rows 5 to 12 visible gives 5 + 8 =
		        // 13. A rise over lastPosition counts as scrolling down, a drop as scrolling up,
		        // and an equal value changes nothing.
		        int currentPosition = firstVisibleItem + visibleItemCount;
		        
		        if (warmupCount > 3) {
			        // navHidden makes each slide animation and tab bar change run once per change
			        // of direction, not on every scroll event.
			        if (currentPosition > lastPosition) {
			        	// scroll down
			        	if (!navHidden) {
				        	navbar.startAnimation(UiHelper.slideOutTopAnim);
				    		// Hide the TabWidget
				    		TabBarVisibility.setTabBarVisible(false);
			        	}
		        		navHidden = true;
			        } else if (currentPosition < lastPosition) {
			        	// scroll up
			        	if (navHidden) {
			        		navbar.startAnimation(UiHelper.slideInTopAnim);
				        	
			        		// Show the TabWidget
				        	TabBarVisibility.setTabBarVisible(true);
			        	}
		        		navHidden = false;
			        }
		        	
		        	lastPosition = currentPosition;
		        } else warmupCount++;
		    }
		});
		
		
		
	} // End of initList()
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		(new Thread() {
			
			@Override
			public void run() {
				Looper.prepare();

				networkStatus = SocialApi.getNetworkType();
				
				if (networkStatus == 2) {
					// A new empty list is passed in and the returned list replaces it; a null
					// return ends in the no_server toast on the UI thread.
					userItems = new ArrayList<UserItem>();
					userItems = SocialApi.loadPeopleList(userItems, imageId, eventId, shareId, pageSize, "", type);
				}
				
				// Skipped when the fragment has already left its activity, so the result is
				// dropped.
				if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Detached since the post: the result is dropped here too.
						if (getActivity() == null) return;
	
						// Network Connection Error
						if (networkStatus != 2) {
							Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
						} else {
							if (userItems == null) {
								Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_LONG).show();
							} else if (userItems != null) {
								// A one-row list whose user id is "401" is treated as an expired
								// session rather than shown as a user.
								if (userItems.size() == 1 && ((UserItem)userItems.get(0)).getUserid().equals("401")) {
	        						// 401 - Not authorized
									UiHelper.handleSessionExpired(getActivity().getParent());
								} else {
									adapter = new PhotoDetailsAdapter(getActivity(), R.layout.photodetailslistitem, userItems);
									followListView.setAdapter(adapter);
									
									isLoading = false;
									// For example, 7 rows with pageSize 10 leaves isLoading true,
									// while exactly 10 rows leaves it false.
									if (userItems.size() < pageSize) { // no more items to load
										isLoading = true;
									}
								}
							}
						}
						// Hidden on every outcome, including errors and session expiry.
						progressBar.setVisibility(View.GONE);
						
					}
					
				});
				
			}
			
		}).start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private Runnable loadRunnable = new Runnable() {
		public void run() {
			// Set on the worker thread before the fetch; updateRunnable clears it again.
			isLoading = true;
			Looper.prepare();
			
			networkStatus = SocialApi.getNetworkType();
			
			if (networkStatus == 2) {
				// Only a fresh empty list is made here; with any other network status,
				// newUserItems keeps its previous value.
				newUserItems = new ArrayList<UserItem>();
			}
			
			// getActivity() is called without a null check, so this post needs the fragment to
			// still be attached.
			if (!paused) getActivity().runOnUiThread(updateRunnable);
			}
	};
	
	// Network Operation - the actual update runnable to update the UI
	private Runnable updateRunnable = new Runnable() {
		public void run() {
			// Network Connection Error
			if (networkStatus != 2) {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
			
			// Rows go into userItems, the list given to the adapter in onResume; adapter must
			// already be non-null here, so this needs onResume's first page to have been shown.
			if (newUserItems != null && newUserItems.size() > 0) {
				for (UserItem userItem : newUserItems) {
					userItems.add(userItem);
				}
			}
			
			adapter.notifyDataSetChanged();
			
			// An empty but non-null newUserItems still leaves isLoading false.
			isLoading = false;
			if (newUserItems == null) { // no more items to load
				isLoading = true;
			}
		}
	};
	
}
