/*
 * Shows the stored notifications from one sender to the signed-in user and lets the user open,
 * swipe-delete or bulk-delete them. loadNotifications reads rows from NotificationDbHelper on a
 * background thread, keeps the newest copy of each duplicate, then on the UI thread swaps the
 * result into items and a new adapter. Single deletes come from the swipe menu; bulk deletes come
 * from edit mode, where taps toggle checks and checkedCount totals the matching database rows. Row
 * taps outside edit mode pass the item to UiHelper.handleNotification and mark it read. Scrolling
 * slides the nav bar and tab bar out or back in.
 */
package com.pelvinor.main.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.model.GsonNotificationItem;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.utility.NotificationDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.NotificationAdapter;

import java.util.ArrayList;

/** A fragment that displays a list of notifications. */
public class NotificationFragment extends Fragment {
	private SwipeMenuListView notificationList;
	/**
	 * Decides whether a row tap toggles its check mark or opens the notification.
	 */
	protected boolean editMode = false;
	/**
	 * Set to null in onDestroyView; the loader's UI callback then leaves it null, and the delete
	 * handlers check it before use.
	 */
	private ArrayList<GsonNotificationItem> items;
	private NotificationAdapter adapter;
	private NotificationDbHelper store;
	private Main mainActivity;
	private Button editButton;
	private Button backButton;
	private Button confirmButton;
	private RelativeLayout navBar;
	private RelativeLayout deleteBackground;
	private ProgressBar progressBar;
	private static NotificationFragment instance;
	/**
	 * User id from preferences; it scopes the table and every store query and delete.
	 */
	private String ownerId = "";
	private String senderId = "";
	private TextView senderNameView;
	/**
	 * Counts database rows, not list entries: one deduplicated entry can stand for several rows,
	 * so checking it adds the full row count.
	 */
	private int checkedCount = 0;
	
	// For hiding the nav bar and the tab bar when the user scrolls the list view.
	private int lastScrollPosition = 90;
	/**
	 * True while the nav bar is slid out, so each slide animation runs only once per direction
	 * change.
	 */
	private boolean hidden = false;
	
	// Number of scroll events ignored before the bars start reacting to scrolling.
	private int scrollEventCount = 0;
	
	/** Reloads the notifications of the current fragment instance, if any. */
	public static void reloadNotifications() {
		// Holds the last created view's fragment until its view is destroyed, so callers outside
		// it can trigger a reload; otherwise does nothing.
		if (instance != null) instance.loadNotifications();
	}
	
	/**
	 * Returns true for an empty list as well.
	 */
	private boolean allItemsChecked() {
		for (GsonNotificationItem item : items) {
			if (!item.getIsChecked()) return false;
		}
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notification_system2, container, false);
		setRetainInstance(true);
		
		// The hosting activity must have a Main as its parent activity, or this cast fails.
		mainActivity = (Main) getActivity().getParent();
		mainActivity.getTabWidget().setVisibility(View.VISIBLE);
		TabBarVisibility.setTabBarVisible(true);
		
