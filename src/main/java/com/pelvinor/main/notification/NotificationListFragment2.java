/*
 * Shows one user's notifications in a swipeable list and lets the user open them or select several
 * for deletion. It works inside a NotificationTabsFragment parent, whose buttons, top bar and
 * shared notification list it uses. setupViews wires all listeners once the view is created.
 * loadItems takes the parent's list on a worker thread, rebinds the adapter on the UI thread and
 * starts UserInfoTask to fill in missing sender details. The selection flag, selectedCount and
 * every item's checked state are kept in step by setSelectionMode, which onPause also calls so a
 * half-finished selection never outlives the screen.
 */
package com.pelvinor.main.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.model.UserItem;
import com.pelvinor.utility.NotificationDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.adapter.NotificationAdapter2;

import java.util.ArrayList;

@Deprecated
public class NotificationListFragment2 extends Fragment
{
	private SwipeMenuListView   listView;
	private NotificationAdapter2 adapter;
	private RelativeLayout deleteBackground;
	private ProgressBar progressBar;
	private ArrayList<NotificationItem> items;
	private NotificationDbHelper dbHelper;
	private Main parentActivity;
	private String userId = "";
	/**
	 * True while rows toggle checkmarks instead of opening notifications; setSelectionMode is the
	 * only method that assigns it from its argument.
	 */
	protected boolean inSelectionMode = false;
	/**
	 * Number of checked rows; the confirm button is shown only while this is above zero.
	 */
	private int selectedCount = 0;	
	/**
	 * Row index past the last visible row at the previous scroll event; starts at 90 and is
	 * restored by resetScrollState.
	 */
	private int scrollThreshold = 90;
	private boolean topBarHidden = false;
	/**
	 * Counts the early onScroll calls that are ignored before the top bar reacts to scrolling.
	 */
	private int scrollCount= 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notification, container, false);
		// The hosting activity is nested, so the tab widget belongs to its parent, which must be a
		// Main.
		parentActivity = (Main) getActivity().getParent();
		parentActivity.getTabWidget().setVisibility(View.VISIBLE);
		setupViews(view);
		return view;
	}

	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	private void setupViews(View view){
		dbHelper = new NotificationDbHelper(getActivity().getApplicationContext());
		userId = PreferenceUtils.getUserId();		
		// Makes sure the per-user notification table exists before any click marks, updates or
		// deletes rows.
		dbHelper.createTable(userId);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		listView = (SwipeMenuListView) view.findViewById(R.id.list);
		SwipeMenuCreator creator = new SwipeMenuCreator(){

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// Converts 90 dp into pixels for this screen's density, so the delete button has
				// the same physical width on every device.
				deleteItem.setWidth(dpToPx(90));
				deleteItem.setIcon(R.drawable.delete);
				menu.addMenuItem(deleteItem);
			}

		};	
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					break;
				}
				// Returning false lets the library close the menu after a tap; the delete item
				// does nothing else here.
				return false;
			}
		});
		// set SwipeListener
		listView.setSwipeDirection(1);
		listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {
			}
		});
		listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {

			@Override
			public void onMenuOpen(int position) {
			}

			@Override
			public void onMenuClose(int position) {
			}
		});

		// Starts with an empty list so the view can render at once; loadItems later swaps in a new
		// adapter that holds the real items.
		adapter = new NotificationAdapter2(getActivity(), R.layout.notification_item, new ArrayList<NotificationItem>());
		listView.setAdapter(adapter);
		deleteBackground = (RelativeLayout)view.findViewById(R.id.del_bg);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(inSelectionMode){
					// Rows before headerCount cannot be selected.
					if(position>=NotificationTabsFragment.headerCount){
						NotificationItem item = items.get(position);
						item.setChecked(!item.isChecked());
						adapter.notifyDataSetChanged();
						if(item.isChecked()){
							selectedCount++;
						}else{
							selectedCount--;
						}
						// Only the moves to zero and to one change the confirm button; counts of
						// two or more leave it visible.
						if(selectedCount == 0){
							((NotificationTabsFragment)getParentFragment()).confirmButton.setVisibility(View.GONE);
						}else if(selectedCount ==1){
							((NotificationTabsFragment)getParentFragment()).confirmButton.setVisibility(View.VISIBLE);
						}
					}
				}else{
					NotificationItem item = items.get(position);
					// Types "1" and "2" are grouped by sender, so all of that sender's messages
					// are marked read and a NotificationFragment for that sender opens in tab "B".
					if(item.getType().equals("1")||item.getType().equals("2")){
						dbHelper.markRead(userId, item.getSenderId());
						Bundle bundle = new Bundle();
						bundle.putString("senderId", item.getSenderId());
						NotificationFragment nf = new NotificationFragment();
						nf.setArguments(bundle);
						UiHelper.notifyFragmentTab(nf, "B");
					}else{						
						// Other types run their own action and are then written back to the
						// database, which keeps any state the action changed.
						UiHelper.handleNotification(NotificationListFragment2.this, item);
						dbHelper.updateNotification(item, userId);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// This is one past the last visible row, not the first row. For example, first 10
				// with 8 visible gives 18.
				int currentFirstVisibleItem = firstVisibleItem + visibleItemCount;
				// The first four scroll events only increase scrollCount, so the layout pass on a
				// new list cannot hide the bar.
				if(scrollCount>3){
					// Growing past the last value means scrolling down. For example, going from 18
					// to 20 hides the bar once, and the topBarHidden flag stops the animation from
					// running again.
					if (currentFirstVisibleItem > scrollThreshold) {
						if(!topBarHidden){
							((NotificationTabsFragment)getParentFragment()).getTopBar().startAnimation(UiHelper.slideOutTopAnim);
							// topBarHidden is still false here, so the tab bar is hidden together
							// with the top bar.
							TabBarVisibility.setTabBarVisible(topBarHidden);
						}
						topBarHidden = true;
					}else if (currentFirstVisibleItem < scrollThreshold) {
						if(topBarHidden){
							((NotificationTabsFragment)getParentFragment()).getTopBar().startAnimation(UiHelper.slideInTopAnim);
							// topBarHidden is still true here, so the tab bar is shown again.
							TabBarVisibility.setTabBarVisible(topBarHidden);
						}
						topBarHidden = false;
					}
					// Moving the threshold along makes each event compare with the one before it;
					// equal values change nothing.
					scrollThreshold = currentFirstVisibleItem;
				}else{
					scrollCount++;	
				}
			}
		});
		((NotificationTabsFragment)getParentFragment()).deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The field is flipped first and then passed in, so setSelectionMode sees the new
				// state.
				inSelectionMode = !inSelectionMode;
				setSelectionMode(inSelectionMode);
			}
		});
		((NotificationTabsFragment)getParentFragment()).confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(selectedCount>0){
					AlertDialog dialog = new AlertDialog.Builder(parentActivity).create();
					// The count goes between two localized strings to build the confirmation
					// message.
					dialog.setMessage(getResources().getString(R.string.del_multi_confirm)+selectedCount+getResources().getString(R.string.del_multi_confirm2));
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							NotificationItem item;
							for (int i = 0; i < items.size(); i++) {
								item = items.get(i);
								if (item.isChecked()) {
									// A type "2" row stands for all of one sender's messages, so
									// all of them are deleted; other rows are deleted by their own
									// id.
									if(item.getType().equals("2")){
										dbHelper.deleteBySender(item.getSenderId(),userId);
									}else{
										dbHelper.deleteById(item.getId(), userId);
									}
									items.remove(item);
									// Removing an element moves the next one into index i, so
									// stepping back keeps it from being skipped.
									i--;
								}
							}
							// Leaves selection mode, which resets selectedCount and refreshes the
							// adapter so the removed rows disappear.
							setSelectionMode(false);	
						}
					});

					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});
	}

	protected void setSelectionMode(boolean inSelectionMode) {
		if(inSelectionMode){
			// The parent can be null during teardown, such as when onPause runs; only the button
			// calls here are guarded.
			if(getParentFragment()!=null){
				((NotificationTabsFragment)getParentFragment()).deleteButton.setText(R.string.cancel);
			}
			deleteBackground.setVisibility(View.VISIBLE);
			((NotificationTabsFragment)getParentFragment()).backButton.setVisibility(View.GONE);	
			selectedCount = 0;
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}else{
			if(getParentFragment()!=null){
				((NotificationTabsFragment)getParentFragment()).confirmButton.setVisibility(View.GONE);				
				((NotificationTabsFragment)getParentFragment()).backButton.setVisibility(View.VISIBLE);
				((NotificationTabsFragment)getParentFragment()).deleteButton.setText(R.string.edit);				
			}
			deleteBackground.setVisibility(View.GONE);
			// Unchecks every row so that entering selection mode again starts with nothing
			// checked.
			if(items!=null){
				for (NotificationItem item : items) {
					if(item.isChecked()){
						item.setChecked(false);
					}
				}
			}
			selectedCount = 0;
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
		this.inSelectionMode = inSelectionMode;
	}

	private void loadItems(){
		new Thread(){		
			public void run() {
				if(items==null){
					// Reuses the parent's list object, so changes here, such as deletions and
					// filled-in sender details, are seen by the parent too.
					items = ((NotificationTabsFragment)getParentFragment()).getNotifications(1);
				}
				new UserInfoTask().execute();		
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable() {							
						public void run() {
							if(getActivity()!=null){
								// The adapter is replaced with one that uses the system-item
								// layout and the loaded list.
								adapter = new NotificationAdapter2(getActivity(), R.layout.notification_system_item, items);
								listView.setAdapter(adapter);
								// When the list holds no rows beyond the header count, there is
								// nothing to delete, so the edit button is hidden.
								if(items != null && items.size()<=NotificationTabsFragment.headerCount){
									((NotificationTabsFragment)getParentFragment()).deleteButton.setVisibility(View.GONE);
								}else{
									((NotificationTabsFragment)getParentFragment()).deleteButton.setVisibility(View.VISIBLE);
								}							
							}
							progressBar.setVisibility(View.GONE);							
						}
					});
				}				
			};
		}.start();
	}

	@Override
	public void onDestroyView() {
		// Clearing the list makes the next onResume load it again from the parent.
		items=null;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		setSelectionMode(false);
	}

	@Override
	public void onResume() {
		// Loads only if no list is held and the parent has finished its own load; otherwise the
		// parent's list would still be empty or half built.
		if(items==null&&!((NotificationTabsFragment)getParentFragment()).loading){
			loadItems();
		}
		// Brings back a top bar that scrolling had hidden before resetScrollState clears the flag.
		if(topBarHidden){
			((NotificationTabsFragment)getParentFragment()).getTopBar().startAnimation(UiHelper.slideInTopAnim);
		}
		resetScrollState();
		parentActivity.getTabWidget().setVisibility(View.VISIBLE);
		super.onResume();
	}
	
	private void resetScrollState() {
		scrollThreshold = 90;
		topBarHidden = false;
		scrollCount=0;		
	}

	public void refresh(){
		adapter.notifyDataSetChanged();
	}

	// Fills in missing sender names and profile images for type 2 items
	private class UserInfoTask extends AsyncTask<Integer, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(Integer... params) {
			// The result tells onPostExecute whether any row was written back.
			boolean changed = false;
			if(items!=null){
				int itemCount = items.size();
				NotificationItem item;
				String userIds = "";
				String positions = "";
				ArrayList<NotificationItem> targets = new ArrayList<NotificationItem>();
				for (int i = 0; i < itemCount; i++) {
					item = items.get(i);
					if(item.getType().equals("2")){
						if(item.getProfileImgURL()==null||item.getProfileImgURL().isEmpty()||item.getSenderName()==null||item.getSenderName().isEmpty()){
							targets.add(item);
							// Sender ids and list positions are built in the same order, for
							// example "a,b" with "3,7", so the i-th position belongs to
							// targets.get(i).
							if(userIds.isEmpty()){
								userIds = item.getSenderId();
								positions = i+"";
							}else{
								userIds += ","+item.getSenderId();
								positions += ","+i;
							}
						}
					}
				}
				if(!userIds.isEmpty()){
					// The result is keyed by list position, taken from the positions string.
					SparseArray<UserItem> userInfo = SocialApi.loadUsersInfo(userIds, positions);
					if(userInfo.size()>0){
						String[] pos = positions.split(",");
						for (int i = 0; i < pos.length; i++) {
							int index = Integer.parseInt(pos[i]);
							UserItem u = userInfo.get(index);
							NotificationItem i2 = targets.get(i);
							// Name and image are copied only when the returned user matches the
							// sender. The row is saved and counted as changed either way.
							if(u.getUserid().equals(i2.getSenderId())){
								i2.setSenderName(u.getUsername());
								i2.setProfileImgURL(u.getUrl());
							}
							dbHelper.updateNotification(i2, userId);
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			if(adapter!=null){
				if(changed){
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
}
