/*
 * Shows a user's profile: a header with counts, avatar, interests and follow and friend controls,
 * above a paged list of that user's image rows. onCreateView builds the list and header, then a
 * background thread fetches the profile fields and the first page and hands both to the UI thread,
 * which fills the header and installs the adapter. Scrolling drives paging through
 * loadMoreRunnable and updateListRunnable, which share items, moreItems, busy and networkState
 * with the first load. The follow, friend-request, respond and unfriend actions call SocialApi off
 * the UI thread, then update the button, its listener and the local CacheDbHelper records. When
 * the viewed user is the signed-in user, a different header layout adds a collapsible contact
 * section with link, phone, mail and map actions.
 */
package com.pelvinor.main.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.main.PhotoFragment;
import com.pelvinor.model.FriendListItem;
import com.pelvinor.model.ImageItem;
import com.pelvinor.model.UserItem;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.RoundedAvatar;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.ImageGridAdapter2;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedList;

public class ProfileFragment extends Fragment{
	/**
	 * The contact and drag views among these are bound only when the profile is the signed-in
	 * user's own; on another user's profile they stay null and are never touched.
	 */
	private Button addFriendButton, followersButton, followingButton, followButton, countryCodeButton, urlDragButton, telDragButton, mapDragButton, smsDragButton;
	private ImageView coverPhoto, arrowHide;
	private EditText mobileEdit;
	/**
	 * organizationText, urlText, smsText and mapText exist only in the own-profile header, like
	 * the drag buttons.
	 */
	private TextView nameText, idText, uploadedCountText, followersCountText, followingCountText, friendCountText, organizationText, urlText, smsText, mapText;
	private ImageGridAdapter2 adapter;
	/**
	 * Each entry is one list row holding a LinkedList of images; the adapter reads this same list,
	 * so load-more appends to it in place and then calls notifyDataSetChanged.
	 */
	private ArrayList<LinkedList<ImageItem>> items = null;
	/**
	 * Result of the latest load-more request; updateListRunnable copies its rows into items and
	 * treats null as "nothing more to load".
	 */
	private ArrayList<LinkedList<ImageItem>> moreItems = null;
	private ProgressBar progressBar;
	private RelativeLayout titleLayout;	
	private ListView gridView;
	private LinearLayout contentLayout, urlDragContainer, telDragContainer, mapDragContainer, smsDragContainer;
	private View headerView;
	private RoundedAvatar headAvatar;
	/**
	 * The contact strings start empty so the avatar click can put them in the photo bundle even if
	 * the profile never loaded; the profile callback fills them, and setupContactActions may add a
	 * scheme prefix to url and email.
	 */
	private String phone = "", url = "", location = "", email = "", currentUserId, userIdTarget, displayName = "", description = "", group;
	/**
	 * Positional profile fields as returned by SocialApi.loadUserProfile: index 0 is a status code
	 * ("0" on success, "401" for an expired session), index 1 the server message, and the higher
	 * indices are read by position throughout this class.
	 */
	private String[] profileData;
	/**
	 * Built only when the profile loads with status "0"; the follow and unfollow handlers mutate
	 * it and pass it to the cache.
	 */
	private UserItem userItem;
	private CacheDbHelper friendDatabase;
	private boolean busy; // set while loading or when no more pages
	/**
	 * Written from several threads; the code treats the value 2 as having a network connection and
	 * anything else as offline.
	 */
	private int networkState;
	/**
	 * Number of images requested per server call, for the first page and for every load-more call.
	 */
	private final int pageSize = 15;
	/**
	 * destroyed stops background threads from posting to a UI that is gone; headerCollapsed tracks
	 * the own-profile contact section; animatingHeader mutes the scroll listener while that
	 * section changes height.
	 */
	private boolean destroyed = false, headerCollapsed = false, animatingHeader = false;
	/**
	 * Created when the fragment is constructed, so its posts run on the thread that constructed
	 * it.
	 */
	private Handler handler = new Handler();
	/**
	 * Clears animatingHeader 10 ms after a header toggle, letting the scroll listener react again
	 * once the layout has settled.
	 */
	private Runnable resetAnimatingRunnable = new Runnable(){
		@Override
	    public void run() {
			animatingHeader = false;
		}			
	};
	
