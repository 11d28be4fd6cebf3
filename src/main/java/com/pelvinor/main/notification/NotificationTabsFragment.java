/*
 * Builds the merged notification list for the current user and hosts the list screen that shows
 * it. The list combines system notifications from a file with ones stored in the database. A
 * static instance and a static child FragmentManager let other code call refresh() or
 * showFragment() without a reference, but instance is set only between onCreateView/onResume and
 * onPause. Each resume clears pending push messages and rebuilds the list on a worker thread. The
 * result is then handed to a visible NotificationListFragment. Child fragments read the public
 * buttons, topBar, loading and getNotifications directly.
 */
package com.pelvinor.main.notification;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.pelvinor.GCMIntentService;
import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.NotificationDbHelper;
import com.pelvinor.utility.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NotificationTabsFragment extends Fragment{

	private NotificationListFragment summaryFragment = new NotificationListFragment();

	/**
	 * Set from getChildFragmentManager in onCreateView, so showFragment works only after a view
	 * has been created.
	 */
	public static FragmentManager fragmentManager;

	private NotificationDbHelper dbHelper;
	private Context appContext;
	private ArrayList<NotificationItem> notifications;

	/**
	 * Number of system notifications at the front of the merged list. Only these leading entries
	 * are checked when merging type 1 and 2 items by sender.
	 */
	static int friendCount = 0;
	static int headerCount = 0;
	private String userId = "";
	/**
	 * Stays true until the first loadNotifications finishes; child lists wait for it before
	 * reading the list.
	 */
	public boolean loading = true;

	public static void refresh() {
		// Runs the load on the calling thread, and only while a fragment is between resume and
		// pause.
		if (instance != null) {
			instance.loadNotifications();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notification_fa_main, container, false);
		// The fragment object is kept across configuration changes, so its list and fields survive
		// while the view is rebuilt.
		setRetainInstance(true);
		fragmentManager = getChildFragmentManager();
		userId = PreferenceUtils.getUserId();
		appContext = getActivity().getApplicationContext();
		dbHelper = new NotificationDbHelper(appContext);
		dbHelper.createTable(userId);

		topBar = (RelativeLayout) view.findViewById(R.id.top_bar);

		bindViews(view);

		NotificationTabsFragment.showFragment(summaryFragment);
		instance = this;
		return view;
	}

	public static void showFragment(Fragment fragment) {
		replaceFragment(fragment, true);
	}

	private static void replaceFragment(Fragment fragment, boolean isCool) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.simple_fragment, fragment);
		transaction.commit();
	}

	public Button deleteButton;
	public Button backButton;
	public Button confirmButton;

	private void bindViews(View view) {
		deleteButton = (Button) view.findViewById(R.id.delete);
		confirmButton = (Button) view.findViewById(R.id.confirm);

		backButton = (Button) view.findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns to the first tab of Main's TabHost when one is available.
				Main main = Main.getInstance();
				if (main != null) {
					TabHost tabHost = main.getTabHost();
					if (tabHost != null) {
						tabHost.setCurrentTab(0);
					}
				}
			}
		});
	}

	private static NotificationTabsFragment instance = null;

	@Override
	public void onPause() {
		instance = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		// Opening this screen clears the push messages that were waiting, before the list is
		// reloaded.
		GCMIntentService.messages.clear();
		instance = this;
		new Thread() {

			@Override
			public void run() {
				loadNotifications();
			}

		}.start();
		super.onResume();
	}

	/**
	 * Synchronized so that refresh() and the resume thread cannot build the list at the same time.
	 */
	private synchronized void loadNotifications() {
		List<NotificationItem> notifications = dbHelper.loadNotifications(userId);
		List<NotificationItem> systemNotifications = AppFileUtil.loadNotificationItems();
		this.notifications = new ArrayList<NotificationItem>();
		NotificationItem item;
		CacheDbHelper ch = new CacheDbHelper(appContext);
		ch.createFriendTable(userId);

		if (systemNotifications != null) {
			for (NotificationItem notificationItem : systemNotifications) {
				if (ch.isFriendOnline(notificationItem.getSenderId(), userId)) {
					notificationItem.setFriend(true);
				} else {
					notificationItem.setFriend(false);
				}
				this.notifications.add(notificationItem);
			}
		}

		// Everything added so far is a system notification; the stored items are merged after
		// these.
		friendCount = this.notifications.size();

		// Merge stored notifications; types 1 and 2 update an existing entry of the same sender
		for (int i = 0; i < notifications.size(); i++) {
			item = notifications.get(i);
			// Each stored type must be a numeric string; parseInt throws on any other value.
			int type = Integer.parseInt(item.getType());
			String senderId = "";
			JSONObject jsonObject;

			switch (type) {
			case 1:
				senderId = item.getSenderId();
				break;
			case 2:
				senderId = item.getSenderId();
				break;
			// For types 3, 4, 5 and 7 the sender comes from JSON fields, and parse errors leave it
			// empty. That makes the friend check fail, so the item is kept as a non-friend.
			case 3:
				try {
					jsonObject = new JSONObject(item.getActionParam());
					senderId = jsonObject.getString("userIdFollow");
				} catch (Exception e) {
				}
				break;
			case 4:
			case 5:
				try {
					jsonObject = new JSONObject(item.getActionParam());
					senderId = jsonObject.getJSONArray("users").getJSONObject(0).getString("userId");
				} catch (Exception e) {
				}
				break;
			case 7:
				try {
					jsonObject = new JSONObject(item.getContent());
					senderId = jsonObject.getString("userid");
				} catch (Exception e) {
				}
				break;
			}

			if (senderId != null && ch.isFriendOnline(senderId, userId)) {
				item.setFriend(true);
				if (item.getType().equals("1") || item.getType().equals("2")) {
					boolean friendExisted = false;
					// Later copies of a sender overwrite earlier ones, so the last stored item of
					// a sender sets that sender's leading system entry.
					for (int j = 0; j < friendCount; j++) {
						NotificationItem i2 = this.notifications.get(j);
						if (i2.getSenderId().equals(item.getSenderId())) {
							i2.setSenderName(item.getSenderName());
							i2.setProfileImgURL(item.getProfileImgURL());
							i2.setNotifId(item.getNotifId());
							i2.setTime(item.getTime());
							i2.setActionCode(item.getActionCode());
							i2.setActionParam(item.getActionParam());
							i2.setContent(item.getContent());
							i2.setTitle(item.getTitle());
							i2.setStatus(item.getStatus());
							friendExisted = true;
						}
					}
					if (!friendExisted) {
						this.notifications.add(item);
					}
				} else {
					this.notifications.add(item);
				}
			} else {
				item.setFriend(false);
				if (item.getType().equals("1") || item.getType().equals("2")) {
					boolean friendExisted = false;
					for (int j = 0; j < friendCount; j++) {
						if(this.notifications.size()>j){
							NotificationItem i2 = this.notifications.get(j);
							if (i2.getSenderId().equals(item.getSenderId())) {
								i2.setSenderName(item.getSenderName());
								i2.setProfileImgURL(item.getProfileImgURL());
								i2.setNotifId(item.getNotifId());
								i2.setTime(item.getTime());
								i2.setActionCode(item.getActionCode());
								i2.setActionParam(item.getActionParam());
								i2.setContent(item.getContent());
								i2.setTitle(item.getTitle());
								i2.setStatus(item.getStatus());
								friendExisted = true;
							}
						}
					}
					if (!friendExisted) {
						if (item.getType().equals("2")) {
							String content = item.getContent();
							// Entries without content are dropped once expired
							if ((content != null && !content.isEmpty()) || !MediaUtils.isExpired(item.getTime())) {
								this.notifications.add(item);
							} else {
								dbHelper.deleteById(item.getId(), userId);
							}
						}else{
							this.notifications.add(item);
						}
					}
				} else {
					this.notifications.add(item);
				}

			}
		}

	    // Only a NotificationListFragment that is showing gets the new list; other child fragments
	    // are left as they are.
	    Fragment f = fragmentManager.findFragmentById(R.id.simple_fragment);
	    if ((f instanceof NotificationListFragment)) {
	       ((NotificationListFragment)f).setNotifications(this.notifications);
	    }

		loading = false;
	}

	 public ArrayList<NotificationItem> getNotifications(int type)
	  {
	    // Returns the list object itself rather than a copy, so callers share it and see every
	    // later change made to it.
	    return notifications;
	  }

	private RelativeLayout topBar;

	protected RelativeLayout getTopBar() {
		return topBar;
	}

}
