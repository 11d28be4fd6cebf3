/*
 * Shows address-book contacts in a list and lets the user follow, unfollow or send a friend
 * request to those who have a user id. getView uses a row holder and stores the row position in
 * each view's tag, and every click handler reads that tag to find its contact. Each action
 * disables the tapped icon and calls SocialApi on a background thread. It then handles the reply
 * on the UI thread and writes the outcome to the local CacheDbHelper store. notifyDataSetChanged
 * then rebinds the rows, and getView re-reads that store to choose the icon, the listener and the
 * visibility.
 */
package com.pelvinor.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.model.ContactsItem;
import com.pelvinor.model.FriendListItem;
import com.pelvinor.model.UserItem;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;


import java.util.ArrayList;

public class ContactsAdapter extends ArrayAdapter<ContactsItem> {

	private ArrayList<ContactsItem> contacts;
	private Activity activity;
	/**
	 * Shared across getView calls and reset on each one; it only carries the holder of the row
	 * being bound.
	 */
	private ContactsHolder holder;
	/**
	 * Overwritten on every click; requests are sent only when SocialApi.getNetworkType returns 2.
	 */
	private int networkStatus;
	private String currentUserId;
	/**
	 * Local cache queried during every bind to decide follow and friend state, and updated after
	 * each successful request.
	 */
	private CacheDbHelper friendStore;
	