	/**
	 * Builds the view, then starts one background thread for the profile and first image page; the
	 * thread reports back through runOnUiThread, and only if onDestroyView has not run yet.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.profile, container, false);
		
		// The window and tab widget belong to the parent activity that hosts this fragment's
		// activity, so the fragment changes them through getParent().
		getActivity().getParent().getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		((Main)getActivity().getParent()).getTabWidget().setVisibility(View.VISIBLE);
		
		// Keeps the scroll listener from starting a load-more before the first page has arrived;
		// the first-load callback clears it.
		busy = true;
		friendDatabase = new CacheDbHelper(this.getActivity().getApplicationContext());
		UiHelper.clearImageCache();
		destroyed = false;
		
		currentUserId = PreferenceUtils.getUserId();
	    
		// userIdTarget must be set before initListView, because it compares userIdTarget with
		// currentUserId to choose the header layout; without these arguments that comparison has
		// no target id.
		Bundle extras = this.getArguments();
	    if (extras != null) {
	    	userIdTarget = extras.getString("userIdTarget");
	    	group = extras.getString ("group");
	    }
		
	    // The order matters: initListView inflates headerView, bindHeaderViews looks up views
	    // inside it and sets headAvatar, and bindHeaderButtons then attaches a listener to
	    // headAvatar.
	    initListView(view);
	    bindHeaderViews(view);	    
		bindHeaderButtons(view);
		
	    setupScrollListener();
	    		
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Prepares a Looper on this worker thread before the SocialApi calls run on it.
				Looper.prepare();
				
				networkState = SocialApi.getNetworkType();
				if(networkState == 2){					
					
					profileData = SocialApi.loadUserProfile(getActivity(), userIdTarget);

					// The empty string asks for the first page; the fetched rows are added to the
					// items list created in initListView.
					items = SocialApi.loadMyImages(items, getActivity(), userIdTarget, "", pageSize);
				}
			
				if(!destroyed){			    		
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(networkState == 2){
								// A null profileData still enters this branch and falls through to
								// the "no server" toast below; only a string starting with
								// "Error:" goes to the error toast.
								if(profileData == null || !profileData[0].startsWith("Error:")){
						    		if(profileData != null && profileData[0].length() > 0){
						    			// Status "0" with a name means success; any other status
						    			// is handled in the else branch below as a session expiry
						    			// (401) or a server message shown in a dialog.
						    			if(profileData[0].equals("0") && profileData[2] != null){
						    				
						    				if(profileData[2].length() > 0) {
												displayName = profileData[2];
												nameText.setText(profileData[2]);
											}
						    				
											// The three counters are set only if all three are
											// present; the friend count is set only inside this
											// block as well.
											if(profileData[3] != null && profileData[4] != null && profileData[5] != null){
												uploadedCountText.setText(profileData[3]);
												followersCountText.setText(profileData[4]);
												followingCountText.setText(profileData[5]);										           				
							    				if(profileData[9] != null)
							    					friendCountText.setText(profileData[9]);							    			
											}
											
											if(profileData[6] != null){
												UiHelper.loadImage(true, profileData[6], headAvatar, userIdTarget);
											}
					           				
					           				if(profileData[7] != null)
					           					showInterests(profileData[7]);
					           				
					           				if(profileData[8] != null){
					           					refreshFollowState(view);
					           				}
					           				
					           				// Joins fields 14 and 15 with " - " when both are
					           				// non-empty, e.g. "Sales" and "Lead" give "Sales -
					           				// Lead"; otherwise whichever one is non-empty is used
					           				// alone.
					           				description = "";
					           				if(profileData[14] != null && profileData[14].length() > 0
					               			&& profileData[15] != null && profileData[15].length() > 0)
					               				description = profileData[14] + " - " + profileData[15];
					           				else if(profileData[14] != null && profileData[14].length() > 0)
					           					description = profileData[14];
					           				else if(profileData[15] != null && profileData[15].length() > 0)
					           					description = profileData[15];
					           					           				
					           				// Field 16 acts as a country calling code and field 17
					           				// as the number: "44" and "12345" give "+4412345";
					           				// with an empty code the number stays "12345". Both
					           				// branches require field 16 to be non-null.
					           				if(profileData[16] != null && profileData[17] != null
					               			&& profileData[16].length() > 0 && profileData[17].length() > 0)
					           					phone = "+" + profileData[16] + profileData[17];
					           				else if(profileData[16] != null && profileData[17] != null
					           					&& profileData[17].length() > 0)
					           					phone = profileData[17];
					           				
					           				if(profileData[18] != null)
					           					url = profileData[18];
					           				if(profileData[19] != null)
					           					email = profileData[19];
					           				
					           				// The location is a country name looked up from field
					           				// 16; only when that lookup returns an empty name does
					           				// it fall back to a city name from field 22.
					           				if(profileData[16] != null){
					           					location = UiHelper.getCountryName(profileData[16]);
					           					if(location.isEmpty() && profileData[22] != null)
					           						location = UiHelper.getCityName(profileData[22]);
					           				}
					           						           				
					           				if(profileData[23] != null)
					           					idText.setText("Lumora ID: " + profileData[23]);
					           				
					           				// Only the own-profile header has the editable contact
					           				// views, so they are filled here and
					           				// setupContactActions wires them up.
					           				if(userIdTarget.equals(currentUserId)){
												organizationText.setText(description);
												countryCodeButton.setText("+" + profileData[16]);		
												// A missing or empty country code shows the
												// placeholder "+000" in a lighter colour.
												if(profileData[16] != null && !profileData[16].isEmpty()){
													countryCodeButton.setText("+" + profileData[16]);
													countryCodeButton.setTextColor(getResources().getColor(R.color.profile_gray));
												}
												else{
													countryCodeButton.setText("+000");
													countryCodeButton.setTextColor(getResources().getColor(R.color.grayb));
												}
												if(profileData[17] != null)
													mobileEdit.setText(profileData[17]);								
												urlText.setText(url);
												smsText.setText(email);
												mapText.setText(location);
												
												setupContactActions();
					           				}//end if current == target
					           				
					           				// Created only on this success path; the follow and
					           				// unfollow listeners need it, and those listeners are
					           				// attached by refreshFollowState just above.
					           				userItem = new UserItem(userIdTarget, profileData[2], profileData[6]);
						           		}
						    			else{
						    				if(profileData[0].equals("401")){
						    					UiHelper.handleSessionExpired(getActivity().getParent());
						    					// Returning here skips the list setup and also
						    					// leaves the progress bar visible.
						    					return;
						    				}
						    				else{
							    				AlertDialog dialog = new AlertDialog.Builder(getActivity().getParent()).create();
							    				UiHelper.showDialogWithText(getResources(), dialog, profileData[1]);
							    			}
						    			}
						    			
						    			// A null items means the image request failed even though
						    			// the profile call may have succeeded.
						    			if(items == null){
						    				Toast.makeText(getActivity(), getResources().getString(R.string.no_server),
							    					Toast.LENGTH_LONG).show();
							    		}else if(!destroyed){						    							    				
								    		// The adapter receives "me" or "profile" depending on
								    		// whether the list shows the signed-in user's own
								    		// images.
								    		if(currentUserId.equals(userIdTarget))
								    			adapter = new ImageGridAdapter2(ProfileFragment.this, R.layout.cellitem,
								    					items,"me", group);
						    				else
						    					adapter = new ImageGridAdapter2(ProfileFragment.this, R.layout.cellitem,
						    							items,"profile", group);
						    				
						    				gridView.setAdapter(adapter);						    				
						    				// Fewer than 5 rows on the first page leaves busy set,
						    				// so the scroll listener never asks for another page.
						    				busy = false;
						    				if(items.size() < 5)
						    					busy = true;
						    				
						    				// The first image of the first row, blurred, becomes
						    				// the cover photo.
						    				if(items.size()>0){
						    					UiHelper.loadImage(false, items.get(0).get(0).getUrl(), coverPhoto, "blur");						    					
						    				}	
							    		}
									}
									else{
										Toast.makeText(getActivity(), getResources().getString(R.string.no_server),
												Toast.LENGTH_SHORT).show();
									}
								}else{
							    	UiHelper.showErrorToast(getActivity().getParent(), "Get user profile", 
												profileData[0]);
								}
							}else{
								Toast.makeText(getActivity(),
							    		getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
						    }
							
							// Reached for every UI outcome except the 401 return above.
							progressBar.setVisibility(View.GONE);
						}					
					});
				}		
			}
		};
		thread.start();
			
		return view;
	}
	
	/**
	 * Wires the header's navigation actions; headAvatar must already be bound by bindHeaderViews.
	 * The counts passed on come from profileData, so a click before the profile loads sends no
	 * count.
	 */
	private void bindHeaderButtons(View view){
		followButton = (Button)headerView.findViewById(R.id.follow);
		followersButton = (Button)headerView.findViewById(R.id.followers);
		followingButton = (Button)headerView.findViewById(R.id.following);
		
		Button friendListButton = (Button)headerView.findViewById(R.id.friend_list);
		friendListButton.setOnClickListener(new View.OnClickListener(){
		    @Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString ("group", group);
				bundle.putString ("userIdTarget", userIdTarget);
				
				// Integer.parseInt would throw if the server returned a non-numeric friend count.
				if(profileData != null && profileData[9] != null)
    				bundle.putInt("friend_no", Integer.parseInt(profileData[9]));
				
				FriendListFragment friendList = new FriendListFragment();
				friendList.setArguments(bundle);
			
				UiHelper.notifyFragmentTab(friendList, group);
		     }
		});
		