		initViews(view);
		loadNotifications();
		// Set after the load has started, so a reload requested before this point is not run.
		instance = this;
		return view;
	}
	
	/**
	 * Truncates toward zero; on a screen with density 2.0, 90 dp gives 180 px.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	private void initViews(View view) {
		items = new ArrayList<GsonNotificationItem>();
		store = new NotificationDbHelper(getActivity().getApplicationContext());
		
		ownerId = PreferenceUtils.getUserId();
		// Run before any load or delete so the owner's table exists.
		store.createTable(ownerId);
		
		// Requires a "senderId" argument; it limits the load to that sender.
		senderId = getArguments().getString("senderId");
		senderNameView = (TextView)view.findViewById(R.id.notification);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		
		notificationList = (SwipeMenuListView)view.findViewById(R.id.list);
		// Each row gets one red 90 dp "Delete" item with no icon, so the click handler only
		// receives index 0.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFD, 0x3B, 0x2F)));
				
				deleteItem.setWidth(dpToPx(90));
				deleteItem.setIcon((Drawable) null);
				deleteItem.setTitle("Delete");
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setTitleSize(18);
				
				menu.addMenuItem(deleteItem);
			}
		};
		
		notificationList.setMenuCreator(creator);
		notificationList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
					case 0:
						final GsonNotificationItem notification = adapter.getNotificationItem(position);
						
						AlertDialog dialog = new AlertDialog.Builder(mainActivity).create();
						// The confirm text reuses the bulk-delete strings with a fixed count of 1.
						dialog.setMessage(getResources().getString(R.string.del_multi_confirm) + "1" + getResources().getString(R.string.del_multi_confirm2));
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Rows are matched by JSON-encoded title and content plus sender
								// and owner id, the same key that edit mode counts with.
								store.deleteByTitleContentSender(
										new com.google.gson.Gson().toJson(notification.getTitle()),
										new com.google.gson.Gson().toJson(notification.getContent()),
										notification.getSenderId(),
										ownerId
										);
								// The view may be destroyed while the dialog is open, which leaves
								// items null.
								if (items != null) items.remove(notification);
								if (adapter != null) adapter.notifyDataSetChanged();
							}
						});
						
						dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.no), 
								new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	dialog.dismiss();
						    }
						});
						
						dialog.show();
						break;
				}
				
				return false;
			}
		});
		
		notificationList.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
		notificationList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override public void onSwipeStart(int position) {/** Intentionally left blank. */}
			@Override public void onSwipeEnd(int position) {/** Intentionally left blank. */}
		});
		
		notificationList.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
			@Override public void onMenuOpen(int position) {/** Intentionally left blank. */}
			@Override public void onMenuClose(int position) {/** Intentionally left blank. */}
		});

		// Starts on an empty list; loadNotifications replaces it with an adapter over items.
		adapter = new NotificationAdapter(getActivity().getApplicationContext(), new ArrayList<GsonNotificationItem>());
		notificationList.setAdapter(adapter);
		confirmButton = (Button)view.findViewById(R.id.confirm);
		deleteBackground = (RelativeLayout)view.findViewById(R.id.del_bg);
		navBar = (RelativeLayout)view.findViewById(R.id.navbar);
		backButton = (Button)view.findViewById(R.id.back);
		
		notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (editMode) {
					// Check or uncheck the selected item.
					GsonNotificationItem item = items.get(position);
					// The check is flipped before the branch below, so the branch reads the new
					// state.
					item.setIsChecked(!item.getIsChecked());
					
					adapter.notifyDataSetChanged();
					
					if (item.getIsChecked() == true) {
						// A checked entry backed by 2 rows raises checkedCount by 2, and the
						// confirm dialog then says 2.
						checkedCount += store.countByTitleContentSender(
								new com.google.gson.Gson().toJson(item.getTitle()),
								new com.google.gson.Gson().toJson(item.getContent()),
								item.getSenderId(),
								ownerId
								);
					} else {
						checkedCount -= store.countByTitleContentSender(
								new com.google.gson.Gson().toJson(item.getTitle()),
								new com.google.gson.Gson().toJson(item.getContent()),
								item.getSenderId(),
								ownerId
								);
					}
				} else {
					// Stops taps on positions outside the list and taps after the view is
					// destroyed.
					if (position >= 0 && items != null && items.size() > position && items.get(position) != null) {
						GsonNotificationItem item = items.get(position);

						// The id must be a decimal integer string, or parseInt throws.
						NotificationItem dbItem = new NotificationItem(
								Integer.parseInt(item.getId()),
								item.getType(),
								new com.google.gson.Gson().toJson(item.getTitle()),
								new com.google.gson.Gson().toJson(item.getContent()),
								item.getActionCode(),
								new com.google.gson.Gson().toJson(item.getActionParam())
								);
						
						dbItem.setStatus(item.getStatus());
						dbItem.setTime(item.getTime());
						dbItem.setSenderId(item.getSenderId());
						dbItem.setSenderName(item.getSenderName());
						dbItem.setNotifId(item.getNotifId());
						dbItem.setProfileImgURL(item.getProfileImgURL());
						
						UiHelper.handleNotification(NotificationFragment.this, dbItem);
						
						// Update the status of this notification.
						item.setStatus("1");
						// Saved for this owner so the read status survives the next reload.
						store.updateGsonNotification(item, ownerId);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		
		notificationList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {/** Intentionally left blank. */}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Index just past the last visible row; 5 visible rows starting at row 8 give 13.
				int currentPosition = firstVisibleItem + visibleItemCount;
				
				// The first four events after a reset only raise the counter. The fifth event is
				// compared with the starting value 90, so a short list reads as an upward scroll
				// and the bars stay shown.
				if (scrollEventCount > 3) {
					if (currentPosition > lastScrollPosition) {
						if (!hidden) {
							navBar.startAnimation(UiHelper.slideOutTopAnim);
							TabBarVisibility.setTabBarVisible(false);
						}
						hidden = true;
					} else if (currentPosition < lastScrollPosition) {
						if (hidden) {
							navBar.startAnimation(UiHelper.slideInTopAnim);
							TabBarVisibility.setTabBarVisible(true);
						}
						hidden = false;
					}
					
					// Equal positions leave hidden unchanged, but the position is still stored.
					lastScrollPosition = currentPosition;
				} else {
					scrollEventCount++;
				}
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses Main's static instance instead of the field and switches to the tab at
				// index 1.
				Main mainActivity = Main.getInstance();
				if (mainActivity != null) {
					TabHost tabHost = mainActivity.getTabHost();
					if (tabHost != null) tabHost.setCurrentTab(1);
				}
			}
		});
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing checked the button does nothing.
				if (checkedCount > 0) {
					AlertDialog dialog = new AlertDialog.Builder(mainActivity).create();
					dialog.setMessage(getResources().getString(R.string.del_multi_confirm) + checkedCount + getResources().getString(R.string.del_multi_confirm2));
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// When every list entry is checked, every row for this sender is
							// deleted in one call and the screen is closed with a back press.
							if (allItemsChecked()) {
								// One call removes every row from this sender; setEditMode below
								// still runs afterwards.
								store.deleteBySender(senderId, ownerId);
								getActivity().onBackPressed();
							} else {
								GsonNotificationItem item;
								for (int i = 0; i < items.size(); ++i) {
									item = items.get(i);
									if (item.getIsChecked() == true) {
										store.deleteByTitleContentSender(
												new com.google.gson.Gson().toJson(item.getTitle()),
												new com.google.gson.Gson().toJson(item.getContent()),
												item.getSenderId(),
												ownerId
												);
										items.remove(item);
										// Stepping back keeps the element that shifts into slot i
										// from being skipped; removing slot 2 of 5 moves the old
										// slot 3 into slot 2, which is checked next.
										i--;
									}
								}
							}
							
							// Runs after either branch, clearing checks and the count and
							// redrawing the shared list.
							setEditMode(false);
						}
					});
					
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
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

	/**
	 * Both directions reset checkedCount to 0, so the count only covers checks made during the
	 * current edit session.
	 */
	protected void setEditMode(boolean state) {
		if (state) {
			// Enter the edit mode.
			confirmButton.setVisibility(View.VISIBLE);
			editButton.setText(R.string.cancel);
			deleteBackground.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
			
			checkedCount = 0;
			if (adapter != null) adapter.notifyDataSetChanged();
		} else {
			// Exit the edit mode.
			confirmButton.setVisibility(View.GONE);
			editButton.setText(R.string.edit);
			backButton.setVisibility(View.VISIBLE);
			deleteBackground.setVisibility(View.GONE);
			
			// Uncheck all notifications.
			if (items != null) {
				for (GsonNotificationItem item : items) {
					if (item.getIsChecked() == true) {
						item.setIsChecked(false);
					}
				}
			}
			
			checkedCount = 0;
			if (adapter != null) adapter.notifyDataSetChanged();
		}
		
		// Assigned last, after the views and checks are updated.
		editMode = state;
	}
	
	/**
	 * Queries on a new thread and posts the result back to the UI thread, so it does not block the
	 * UI and can finish after the view is gone.
	 */
	private void loadNotifications() {
		new Thread() {
			@Override
			public void run() {
				ArrayList<GsonNotificationItem> dbItems = (ArrayList<GsonNotificationItem>)store.loadGsonNotifications(ownerId, senderId);
				final ArrayList<GsonNotificationItem> loaded = new ArrayList<GsonNotificationItem>();
				
				// Remove duplicated (old) items when adding to list.
				for (GsonNotificationItem item : dbItems) {
					// Duplicates are judged by the item's equals method. Of two copies timed 1000
					// and 2000, the 2000 copy is kept, so each time must parse as a long.
					if (!loaded.contains(item)) loaded.add(item);
					else {
						if (loaded.contains(item)) {
							int idx = loaded.indexOf(item);
							GsonNotificationItem existingItem = loaded.get(idx);
							
							if (Long.parseLong(item.getTime()) > Long.parseLong(existingItem.getTime()))
									loaded.set(idx, item);
						}
					}
				}
				
				// Workaround for the case when a left over row with NULL content remains.
				if (loaded.size() == 1 && loaded.get(0).getContent() == null) loaded.remove(0);
				
				// If the fragment is already detached the result is dropped and the progress bar
				// stays shown.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A null items means the view was destroyed, so the result is not
							// kept.
							if (items != null) items = loaded;
							if (items != null && items.size() == 0) {
								Toast.makeText(getActivity(), getResources().getString(R.string.no_notification), Toast.LENGTH_SHORT).show();
							} else if (items != null) {
								// The header shows the first item's sender name, since the query
								// is limited to one sender.
								senderNameView.setText(items.get(0).getSenderName());
								
								if (getActivity() != null) {
									// The adapter wraps the same list object as items, so the
									// removals in the delete handlers show up after
									// notifyDataSetChanged.
									adapter = new NotificationAdapter(getActivity().getApplicationContext(), items);
									notificationList.setAdapter(adapter);
								}
							}
							
							// Hidden whether or not any notifications were found.
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		}.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Clears the scroll tracking so the bars react to scrolling from a fresh start, with the
		// tab bar forced visible.
		resetScrollState();
		mainActivity.getTabWidget().setVisibility(View.VISIBLE);
		TabBarVisibility.setTabBarVisible(true);
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		// Clearing items marks the view as gone for the pending loader and any dialog still open.
		items = null;
		// Cleared only while this fragment is still the registered instance, so a newer instance
		// is never removed.
		if (instance == this) instance = null;
		
		super.onDestroyView();
	}
	
	private void resetScrollState() {
		lastScrollPosition = 90;
		hidden = false;
		scrollEventCount = 0;
	}
}
