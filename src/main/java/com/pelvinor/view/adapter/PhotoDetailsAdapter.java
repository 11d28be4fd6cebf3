/*
 * Shows a list of users, each with follow, add-friend and match indicators, and sends follow,
 * unfollow and friend requests from those controls. getView fills a recycled row from the UserItem
 * at its position and writes that position into each control's tag; the click handlers read the
 * tag back to find the user. Follow and friend state come from the local CacheDbHelper store. Each
 * successful server call updates that store and calls notifyDataSetChanged, so getView redraws
 * rows from the new state. Network calls run on a new thread and hand their result back to the UI
 * thread through the activity.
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
import com.pelvinor.model.FriendListItem;
import com.pelvinor.model.UserItem;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.RoundedAvatar;

import java.util.ArrayList;

public class PhotoDetailsAdapter extends ArrayAdapter<UserItem>
{
	private final String tag = "PhotoDetailsListAdapter";
	/**
	 * Caches one row's child views so a recycled row skips the findViewById lookups; it is stored
	 * as the row view's tag.
	 */
	static class ViewHolder
	{
		protected RoundedAvatar avatar;
		protected TextView name;
		protected ImageView follow;
		protected ImageView addFriend;
		protected ImageView tag;
		protected ImageView addressBook;
		protected ImageView event;
	}

	private Activity activity;
	private ArrayList<UserItem> users;
	/**
	 * Shared across getView calls and reset at the start of each one, so it always refers to the
	 * row currently being bound.
	 */
	private ViewHolder holder = null;
	/**
	 * Read once in the constructor; each item's user id is compared with it to hide follow,
	 * add-friend and match controls on the current user's own row.
	 */
	private String currentUserId;
	private CacheDbHelper friendStore;
	/**
	 * Overwritten by every click handler just before its connectivity check.
	 */
	private int networkState;

	public PhotoDetailsAdapter(Activity context, int textViewResourceId, ArrayList<UserItem> objects)
	{
		super(context, textViewResourceId, objects);
		this.users = objects;
		this.activity = context;
		currentUserId = PreferenceUtils.getUserId();
		friendStore = new CacheDbHelper(activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		holder = null;
		UserItem item = users.get(position);
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.photodetailslistitem, null);
			holder = new ViewHolder();
			// Avatar object
			holder.avatar = (RoundedAvatar) convertView.findViewById(R.id.image);
			// follow button object
			holder.follow = (ImageView) convertView.findViewById(R.id.follow);
			// A focusable child in a list row takes item clicks away from the row, so the row's
			// image buttons are made non-focusable.
			holder.follow.setFocusable(false);
			// addFriend button object
			holder.addFriend = (ImageView) convertView.findViewById(R.id.addfd);
			holder.addFriend.setFocusable(false);
			// Set once when the row is created. The handler reads the position from the button's
			// tag at click time, so it stays correct after the row is recycled for another user.
			holder.addFriend.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					showAddFriendDialog(v);
				}
			});
			// user name text object
			holder.name = (TextView) convertView.findViewById(R.id.name);
			// match code object
			holder.tag = (ImageView) convertView.findViewById(R.id.tag);
			// address book object
			holder.addressBook = (ImageView) convertView.findViewById(R.id.adrbk);
			// event object
			holder.event = (ImageView) convertView.findViewById(R.id.event);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		if (item != null)
		{
			// Tags are rewritten on every bind because a recycled row may now show a different
			// position than the one it was created for.
			holder.avatar.setTag(position);
			UiHelper.loadImage(true, item.getUrl(), holder.avatar, item.getUserid());
			holder.follow.setTag(position);
			if (currentUserId.equals(item.getUserid()))
				holder.follow.setVisibility(View.GONE);
			else
			{
				holder.follow.setVisibility(View.VISIBLE);
				// The listener is swapped on every bind: a user already stored under "following"
				// shows follow1 and unfollows on click, anyone else shows follow2 and follows on
				// click.
				if (friendStore.hasFollowUser(item.getUserid(), currentUserId, "following"))
				{
					holder.follow.setImageResource(R.drawable.follow1);
					holder.follow.setOnClickListener(unfollowClickListener);
				}
				else
				{
					holder.follow.setImageResource(R.drawable.follow2);
					holder.follow.setOnClickListener(followClickListener);
				}
			}

			holder.addFriend.setTag(position);
			// The add-friend button is hidden when the user is already a stored friend or is the
			// current user.
			if (friendStore.hasFriend(item.getUserid(), currentUserId) || item.getUserid().equals(currentUserId))
				holder.addFriend.setVisibility(View.GONE);
			else
				holder.addFriend.setVisibility(View.VISIBLE);

			holder.name.setTag(position);
			holder.name.setText(item.getUsername());
			holder.tag.setTag(position);
			holder.addressBook.setTag(position);
			holder.event.setTag(position);

			// Other users' rows show the match area. The match code is searched for the characters
			// "1", "2" and "3", and each one toggles a single indicator. For example, "13" shows
			// tag and event and hides addressBook.
			if (!currentUserId.equals(item.getUserid()))
			{
				// set match Code visibility
				((View)holder.tag.getParent()).setVisibility(View.VISIBLE);
				if (item.getMatchCode().contains("1"))
				{
					holder.tag.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.tag.setVisibility(View.GONE);
				}
				if (item.getMatchCode().contains("2"))
				{
					holder.addressBook.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.addressBook.setVisibility(View.GONE);
				}
				if (item.getMatchCode().contains("3"))
				{
					holder.event.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.event.setVisibility(View.GONE);
				}
			}
			else
			{
				((View) holder.tag.getParent()).setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	private OnClickListener followClickListener = new OnClickListener(){

		@Override
		public void onClick(View v)
		{
			int position = (Integer) v.getTag();
			final UserItem user = users.get(position);
			final ImageView followBtn = (ImageView) v;
			networkState = SocialApi.getNetworkType();
			// 2 means a usable connection
			if (networkState == 2)
			{
				// The button stays disabled until the UI-thread handler finishes, which re-enables
				// it in every branch. This keeps a second tap from sending a duplicate request.
				followBtn.setEnabled(false);
				UiHelper.showFollowToast(activity);
				new Thread(){
					public void run()
					{
						final String response = SocialApi.followUser(user.getUserid(), user.getUsername());
						activity.runOnUiThread(new Runnable(){
							public void run()
							{
								// A response starting with "Error:" gives an error toast and an
								// empty one gives the no_server toast. Any other response is split
								// on ';' and its first field is a status: "0" is success, "401"
								// means the session expired, and any other value shows the second
								// field as dialog text.
								if (!response.startsWith("Error:"))
								{
									if (response.length() > 0)
									{
										String[] result = response.split(";");
										if (result[0].equals("0"))
										{
											user.setFollow(true);
											// If the user is also stored in the current user's
											// "followers" list, that entry is updated too so both
											// lists agree. The new "following" entry is what makes
											// getView switch this button to unfollow on redraw.
											if (friendStore.hasFollowUser(user.getUserid(), currentUserId, "followers"))
												friendStore.updateFollowUser(user, currentUserId, "followers");
											friendStore.insertFollowUser(user, currentUserId, "following");
											notifyDataSetChanged();
										}
										else if (result[0].equals("401"))
										{
											UiHelper.handleSessionExpired(activity.getParent());
										}
										else
										{
											AlertDialog errorDialog = new AlertDialog.Builder(activity.getParent()).create();
											UiHelper.showDialogWithText(activity.getResources(), errorDialog, result[1]);
										}
									}
									else
										Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
								}
								else
								{
									UiHelper.showErrorToast(activity.getParent(), "follow", response);
								}
								followBtn.setEnabled(true);
							}
						});

					}
				}.start();
			}
			else
			{
				Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}

		}
		
	};
	/**
	 * Mirrors followClickListener, but calls unfollowUser and removes the "following" entry, so
	 * the redrawn row shows the follow image again.
	 */
	private OnClickListener unfollowClickListener = new OnClickListener(){

		@Override
		public void onClick(View v)
		{
			int position = (Integer) v.getTag();
			final ImageView followBtn = (ImageView) v;
			final UserItem user = users.get(position);
			networkState = SocialApi.getNetworkType();
			// 2 means a usable connection
			if (networkState == 2)
			{
				followBtn.setEnabled(false);
				UiHelper.showUnfollowToast(activity);
				new Thread(){
					public void run()
					{
						final String response = SocialApi.unfollowUser(user.getUserid());
						activity.runOnUiThread(new Runnable(){
							public void run()
							{
								if (!response.startsWith("Error:"))
								{
									if (response.length() > 0)
									{
										String[] result = response.split(";");
										if (result[0].equals("0"))
										{
											user.setFollow(false);
											if (friendStore.hasFollowUser(user.getUserid(), currentUserId, "followers"))
												friendStore.updateFollowUser(user, currentUserId, "followers");
											// Deleting the "following" row makes hasFollowUser
											// false in getView, which restores follow2 and
											// followClickListener.
											friendStore.deleteFollowUser(user.getUserid(), currentUserId, "following");
											notifyDataSetChanged();
										}
										else if (result[0].equals("401"))
										{
											UiHelper.handleSessionExpired(activity.getParent());
										}
										else
										{
											AlertDialog errorDialog = new AlertDialog.Builder(activity.getParent()).create();
											UiHelper.showDialogWithText(activity.getResources(), errorDialog, result[1]);
										}
									}
									else
										Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
								}
								else
								{
									UiHelper.showErrorToast(activity.getParent(), "follow", response);
								}
								followBtn.setEnabled(true);
							}
						});
					}
				}.start();
			}
			else
			{
				Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
		}
		
	};

	/**
	 * Builds an untitled dialog with a message field: cancel dismisses it and OK sends a friend
	 * request carrying the typed message. The view argument is the row's add-friend button, and
	 * its tag holds the row position.
	 */
	private void showAddFriendDialog(final View view)
	{
		final Dialog addDialog = new Dialog(activity.getParent());
		addDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		addDialog.setContentView(R.layout.dialog_add_friend);
		final EditText messageEdit = (EditText) addDialog.findViewById(R.id.msg_fd_request);
		Button cancelBtn = (Button) addDialog.findViewById(R.id.cancel_fd_request);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				addDialog.dismiss();
			}
		});
		Button okBtn = (Button) addDialog.findViewById(R.id.ok_fd_request);
		okBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int position = (Integer) view.getTag();
				final UserItem user = users.get(position);
				final ImageView addfriendBtn = (ImageView) view;
				networkState = SocialApi.getNetworkType();
				// 2 means a usable connection
				if (networkState == 2)
				{
					// The dialog is dismissed only when the network is usable. Otherwise the toast
					// shows and the dialog stays open so the user can try again.
					addDialog.dismiss();
					addfriendBtn.setEnabled(false);
					UiHelper.showAddFriendToast(activity);
					new Thread(){
						public void run()
						{
							final String response = SocialApi.requestFriend(user.getUserid(), messageEdit.getText().toString());
							activity.runOnUiThread(new Runnable(){
								public void run()
								{
									if (!response.startsWith("Error:"))
									{
										if (response.length() > 0)
										{
											String[] result = response.split(";");
											// Both "0" and "102" store the user as a local friend,
											// with a last field of "0" and "1" respectively. The
											// redraw then runs getView's hasFriend check against
											// the updated store.
											if (result[0].equals("0"))
											{
												friendStore.insertFriend(new FriendListItem(user.getUserid(), user.getUsername(),
														user.getUrl(), "", "0"), currentUserId);
												notifyDataSetChanged();
											}
											else if (result[0].equals("102"))
											{
												friendStore.insertFriend(new FriendListItem(user.getUserid(), user.getUsername(),
														user.getUrl(), "", "1"), currentUserId);
												notifyDataSetChanged();
											}
											else if (result[0].equals("401"))
											{
												UiHelper.handleSessionExpired(activity.getParent());
											}
											else
											{
												AlertDialog errorDialog = new AlertDialog.Builder(activity.getParent()).create();
												UiHelper.showDialogWithText(activity.getResources(), errorDialog, result[1]);
											}
										}
										else
											Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
									}
									else
									{
										UiHelper.showErrorToast(activity.getParent(), "add_fd", response);
									}
									addfriendBtn.setEnabled(true);
								}
							});
						}
					}.start();
				}
				else
				{
					Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
				}

			}
		});
		addDialog.show();
	}
}