		followersButton.setOnClickListener(new View.OnClickListener(){
		     @Override
			public void onClick(View v) {
		    	 openFollowList("followers");
		     }
		});
		
		followingButton.setOnClickListener(new View.OnClickListener(){
		     @Override
			public void onClick(View v) {
		    	 openFollowList("following");
		     }
		});
		
		// Looked up here but given a listener only by refreshFollowState, once the friend status
		// is known.
		addFriendButton = (Button) headerView.findViewById(R.id.add_friend);		
		headAvatar.setOnClickListener(new View.OnClickListener(){
		    @Override
			public void onClick(View v) {
		    	// The avatar opens the photo view only once an avatar URL has arrived; the bundle
		    	// also carries the contact details gathered by the profile callback.
		    	if(profileData != null && profileData[6] != null && profileData[6].length() > 0){
		    		Bundle bundle = new Bundle();
		    		bundle.putString ("group", group);
		    		// Type 1 is the value passed to PhotoFragment for this avatar view.
		    		bundle.putShort ("type", (short) 1);
		    		bundle.putString ("userId", userIdTarget);
		    		bundle.putString ("url", profileData[6]);
			    	if(profileData[13] != null)
			    		bundle.putString ("bigurl", profileData[13]);
			    	
			    	bundle.putString ("name", displayName);
			    	bundle.putString ("desc", description);
			    	bundle.putString ("tel", phone);
		    		bundle.putString ("relLink", url);
		    		bundle.putString ("info", email);
		    		bundle.putString ("location", location);
		    		
						    		
					PhotoFragment photoFragment = new PhotoFragment();
					photoFragment.setArguments(bundle);
		    			
					UiHelper.notifyFragmentTab(photoFragment, group);
		    	}
		      }
		});
	}
	
	/**
	 * Opens the follower or following list for userIdTarget; type picks which count from
	 * profileData (index 4 for followers, 5 for following) is passed as "follow_no".
	 */
	private void openFollowList(String type){
		Bundle bundle = new Bundle();
		bundle.putString ("group", group);
		bundle.putString ("userIdTarget", userIdTarget);
		bundle.putString ("type", type);
		
		if(type.equals("followers")){
			if(profileData != null && profileData[4] != null)
				bundle.putInt("follow_no", Integer.parseInt(profileData[4]));
		}
		else if(type.equals("following")){
			if(profileData != null && profileData[5] != null)
				bundle.putInt("follow_no", Integer.parseInt(profileData[5]));
		}
	
		FollowListFragment followList = new FollowListFragment();
		followList.setArguments(bundle);
		UiHelper.notifyFragmentTab(followList, group);
	}
	
	/**
	 * Binds header views from headerView, so initListView must have run first. The contact section
	 * and its collapse arrow are bound only on the user's own profile.
	 */
	private void bindHeaderViews(View view){
		titleLayout = (RelativeLayout)view.findViewById(R.id.title);
		
		headAvatar = (RoundedAvatar)headerView.findViewById(R.id.head_me);	    
	    headAvatar.setBorderWidth(1);
	    nameText = (TextView)headerView.findViewById(R.id.name_me);
	    idText = (TextView)headerView.findViewById(R.id.numid);
	    uploadedCountText = (TextView)headerView.findViewById(R.id.num_uploaded);
	    followersCountText = (TextView)headerView.findViewById(R.id.num_followers);
	    followingCountText = (TextView)headerView.findViewById(R.id.num_following);
	    friendCountText = (TextView)headerView.findViewById(R.id.num_friend);	    
		
		if(userIdTarget.equals(currentUserId)){
			organizationText = (TextView)headerView.findViewById(R.id.organization);
			urlText = (TextView)headerView.findViewById(R.id.url);
			mapText = (TextView)headerView.findViewById(R.id.map);
			smsText = (TextView)headerView.findViewById(R.id.sms);
			mobileEdit = (EditText)headerView.findViewById(R.id.mobile_modify);
			countryCodeButton = (Button)headerView.findViewById(R.id.countrycode);
			
			urlDragButton = (Button)headerView.findViewById(R.id.url_drag);
			urlDragContainer = (LinearLayout) headerView.findViewById(R.id.url_drag_btn);
			
			telDragButton = (Button)headerView.findViewById(R.id.tel_drag);
			telDragContainer = (LinearLayout) headerView.findViewById(R.id.tel_drag_btn);
			
			smsDragButton = (Button)headerView.findViewById(R.id.sms_drag);
			smsDragContainer = (LinearLayout) headerView.findViewById(R.id.sms_drag_btn);
			
			mapDragButton = (Button)headerView.findViewById(R.id.map_drag);
			mapDragContainer = (LinearLayout) headerView.findViewById(R.id.map_drag_btn);
			
			contentLayout = (LinearLayout)headerView.findViewById(R.id.content);
			arrowHide = (ImageView)headerView.findViewById(R.id.arrow_hide);
			arrowHide.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Both branches cancel any pending reset, set animatingHeader, swap the
					// content visibility and arrow image, then schedule the reset 10 ms later so
					// the sudden height change is not read as a user scroll.
					if(!headerCollapsed){
						handler.removeCallbacks(resetAnimatingRunnable);
						animatingHeader = true;
						contentLayout.setVisibility(View.GONE);
						headerCollapsed = true;
						arrowHide.setImageResource(R.drawable.arrow_white_down);
						handler.postDelayed(resetAnimatingRunnable, 10);
					}
					else{	
						handler.removeCallbacks(resetAnimatingRunnable);
						animatingHeader = true;
						contentLayout.setVisibility(View.VISIBLE);
						headerCollapsed = false;
						arrowHide.setImageResource(R.drawable.arrow_white_up);
						handler.postDelayed(resetAnimatingRunnable, 10);
					}
				
				}
			});//end listener			
		}
		coverPhoto = (ImageView)headerView.findViewById(R.id.cover_photo);
		
	}//end bindHeaderViews

	/**
	 * Chooses me_header for the signed-in user and profile_header otherwise, and adds it as the
	 * list's header row; it also creates the empty items list that the first load adds to.
	 */
	private void initListView(View view){
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar_profile);
		gridView = (ListView) view.findViewById(R.id.grid_me);
		if(userIdTarget.equals(currentUserId))
			headerView = getActivity().getLayoutInflater().inflate(R.layout.me_header, null);
		else
			headerView = getActivity().getLayoutInflater().inflate(R.layout.profile_header, null);
		
		// The header counts as a list item, so the firstVisibleItem and totalItemCount seen by the
		// scroll listener include it.
		gridView.addHeaderView(headerView);
		items = new ArrayList<LinkedList<ImageItem>>();
		
		
	}//end initListView
	
	/**
	 * The listener hides or shows the title bar and tab bar depending on scroll direction, and
	 * starts a load-more when the last item becomes visible.
	 */
	private void setupScrollListener(){
		gridView.setOnScrollListener(new AbsListView.OnScrollListener(){
    		// threshold starts at 90 and afterwards holds the previous sinceTop, so each callback
    		// compares the new position with the last one; warmupCount ignores the first four
    		// callbacks, which come from the initial layout.
    		private int threshold = 90, warmupCount = 0;
    		private boolean barHidden =  false;

    		@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

    		@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
    				int visibleItemCount, int totalItemCount) {
    				
    			// Index just past the last visible item; for example first 3 and visible 4 give 7.
    			int sinceTop = firstVisibleItem + visibleItemCount;

    			if(warmupCount > 3 && !animatingHeader){		
	    			// A larger value than last time means scrolling down, which hides the bars; a
	    			// smaller one means scrolling up, which shows them; an equal value changes
	    			// nothing. barHidden stops a repeat animation in the same direction.
	    			if (sinceTop > threshold) {
	    				if(!barHidden) {
	    					titleLayout.startAnimation(UiHelper.slideOutTopAnim);
	    					TabBarVisibility.setTabBarVisible(false);
	    				}
	    				barHidden = true;
	    			} 
	    			else if (sinceTop < threshold) {
	    				if(barHidden) {
	    					titleLayout.startAnimation(UiHelper.slideInTopAnim);
	    					TabBarVisibility.setTabBarVisible(true);
	    				}
	    				barHidden = false;
	    			}
	    			threshold = sinceTop;
    			}
    			else
    				warmupCount++;
    			
    			// When the last item is visible and no load is running, busy is set here on the UI
    			// thread before the thread starts, so later scroll callbacks cannot start a second
    			// load.
    			if( sinceTop == totalItemCount && !busy){    				
    				busy = true;
    				new Thread(null, loadMoreRunnable).start();
    			}
    		}
    	});
	}//end setupScrollListener
	
	/**
	 * Only for another user's profile. The follow button follows profileData[8] ("true" or
	 * "false"), and the friend button follows the cached friend record for this pair of ids.
	 */
	private void refreshFollowState(View view){
		if(!userIdTarget.equals(currentUserId)){
		
			if(profileData[8] != null && profileData[8].equals("false")){
				followButton.setOnClickListener(followClickListener);
				followButton.setText(getResources().getString(R.string.follow));
			}
	
			else if(profileData[8] != null && profileData[8].equals("true")){
				followButton.setOnClickListener(unfollowClickListener);
				followButton.setText(getResources().getString(R.string.unfollow));
			}
			
			// Cached status "0" is an outgoing request and "1" an existing friendship, both
			// handled by the unfriend listener; "2" is an incoming request, answered through the
			// respond dialog; no record means the user can send a request.
			if(friendDatabase.hasFriend(userIdTarget, currentUserId)){
				FriendListItem item = friendDatabase.getFriend(userIdTarget, currentUserId);
				if(item.getStatus().equals("0")){
					addFriendButton.setOnClickListener(unfriendClickListener);
					addFriendButton.setText(getResources().getString(R.string.fd_request_sent));
				}
				else if(item.getStatus().equals("1")){
					addFriendButton.setOnClickListener(unfriendClickListener);	
					addFriendButton.setText(getResources().getString(R.string.unfd));
				}
				else if(item.getStatus().equals("2")){
					addFriendButton.setOnClickListener(new View.OnClickListener(){
				         @Override
						public void onClick(View v) {
				        	showRespondFriendDialog();
				         }
					});
					addFriendButton.setText(getResources().getString(R.string.respond_request));
				}
					
			}else{			
				addFriendButton.setOnClickListener(addFriendClickListener);
				addFriendButton.setText(getResources().getString(R.string.add_fd));
			}
		}		
	}

	
	/**********Load more / Follow Handlers*********/
	private Runnable loadMoreRunnable = new Runnable(){			
		// Runs on its own thread; it picks the paging cursor kept in AppState for the user's own
		// images or for another user's, then always hands off to updateListRunnable unless the
		// view is destroyed.
		@Override
		public void run() {				
			busy = true;
			Looper.prepare();
			
			networkState = SocialApi.getNetworkType();
			if(networkState == 2){ 
				// A fresh list is passed in for loadMyImages to fill; its return value replaces
				// moreItems and may be null on failure.
				moreItems = new ArrayList<LinkedList<ImageItem>>();
				if(userIdTarget.equals(currentUserId))
					moreItems = SocialApi.loadMyImages(moreItems, getActivity(), userIdTarget, AppState.myImagesAfter , pageSize);
				else
					moreItems = SocialApi.loadMyImages(moreItems, getActivity(),userIdTarget, AppState.otherImagesAfter , pageSize);
			}
			
			if(!destroyed)
				getActivity().runOnUiThread(updateListRunnable);
		}		
	};
	
	/**
	 * Runs on the UI thread: appends the new rows to the adapter's list, refreshes it, and decides
	 * whether paging can continue.
	 */
	private Runnable updateListRunnable = new Runnable(){			
		@Override
		public void run() {
			if(networkState != 2){
				Toast.makeText(getActivity(), getResources().getString(R.string.no_network),
						Toast.LENGTH_LONG).show();
			}
			
			if(moreItems != null && moreItems.size() > 0){
				for(LinkedList<ImageItem> item : moreItems)
		        	items.add(item);
			}
			adapter.notifyDataSetChanged();
			
			busy = false;
			// Paging stops on a null result or once the row count reaches ceil(uploaded / 3); for
			// example 40 uploads give ceil(13.33) = 14 rows, so a 14th row ends paging.
			if(moreItems == null || (profileData != null && profileData[3]!=null && items.size() >= Math.ceil(Double.parseDouble(profileData[3])/3.0))){
				busy = true;
				Toast.makeText(getActivity(), getResources().getString(R.string.no_more),
						Toast.LENGTH_SHORT).show();
			}
		}		
	};
	
	/**
	 * Sends a follow request off the UI thread, shows "..." meanwhile, and on status "0" switches
	 * the button to the unfollow listener. Responses are "code;message" strings, and a leading
	 * "Error:" marks a failure.
	 */
	private View.OnClickListener followClickListener = new View.OnClickListener(){
	    @Override
		public void onClick(View v) {    	
			networkState = SocialApi.getNetworkType();
			// The request needs the profile name at index 2, so a click before the profile loads
			// shows nothing.
			if(networkState == 2 && profileData[2] != null){
				followButton.setText("...");		
				Thread thread = new Thread() {
					@Override
					public void run() {			
						final String response = SocialApi.followUser(userIdTarget, profileData[2]);
						if(!destroyed){
							getActivity().runOnUiThread(new Runnable(){
								@Override
								public void run() {
									if(!response.startsWith("Error:")){
										if(response.length() > 0){
											String[] responsestrings = response.split(";");
											if(responsestrings[0].equals("0")){
												// The followers cache entry, if present, is
												// rewritten with the new follow flag, and a
												// following entry is inserted so cached lists match
												// the server.
												userItem.setFollow(true);
												if(friendDatabase.hasFollowUser(userIdTarget, currentUserId, "followers"))
													friendDatabase.updateFollowUser(userItem, currentUserId, "followers");
												
												friendDatabase.insertFollowUser(userItem, currentUserId, "following");
												followButton.setText(R.string.unfollow);	
												followButton.setOnClickListener(unfollowClickListener);
											}
											else if(responsestrings[0].equals("401")){
												followButton.setText(R.string.follow);
												UiHelper.handleSessionExpired(getActivity().getParent());
											}
											else{
												followButton.setText(R.string.follow);
												AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
												UiHelper.showDialogWithText(getResources(), dialog, responsestrings[1]);
											}
										}//end if got response
										else{
											Toast.makeText(getActivity(), getResources().getString(R.string.no_server),
													Toast.LENGTH_SHORT).show();
											followButton.setText(R.string.follow);
										}
									}
									else{
										followButton.setText(R.string.follow);
										UiHelper.showErrorToast(getActivity().getParent(), "follow", 
												response);
									}
								}
			
							});
						}//end if !destroyed
					}//end run()					
				};
				thread.start();
			}//end if networkstate
			else{
				Toast.makeText(getActivity(),
			    		getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
	    }
	};
	

	/**
	 * The reverse of followClickListener: on status "0" it clears the follow flag, refreshes a
	 * cached followers entry, deletes the following entry, and switches back to the follow
	 * listener.
	 */
	private View.OnClickListener unfollowClickListener = new View.OnClickListener(){
	    @Override
		public void onClick(View v) {	
	    	networkState = SocialApi.getNetworkType();
	    	if(networkState == 2){
	    		followButton.setText("...");		
				Thread thread = new Thread(){
					@Override
					public void run() {			
						final String response = SocialApi.unfollowUser(userIdTarget);
						if(!destroyed)
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {			
								if(!response.startsWith("Error:")){
									if(response.length() > 0){						
										String[] responsestrings = response.split(";");
										if(responsestrings[0].equals("0")){
											userItem.setFollow(false);
											if(friendDatabase.hasFollowUser(userItem.getUserid(), currentUserId, "followers"))
												friendDatabase.updateFollowUser(userItem, currentUserId, "followers");
											
											friendDatabase.deleteFollowUser(userItem.getUserid(), currentUserId, "following");
											followButton.setText(R.string.follow);
											followButton.setOnClickListener(followClickListener);
										}
										else if(responsestrings[0].equals("401")){
											followButton.setText(R.string.unfollow);	
											UiHelper.handleSessionExpired(getActivity().getParent());
										}
										else{	
											followButton.setText(R.string.unfollow);	
											AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
											UiHelper.showDialogWithText(getResources(), dialog, responsestrings[1]);
										}
									}//end if got response
									else{
										Toast.makeText(getActivity(), getResources().getString(R.string.no_server),
												Toast.LENGTH_SHORT).show();
										followButton.setText(R.string.unfollow);		
									}
								}
								else{
									followButton.setText(R.string.unfollow);
									UiHelper.showErrorToast(getActivity().getParent(), "follow", 
											response);
								}
							}						
						});						
					}//end run()				
				};//end Thread				
				thread.start();
	    	}//end if networkstate
			else{
				Toast.makeText(getActivity(),
			    		getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
		}//end onclick
	};
	
	/**
	 * Used when there is no cached friend record, or after a rejected request or unfriend
	 * succeeds.
	 */
	private View.OnClickListener addFriendClickListener = new View.OnClickListener(){
	     @Override
		public void onClick(View v) {
	    	 showAddFriendDialog(); 
	     }
	};
	
	/**
	 * Shared by the "request sent" and "friends" states; confirmUnfriend decides whether to ask
	 * first.
	 */
	private View.OnClickListener unfriendClickListener = new View.OnClickListener(){
	     @Override
		public void onClick(View v) {
	    	 confirmUnfriend();
	     }
	};

	/**********Friend Request Dialog*********/
	private void showAddFriendDialog(){
		// The dialog's text box becomes the message sent with the friend request.
		final Dialog addFriendDialog = new Dialog(getActivity());
		addFriendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		addFriendDialog.setContentView(R.layout.dialog_add_friend);
		
		final EditText msgEdit = (EditText) addFriendDialog.findViewById(R.id.msg_fd_request);
		Button cancelReqBtn = (Button) addFriendDialog.findViewById(R.id.cancel_fd_request);
		
		cancelReqBtn.setOnClickListener(new View.OnClickListener(){
		    @Override
			public void onClick(View v) {
		    	addFriendDialog.dismiss();
		    }
		});
		
		Button okReqBtn = (Button) addFriendDialog.findViewById(R.id.ok_fd_request);
		okReqBtn.setOnClickListener(new View.OnClickListener(){
		    @Override
			public void onClick(View v) {
		    	networkState = SocialApi.getNetworkType();
			   	// The friend button is disabled while the request runs and re-enabled in every
			   	// UI-thread outcome; if the view is destroyed first, it is left as it is.
			   	if(networkState == 2){
			   		addFriendDialog.dismiss();
			   		addFriendButton.setText("...");	
			   		addFriendButton.setEnabled(false);
					Thread thread = new Thread() {
						@Override
						public void run() {		
							final String response = SocialApi.requestFriend(userIdTarget, msgEdit.getText().toString());
							if(!destroyed){
								getActivity().runOnUiThread(new Runnable(){
									@Override
									public void run() {
										if(!response.startsWith("Error:")){
											if(response.length() > 0){
												String[] responsestrings = response.split(";");
												// Status "0" records a pending request (status "0")
												// in the cache; "102" is treated as an immediate
												// friendship and records status "1". Either way the
												// button switches to the unfriend listener.
												if(responsestrings[0].equals("0")){
													addFriendButton.setText(R.string.fd_request_sent);
													addFriendButton.setOnClickListener(unfriendClickListener);
													friendDatabase.insertFriend(new FriendListItem(userIdTarget,profileData[2],
															profileData[6], "", "0"), currentUserId);
												}
												else if(responsestrings[0].equals("102")){
													addFriendButton.setText(R.string.unfd);
													addFriendButton.setOnClickListener(unfriendClickListener);
													friendDatabase.insertFriend(new FriendListItem(userIdTarget,profileData[2],
															profileData[6], "", "1"), currentUserId);
												}
												else if(responsestrings[0].equals("401")){
													addFriendButton.setText(R.string.add_fd);	
													UiHelper.handleSessionExpired(getActivity());
												}
												else{
													addFriendButton.setText(R.string.add_fd);
													AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
													UiHelper.showDialogWithText(getResources(), dialog, responsestrings[1]);
												}
											}
											else{
												Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_server),
														Toast.LENGTH_SHORT).show();
												addFriendButton.setText(R.string.add_fd);	
											}
										}//end if error
										else{
											addFriendButton.setText(R.string.add_fd);
											UiHelper.showErrorToast(getActivity(), "addFriend", response);
										}
										addFriendButton.setEnabled(true);
									}
								});
							}//end if !destroyed
						}
					};
					thread.start();
			    }//end if networkstate
				else{
					Toast.makeText(getActivity().getApplicationContext(),
				    		getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
				}
		    }
		});
		addFriendDialog.show();	
	}
	
	/**
	 * Shown for a cached incoming request (status "2"); the request's message, prefixed with the
	 * sender's name, appears only when it is non-empty.
	 */
	private void showRespondFriendDialog(){
		final Dialog respondDialog = new Dialog(getActivity());
		respondDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		respondDialog.setContentView(R.layout.dialog_respond_friend);
		
		FriendListItem item = friendDatabase.getFriend(userIdTarget, currentUserId);
		String message = item.getMsg();
		if(message.length() > 0){
			message = item.getUsername()+ ": " + message;
			TextView msgText = (TextView)respondDialog.findViewById(R.id.msg);
			msgText.setText(message);
		}
		else
			respondDialog.findViewById(R.id.msg).setVisibility(View.GONE);

		View confirmRespondBtn = respondDialog. findViewById(R.id.confirm_fd_request);
		confirmRespondBtn.setOnClickListener(new View.OnClickListener(){
		    @Override
			public void onClick(View v) {
		    	networkState = SocialApi.getNetworkType();
			   	if(networkState == 2){
			   		respondDialog.dismiss();
				   	addFriendButton.setText("...");	
				   	addFriendButton.setEnabled(false);
					Thread thread = new Thread() {
						@Override
						public void run() {		
							// "1" is sent when confirming a request; the delete button below sends
							// "2" for the same call.
							final String response = SocialApi.respondFriendRequest(userIdTarget, "1");
							if(!destroyed){
								getActivity().runOnUiThread(new Runnable(){
									@Override
									public void run() {
										if(!response.startsWith("Error:")){
											if(response.length() > 0){
												String[] responsestrings = response.split(";");
												if(responsestrings[0].equals("0")){
													addFriendButton.setText(R.string.unfd);
													addFriendButton.setOnClickListener(unfriendClickListener);
													// On success the cache ends up with status "1" for
													// this user, inserting a record or updating the
													// existing one.
													if(friendDatabase.getFriend(userIdTarget, currentUserId) == null)
														friendDatabase.insertFriend(new FriendListItem(userIdTarget,
																profileData[2], profileData[6], "", "1"), currentUserId);
													else
														friendDatabase.updateFriend(new FriendListItem(userIdTarget,
																profileData[2], profileData[6], "", "1"), currentUserId);
												}
												else if(responsestrings[0].equals("401")){
													addFriendButton.setText(R.string.respond_request);
													UiHelper.handleSessionExpired(getActivity());
												}
												else{
													addFriendButton.setText(R.string.respond_request);
													AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
													UiHelper.showDialogWithText(getResources(), dialog, responsestrings[1]);
												}
											}
											else{
												Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_server),
														Toast.LENGTH_SHORT).show();
												addFriendButton.setText(R.string.respond_request);
											}
										}//end if error
										else{
											addFriendButton.setText(R.string.respond_request);
											UiHelper.showErrorToast(getActivity(), "respond_request", response);
										}
										addFriendButton.setEnabled(true);
									}
								});
							}//end if !destroyed
						}
					};
					thread.start();
			    }//end if networkstate
				else{
					Toast.makeText(getActivity().getApplicationContext(),
				    		getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
				}
		    }
		});
		View delRespondBtn = respondDialog. findViewById(R.id.del_fd_request);
		delRespondBtn.setOnClickListener(new View.OnClickListener(){
		    @Override
			public void onClick(View v) {
		    	networkState = SocialApi.getNetworkType();
			   	if(networkState == 2){
			   		respondDialog.dismiss();
			   		addFriendButton.setText("...");	
			   		addFriendButton.setEnabled(false);
					Thread thread = new Thread() {
						@Override
						public void run() {		
							final String response = SocialApi.respondFriendRequest(userIdTarget, "2");
							if(!destroyed){
								getActivity().runOnUiThread(new Runnable(){
									@Override
									public void run() {
										if(!response.startsWith("Error:")){
											if(response.length() > 0){						
												String[] responsestrings = response.split(";");
												// A deleted request returns the button to "add
												// friend" and removes any cached record, so
												// refreshFollowState would show the add state next
												// time.
												if(responsestrings[0].equals("0")){
													addFriendButton.setText(R.string.add_fd);
													addFriendButton.setOnClickListener(addFriendClickListener);
													if(friendDatabase.getFriend(userIdTarget, currentUserId) != null)
														friendDatabase.deleteFriend(userIdTarget, currentUserId);
												}
												else if(responsestrings[0].equals("401")){
													addFriendButton.setText(R.string.respond_request);
													UiHelper.handleSessionExpired(getActivity());
												}
												else{
													addFriendButton.setText(R.string.respond_request);
													AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
													UiHelper.showDialogWithText(getResources(), dialog, responsestrings[1]);
												}
											}
											else{
												Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_server),
														Toast.LENGTH_SHORT).show();
												addFriendButton.setText(R.string.respond_request);
											}
										}//end if error
										else{
											addFriendButton.setText(R.string.respond_request);
											UiHelper.showErrorToast(getActivity(), "respond_request", response);
										}
										addFriendButton.setEnabled(true);
									}
								});
							}//end if !destroyed
						}
					};
					thread.start();
			    }//end if networkstate
					else{
					Toast.makeText(getActivity().getApplicationContext(),
				    		getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
				}
		    }
		});
		respondDialog.show();
	}
	
	/**
	 * Works only when a cached record exists; status "1" (friends) asks for confirmation first,
	 * while any other status, such as a pending request, is withdrawn at once through the same
	 * unfriend call.
	 */
	private void confirmUnfriend(){
		if(friendDatabase.hasFriend(userIdTarget, currentUserId)){
			FriendListItem item = friendDatabase.getFriend(userIdTarget, currentUserId);
			if(item.getStatus().equals("1")){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setMessage(getResources().getString(R.string.unfriend_confirm));
				alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog,int id) {
				    	dialog.dismiss();
				        requestUnfriend();
				    }
				});
				alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog,int id) {
				    	dialog.dismiss();
				    }
				});
				AlertDialog alertDialog = alertDialogBuilder.create();		
				alertDialog.show();
			}
			else
				requestUnfriend();
		}
	}
	
	/**
	 * Calls the unfriend endpoint; on status "0" the cached record is deleted and the button
	 * returns to sending requests, otherwise the button reads "unfriend" again.
	 */
	private void requestUnfriend(){
		networkState = SocialApi.getNetworkType();
		if(networkState == 2){
			addFriendButton.setText("...");	
			addFriendButton.setEnabled(false);
			Thread thread = new Thread() {
				@Override
				public void run() {		
					final String response = SocialApi.unfriend(userIdTarget);
					if(!destroyed){
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(!response.startsWith("Error:")){
									if(response.length() > 0){						
										String[] responsestrings = response.split(";");
										if(responsestrings[0].equals("0")){
											addFriendButton.setText(R.string.add_fd);
											addFriendButton.setOnClickListener(addFriendClickListener);
											friendDatabase.deleteFriend(userIdTarget, currentUserId);
										}
										else if(responsestrings[0].equals("401")){
											addFriendButton.setText(R.string.unfd);
											UiHelper.handleSessionExpired(getActivity());
										}
										else{
											addFriendButton.setText(R.string.unfd);
											AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
											UiHelper.showDialogWithText(getResources(), dialog, responsestrings[1]);
										}
									}
									else{
										Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_server),
												Toast.LENGTH_SHORT).show();
										addFriendButton.setText(R.string.unfd);
									}
								}//end if error
								else{
									addFriendButton.setText(R.string.unfd);
									UiHelper.showErrorToast(getActivity(), "follow", response);
								}
								addFriendButton.setEnabled(true);
							}						
						});
					}
				}//end run()
			};
			thread.start();
		}//end if networkstate
		else{
			Toast.makeText(getActivity().getApplicationContext(),
		    		getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
		}
	}
	
	/**********activity lifecycle handlers*********/
	@Override
	public void onDestroyView() {
		// Checked by every background thread before posting to the UI thread, so results that
		// arrive after this are dropped.
		destroyed = true;
        super.onDestroyView();
	}
		
	/**
	 * Stores nothing and does not call super, so no fragment state is written to the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle){
	}
		
	/**********Profile actions*********/
	private void setupContactActions(){
		if(url != null && url.length() > 0){
			//plug in http if not already
			if(!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;
			
			urlDragButton.setBackgroundResource(R.drawable.content_link4); 
			urlDragButton.setOnClickListener(new View.OnClickListener(){
			    @Override
				public void onClick(View v) {
			    	UiHelper.openUrl(getActivity(), url);
			    }
			});
			urlDragContainer.setOnClickListener(new View.OnClickListener(){
			    @Override
				public void onClick(View v) {
			    	UiHelper.openUrl(getActivity(), url);
			    }
			});
			urlDragContainer.setBackgroundResource(R.drawable.content_link); 
			
			// Both the small button and its container open the same action; attachPressState
			// mirrors presses on the button onto the container's highlight.
			attachPressState(urlDragButton, urlDragContainer);
		}
		
		if(phone != null && phone.length() > 0){
			telDragButton.setBackgroundResource(R.drawable.content_phone4); 
			telDragButton.setOnClickListener(new View.OnClickListener(){
			    @Override
				public void onClick(View v) {
			    	UiHelper.dialPhone(getActivity(), phone);
			    }
			});
			telDragContainer.setOnClickListener(new View.OnClickListener(){
			    @Override
				public void onClick(View v) {
			    	UiHelper.dialPhone(getActivity(), phone);
			    }
			});
			telDragContainer.setBackgroundResource(R.drawable.content_phone); 
			
			attachPressState(telDragButton, telDragContainer);
		}
		
		if(email !=null && email != null && email.length() > 0){
			//plug in mail protocol if not already
			if(!email.startsWith("mailto:"))
				email = "mailto:" + email;
				
			smsDragButton.setBackgroundResource(R.drawable.content_info4); 
			smsDragButton.setOnClickListener(new View.OnClickListener(){
			    @Override
				public void onClick(View v) {
			    	UiHelper.openUrl(getActivity(), email);
			    }
			});
			smsDragContainer.setOnClickListener(new View.OnClickListener(){
			    @Override
				public void onClick(View v) {
			    	UiHelper.openUrl(getActivity(), email);
			    }
			});
			smsDragContainer.setBackgroundResource(R.drawable.content_info); 
			
			attachPressState(smsDragButton, smsDragContainer);
		}
		
		if(location != null && location.length() > 0){
			mapDragButton.setBackgroundResource(R.drawable.content_gps4); 
			// One listener object is shared by the map button and its container.
			View.OnClickListener mapClickListener = new View.OnClickListener(){
			    @Override
				public void onClick(View v) {
			    	 UiHelper.openMapDefault(getActivity(), location);
			    }
			};
			mapDragButton.setOnClickListener(mapClickListener);
			mapDragContainer.setOnClickListener(mapClickListener);
			mapDragContainer.setBackgroundResource(R.drawable.content_gps); 
			
			attachPressState(mapDragButton, mapDragContainer);
		}
	}

	/**
	 * Marks target as selected while v is pressed or dragged and clears it on any other action;
	 * returning false leaves the event to v's own click handling.
	 */
	private void attachPressState(View v, final View target){
		v.setOnTouchListener(new View.OnTouchListener(){
        	@Override
            public boolean onTouch(View v, MotionEvent event) {
        		if(event.getAction() == MotionEvent.ACTION_DOWN
        				|| event.getAction() == MotionEvent.ACTION_MOVE)
        			target.setSelected(true);
        		else
        			target.setSelected(false);
        		
        		return false;
        	}
        });  
	}
	
	/**
	 * Shows one icon per comma-separated interest code, mapping codes to icons through the "tags"
	 * array in ref_data.txt in the external files directory.
	 */
	private void showInterests(String interests){	    
	    LinearLayout interestingBox =(LinearLayout)headerView.findViewById(R.id.interest_box);	    
	    String[] allInterests = interests.split(",");
	    
	    String filePath = StoragePaths.externalFilesDir + "ref_data.txt";
		String jsons = AppFileUtil.readTextFile(filePath);
		JsonArray tagsArray = null;
		// If the file is missing or not in the expected shape, the exception is swallowed and
		// tagsArray stays null, which is then passed to getIconByCode.
		try { 
			tagsArray = new JsonParser().parse(jsons).getAsJsonObject().get("tags").getAsJsonArray();
		}		
		catch (Exception e) {}
	    
	    
	    // The layout fixes how many icons there are: with "3,7" and five icon slots, two are shown
	    // and three are set INVISIBLE, so they still keep their space. Interests beyond the slot
	    // count are not shown.
	    for(int i = 0; i < interestingBox.getChildCount(); i++){
	    	ImageView interestIcon = (ImageView)interestingBox.getChildAt(i);
	    	if(i < allInterests.length){   		
	    		interestIcon.setVisibility(View.VISIBLE);
	    		UiHelper.loadImage(false, AppFileUtil.getIconByCode(tagsArray, allInterests[i]), interestIcon, allInterests[i]);
	    	}
	    	else
	    		interestIcon.setVisibility(View.INVISIBLE);
	    }
	}
	
}//end ProfileFragment