	public ContactsAdapter(Activity activity, int resource,
			ArrayList<ContactsItem> objects) {
		super(activity, resource, objects);
		contacts = objects;
		this.activity = activity;
		
		currentUserId = PreferenceUtils.getUserId();
		
		friendStore = new CacheDbHelper(this.activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		holder = null;
		// Read before the view is recycled, so the item is bound even when convertView is reused.
		final ContactsItem currentItem = contacts.get(position);
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.contacts_item, null);
			
			holder = new ContactsHolder();
			
			holder.usernameView = (TextView) view.findViewById(R.id.username);
			holder.contactsNameView = (TextView) view.findViewById(R.id.contacts_name);
			holder.avatarView = (ImageView) view.findViewById(R.id.iv);
			holder.followView = (ImageView) view.findViewById(R.id.follow);
			
			holder.addFriendView = (ImageView) view.findViewById(R.id.add_fd);
			// Attached once when the row is inflated; the listener finds its contact through the
			// view's position tag, so it stays correct after recycling.
			holder.addFriendView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddFriendDialog(v);
				}
			});
			
			holder.inviteView = (ImageView) view.findViewById(R.id.invite);
			
			view.setTag(holder);
		} else {
			holder = (ContactsHolder) view.getTag();
		}
		
		// Positions are re-tagged on every bind because a recycled row may have belonged to a
		// different position.
		holder.usernameView.setTag(position);
		holder.contactsNameView.setTag(position);
		holder.avatarView.setTag(position);
		holder.followView.setTag(position);
		holder.addFriendView.setTag(position);
		holder.inviteView.setTag(position);
		
		holder.contactsNameView.setText(currentItem.getName());
		
		// An entry with status "0" shows only the contact name and the invite view; the avatar,
		// user name, follow and add-friend views are hidden.
		if (currentItem.getStatus().equals("0")) {
			holder.avatarView.setVisibility(View.GONE);
			holder.usernameView.setVisibility(View.GONE);
			holder.inviteView.setVisibility(View.VISIBLE);
			
			holder.followView.setVisibility(View.GONE);
			holder.addFriendView.setVisibility(View.GONE);
		} else {
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.usernameView.setVisibility(View.VISIBLE);
			holder.inviteView.setVisibility(View.GONE);
			
			// The signed-in user's own entry gets no follow button.
			if (currentUserId.equals(currentItem.getUserid())) {
				holder.followView.setVisibility(View.GONE);
			} else {
				holder.followView.setVisibility(View.VISIBLE);
				// The icon and listener are swapped on each bind because recycled rows keep the
				// previous row's listener.
				if (friendStore.hasFollowUser(currentItem.getUserid(), 
						currentUserId, "following")) {
					holder.followView.setImageResource(R.drawable.follow1);
					holder.followView.setOnClickListener(unfollowListener);
				} else {
					holder.followView.setImageResource(R.drawable.follow2);
					holder.followView.setOnClickListener(followListener);
				}
			}
			
			holder.addFriendView.setTag(position);
			// The add-friend button is hidden if the cache already holds a friend record,
			// including the pending one stored after a request, or if the contact is the current
			// user.
			if (friendStore.hasFriend(currentItem.getUserid(),
					currentUserId) || currentItem.getUserid().equals(currentUserId)) {
				holder.addFriendView.setVisibility(View.GONE);
			} else {
				holder.addFriendView.setVisibility(View.VISIBLE);
			}
			
			if (currentItem.getUrl() != null) {
				UiHelper.loadImage(true, currentItem.getUrl(), holder.avatarView, currentItem.getUserid());
			} else {
				holder.avatarView.setImageResource(R.drawable.profile);
			}
			
			if (currentItem.getUsername() != null) {
				holder.usernameView.setText(currentItem.getUsername());
			} else {
				holder.usernameView.setText("");
			}
		}
		
		return view;
	}
	
	/**
	 * Sends a follow request for the tapped contact. A reply starting with "Error:" goes to an
	 * error toast, and an empty reply shows the no-server toast. Otherwise the reply is split on
	 * ';': a first field of "0" is success, "401" means the session expired, and any other code
	 * shows the second field in a dialog.
	 */
	private OnClickListener followListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			final ContactsItem item = contacts.get(index);
			final ImageView imageView = (ImageView) v;
			networkStatus = SocialApi.getNetworkType();
			
			if (networkStatus == 2) {
				// Disabled until the reply is handled, so repeated taps cannot send duplicate
				// requests; it is re-enabled on every outcome.
				imageView.setEnabled(false);
				UiHelper.showFollowToast(activity);
				
				Thread followThread = new Thread() {
					public void run() {
						final String lastResponse = SocialApi.followUser(item.getUserid(), item.getUsername());
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (!lastResponse.startsWith("Error:")) {
									if (lastResponse.length() > 0) {
										String[] responseArray = lastResponse.split(";");
										if (responseArray[0].equals("0")) {
											item.setFollow(true);
											
											// If the contact already follows the current user,
											// that followers record is refreshed with the updated
											// item. The new following record is then inserted so
											// the next bind shows the unfollow icon.
											if (friendStore.hasFollowUser(item.getUserid(), 
													currentUserId, "followers")) {
												friendStore.updateFollowUser(item, 
														currentUserId, "followers");
											}
											
											friendStore.insertFollowUser(item, 
													currentUserId, "following");
											
											// Triggers a rebind, in which getView finds the
											// following record and switches this row to the
											// unfollow listener.
											notifyDataSetChanged();
										} else if(responseArray[0].equals("401")) {
											UiHelper.handleSessionExpired(activity.getParent());
										} else {
											AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity.getParent());
											final AlertDialog dialog = dialogBuilder.create();
											UiHelper.showDialogWithText(activity.getResources(), 
													dialog, 
													responseArray[1]);
											
											dialog.setMessage(responseArray[1]);
										}
									} else {
										Toast.makeText(activity, 
												activity.getResources().getString(R.string.no_server), 
												Toast.LENGTH_SHORT).show();
									}
									
								} else {
									UiHelper.showErrorToast(activity.getParent(), "follow", lastResponse);
								}
								imageView.setEnabled(true);
							}
						});
					}
				};
				followThread.start();
			} else {
				Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Mirrors followListener but deletes the following record on success, so the next bind shows
	 * the follow icon and listener again.
	 */
	private OnClickListener unfollowListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			final ImageView imageView = (ImageView) v;
			// The contact is used through its UserItem type, which has all the fields the unfollow
			// call and the cache need.
			final UserItem user = contacts.get(index);
			networkStatus = SocialApi.getNetworkType();
			
			if (networkStatus == 2) {
				imageView.setEnabled(false);
				UiHelper.showUnfollowToast(activity);
				
				Thread unfollowThread = new Thread() {
					public void run() {
						final String lastResponse = SocialApi.unfollowUser(user.getUserid());
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (!lastResponse.startsWith("Error:")) {
									if (lastResponse.length() > 0) {
										String[] responseArray = lastResponse.split(";");
										if (responseArray[0].equals("0")) {
											user.setFollow(false);
											
											if (friendStore.hasFollowUser(user.getUserid(), 
													currentUserId, "followers")) {
												friendStore.updateFollowUser(user,
														currentUserId, "followers");
											}
						
											friendStore.deleteFollowUser(user.getUserid(), 
													currentUserId, "following");
											
											notifyDataSetChanged();
										} else if (responseArray[0].equals("401")) {
											UiHelper.handleSessionExpired(activity.getParent());
										} else {
											AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity.getParent());
											final AlertDialog dialog = dialogBuilder.create();
											UiHelper.showDialogWithText(activity.getResources(), 
													dialog, 
													responseArray[1]);
										}
									} else {
										Toast.makeText(activity, 
												activity.getResources().getString(R.string.no_server), 
												Toast.LENGTH_SHORT).show();
									}
								} else {
									UiHelper.showErrorToast(activity.getParent(), "follow", lastResponse);
								}
								imageView.setEnabled(true);
							}
						});
					}
				};
				unfollowThread.start();
			} else {
				Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Opens a dialog where the user can type a message for a friend request to the contact whose
	 * position is tagged on v. Cancel only dismisses it. OK sends the request on a background
	 * thread when the network check passes.
	 */
	private void showAddFriendDialog(View v) {
		final View view = v;
		final Dialog addDialog = new Dialog(activity.getParent());

		addDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		addDialog.setContentView(R.layout.dialog_add_friend);

		final EditText requestMsg = (EditText) addDialog.findViewById(R.id.msg_fd_request);

		Button cancel_fd_request = (Button) addDialog.findViewById(R.id.cancel_fd_request);
		cancel_fd_request.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addDialog.dismiss();
			}
		});

		Button ok_fd_request = (Button) addDialog.findViewById(R.id.ok_fd_request);
		ok_fd_request.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Uses the add-friend icon captured from the outer call, not the OK button, both
				// for the position tag and for enabling and disabling.
				int index = (Integer) view.getTag();
				final UserItem item = contacts.get(index);
				final ImageView imageView = (ImageView) view;
				networkStatus = SocialApi.getNetworkType();
				
				if (networkStatus == 2) {
					addDialog.dismiss();
					imageView.setEnabled(false);
					UiHelper.showAddFriendToast(activity);
					
					Thread requestFriendThread = new Thread() {
						public void run() {
							
							final String lastResponse = SocialApi.requestFriend(item.getUserid(),
									requestMsg.getText().toString());
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!lastResponse.startsWith("Error:")) {
										if (lastResponse.length() > 0) {
											String[] responseArray = lastResponse.split(";");
											// Code "0" and code "102" both store a friend record;
											// they differ only in the last constructor argument,
											// "0" versus "1". Either way hasFriend then hides the
											// add button for this contact.
											if (responseArray[0].equals("0")) {
												FriendListItem friend = new FriendListItem(item.getUserid(),
														item.getUsername(), item.getUrl(), "", "0");
												friendStore.insertFriend(friend, currentUserId);
												notifyDataSetChanged();
											} else if (responseArray[0].equals("102")) {
												FriendListItem friend = new FriendListItem(item.getUserid(),
														item.getUsername(), item.getUrl(), "", "1");
												friendStore.insertFriend(friend, currentUserId);
												notifyDataSetChanged();
											} else if (responseArray[0].equals("401")) {
												UiHelper.handleSessionExpired(activity.getParent());
											} else {
												AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity.getParent());
												final AlertDialog dialog = dialogBuilder.create();
												UiHelper.showDialogWithText(activity.getResources(), 
														dialog, 
														responseArray[1]);
											}
										} else {
											Toast.makeText(activity, 
													activity.getResources().getString(R.string.no_server), 
													Toast.LENGTH_SHORT).show();
										}
									} else {
										UiHelper.showErrorToast(activity.getParent(), "add_fd", lastResponse);
									}
									imageView.setEnabled(true);
								}
							});
						}
					};
					
					requestFriendThread.start();
				} else {
					Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
				}
			}
		});

		addDialog.show();
	}
	
	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	static class ContactsHolder {
		protected ImageView avatarView;
		protected TextView usernameView;
		protected TextView contactsNameView;
		protected ImageView followView;
		protected ImageView addFriendView;
		protected ImageView inviteView;
	}
}
