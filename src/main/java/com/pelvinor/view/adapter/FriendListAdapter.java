/*
 * Binds each friend entry to a row with an avatar, a name and one action button, and runs the
 * friend-request actions behind that button. getView looks up the cached relation between the
 * friend and the signed-in user in CacheDbHelper, and uses it to choose the button's label,
 * background and listener. The listeners open the add dialog, the respond dialog or the unfriend
 * flow. Each flow goes ahead only when SocialApi.getNetworkType() returns 2, shows "..." on the
 * disabled button and calls SocialApi on a new thread. Back on the UI thread it parses a
 * "code;message" reply, updates the cache and the item, and restores the button.
 */
package com.pelvinor.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.model.FriendListItem;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.RoundedAvatar;

import java.util.ArrayList;

public class FriendListAdapter extends ArrayAdapter<FriendListItem> {
	/**
	 * Reassigned on every getView call, so it only holds the holder of the row being bound at that
	 * moment.
	 */
	private FriendViewHolder holder;
	private ArrayList<FriendListItem> friends;
	private Activity activity;
	/**
	 * Overwritten by each flow right before it is checked, so it only ever holds the latest
	 * reading.
	 */
	private int networkState;
	/**
	 * One cache helper per adapter; every lookup, insert, update and delete is keyed by the
	 * friend's id plus currentUserId.
	 */
	private CacheDbHelper friendDb;
	/**
	 * Read once at construction, so every cache key and the own-entry check below use the user
	 * signed in when the adapter was built.
	 */
	private String currentUserId;
	
	/**
	 * The list is kept by reference, so getView and the click handlers read the same list the
	 * ArrayAdapter shows. The drawable id goes only to the superclass, because getView inflates
	 * R.layout.friendlistitem itself.
	 */
	public FriendListAdapter(Activity activity, int drawable, ArrayList<FriendListItem> friends) {
		super(activity, drawable, friends);
		this.friends = friends;
		this.activity = activity;
		currentUserId = PreferenceUtils.getUserId();
		friendDb = new CacheDbHelper(this.activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its FriendViewHolder as a tag, so only new rows are
		// inflated and searched for their views.
		View row = convertView;
		holder = null;
		FriendListItem friend = friends.get(position);
		
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.friendlistitem, null);
			holder = new FriendViewHolder();
			// Pull out the avatar
			holder.avatar = (RoundedAvatar) row.findViewById(R.id.image_friendlistitem);
			// Pull out the button
			holder.button = (Button) row.findViewById(R.id.addfriend_friendlistitem);
			// A focusable child inside a list row stops the row itself from receiving item clicks,
			// so the button is made non-focusable.
			holder.button.setFocusable(false);
			// Pull out the text view
			holder.nameView = (TextView) row.findViewById(R.id.name_friendlistitem);
			
			row.setTag(holder);
		} else 
		{
			holder = (FriendViewHolder) row.getTag();
		}
		
		if (friend != null) {
			
			// Positions are stored as Integer tags; the button handlers cast the button's tag back
			// to Integer to find the item in friends.
			holder.avatar.setTag(position);
			UiHelper.loadImage(true, friend.getUrl(), holder.avatar, friend.getUserid());
			
			holder.button.setTag(position);
			// Set button state
			if(friendDb.hasFriend(friend.getUserid(), currentUserId)) {
				FriendListItem fr = friendDb.getFriend(friend.getUserid(), currentUserId);
				if(fr.getStatus().equals("0")) { // request sent
					holder.button.setOnClickListener(friendButtonClickListener);
					holder.button.setText(activity.getResources().getString(R.string.fd_request_sent));
					holder.button.setBackgroundResource(R.drawable.button_follow);
				} else if(fr.getStatus().equals("1")) { // unfriend?
					holder.button.setOnClickListener(friendButtonClickListener);
					holder.button.setText(activity.getResources().getString(R.string.unfd));
					holder.button.setBackgroundResource(R.drawable.button_unfollow);
				}  else if(fr.getStatus().equals("2")) { // respond?
					// A new listener is made per bind here, while the other states share the
					// adapter's two listener fields.
					holder.button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							showRespondDialog(v);
						}
					});
					holder.button.setText(activity.getResources().getString(R.string.respond_request));
					holder.button.setBackgroundResource(R.drawable.button_follow);
				}
			}
			else {
				// With no cached relation, the button offers to add the friend and opens the
				// request dialog.
				holder.button.setOnClickListener(addClickListener);
				holder.button.setText(activity.getResources().getString(R.string.add_fd));
				holder.button.setBackgroundResource(R.drawable.button_follow);
			}
			// Set after the background, because setting a background drawable that has padding
			// replaces the view's padding.
			holder.button.setPadding(UiHelper.dpToPx(15), UiHelper.dpToPx(7), UiHelper.dpToPx(15), UiHelper.dpToPx(7));
			
			// The user's own entry gets no button; the visibility is set both ways because rows
			// are recycled.
			if(friend.getUserid().equals(currentUserId)) {
				holder.button.setVisibility(View.GONE);
			} else {
				holder.button.setVisibility(View.VISIBLE);
			}
			
			holder.nameView.setTag(position);
			holder.nameView.setText(friend.getUsername());
		}
		
		return row;
	}
	
	/**
	 * mview is the row's button. Its Integer tag is read only when OK is pressed, so the item is
	 * looked up at that moment. Dialogs are built on activity.getParent(), the activity that
	 * embeds this one.
	 */
	private void showAddFriendDialog(final View mview) {
		final Dialog addDialog = new Dialog(activity.getParent());
    	// Window features must be requested before setContentView, or the dialog throws.
    	addDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		addDialog.setContentView(R.layout.dialog_add_friend);
        ((TextView)addDialog.findViewById(R.id.title)).setText(R.string.fd_request);
        // The message text is read on the background thread at send time, not when the dialog
        // opens.
        final EditText msgInput = (EditText)addDialog.findViewById(R.id.msg_fd_request);
        ((Button)addDialog.findViewById(R.id.cancel_fd_request)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	addDialog.dismiss();
            }
    	});
        ((Button)addDialog.findViewById(R.id.ok_fd_request)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int location = (Integer)mview.getTag();
                final FriendListItem item = friends.get(location);
    			final Button button = (Button)mview;
                // Any network type other than 2 shows the no_network toast and leaves the dialog
                // open.
                networkState = SocialApi.getNetworkType();
            	if(networkState == 2)
            	{
            		// The dialog is closed only once the request is actually being sent.
            		addDialog.dismiss();
            		
            		// show a loading on every button clicked!
            		button.setText("...");
            		button.setEnabled(false);
            		
            		// run in background
            		final Thread thread = new Thread() {
            			@Override
            			public void run() {
            				// The request runs off the UI thread. Its result is passed to the UI
            				// runnable through its own final lastResponse, and all views are
            				// touched only inside runOnUiThread.
            				final String lastResponse = SocialApi.requestFriend(item.getUserid(), msgInput.getText().toString());

            				activity.runOnUiThread(new Runnable() {
              	              	 
              	        	       public void run() {
              	        	    	   // An "Error:" prefix goes to the error toast, and an empty
              	        	    	   // reply counts as server down. Anything else is split on
              	        	    	   // ";" into a code and a message. For example "0;..." stores
              	        	    	   // the friend in the cache with status "0", and the redraw
              	        	    	   // then shows the request-sent label.
              	        	    	   if(!lastResponse.startsWith("Error:"))
              	        	    	   {
              	        	    		   if(lastResponse.length() > 0) {
              	        					   String[] result = lastResponse.split(";");
              	        					   if (result[0].equals("0")) {
              	        						   // Successful
              	        						   friendDb.insertFriend(new FriendListItem(item.getUserid(), item.getUsername(), item.getUrl(), "", "0"), currentUserId);
              	        						   item.setStatus("0");
              	        						   notifyDataSetChanged();
              	        					   } else if (result[0].equals("102")) { // already friend
              	    	        					// Successful
              	                  				   friendDb.insertFriend(new FriendListItem(item.getUserid(), item.getUsername(), item.getUrl(), "", "1"), currentUserId);
              	                  				   item.setStatus("1");
              	                  				   notifyDataSetChanged();
              	        					   } else if (result[0].equals("401")) {
              	        					    	// User is not logged in.
              	        					    	UiHelper.handleSessionExpired(activity.getParent());
              	        					    	// The label goes back to add_fd, and the listener is
              	        					    	// still addClickListener, so the user can try again
              	        					    	// after signing in.
              	        					    	button.setText(R.string.add_fd);
              	        					   } else {
              	        						   // For any other code, result[1] is shown as dialog
              	        						   // text; for example "500;Server busy" shows "Server
              	        						   // busy". The reply must therefore contain a ";"
              	        						   // here.
              	        						   AlertDialog dialog = new AlertDialog.Builder(activity.getParent()).create();
              	        						   UiHelper.showDialogWithText(activity.getResources(), dialog, result[1]);
              	        						   button.setText(R.string.add_fd);
              	        					   } 
              	            			   } else { // server down
              	            				   // An empty reply is treated as the server being
              	            				   // unreachable.
              	            				   button.setText(R.string.add_fd);
              	            				   Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
              	            			   }
              	        	    	   }
              	        	    	   else // error toast
              	        	    	   {
              	        	    		   UiHelper.showErrorToast(activity.getParent(), "add_fd", lastResponse);
              	        	    		   button.setText(R.string.add_fd);
              	        	    	   }
              	        	    	   // Runs after every branch, including errors, so the button
              	        	    	   // never stays disabled.
              	        	    	   button.setEnabled(true);
              	        	       }
              	        	    });
            			}
            		};
            		
            		// Start the thread!
                    thread.start();
            	}
            	else
            	{
            		Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            	}
            }
    	});
        addDialog.show();
	}
	
	/**
	 * Unlike the add dialog, the position is read when the dialog opens. The cached row must
	 * exist; this dialog is only wired up for rows whose cached status is "2".
	 */
	private void showRespondDialog(final View mview) {
		int location = (Integer)mview.getTag();
        final FriendListItem item = friends.get(location);
        final Button button = (Button)mview;
        final Dialog requestDialog = new Dialog(activity.getParent());
        requestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestDialog.setContentView(R.layout.dialog_respond_friend);
        FriendListItem cachedItem = friendDb.getFriend(item.getUserid(), currentUserId);
        // A non-empty cached message is shown as "name: message", for example "sam: hi"; an empty
        // one hides the message view.
        String msg = cachedItem.getMsg();
        if(msg.length() > 0) {
        	String m = cachedItem.getUsername() + ": " + msg ;
        	((TextView)requestDialog.findViewById(R.id.msg)).setText(m);
        } else {
        	requestDialog.findViewById(R.id.msg).setVisibility(View.GONE);
        }
        // Confirm sends "1" to respondFriendRequest, and its success path caches the friend with
        // status "1" so the redraw shows unfriend.
        requestDialog.findViewById(R.id.confirm_fd_request).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Same network gate as the add flow: only type 2 proceeds, and otherwise the
            	// dialog stays open with a toast.
            	networkState = SocialApi.getNetworkType();
            	if(networkState == 2)
            	{
            		requestDialog.dismiss();
            		
            		// show a loading on every button clicked!
            		button.setText("...");
            		button.setEnabled(false);
            		
            		// run in background
        			final Thread thread = new Thread() {
        				@Override
            			public void run() {
        					// The response argument is "1" here and "2" in the delete handler; the
        					// two success paths differ in what they do to the cache.
        					final String lastResponse = SocialApi.respondFriendRequest(item.getUserid(), "1");

            				activity.runOnUiThread(new Runnable() {
              	              	 
              	        	       public void run() {
              	        	    	   if(!lastResponse.startsWith("Error:"))
              	        	    	   {
              	        	    		   if(lastResponse.length() > 0) {
              	        					   String[] result = lastResponse.split(";");
              	        					   if (result[0].equals("0")) {
              	        						   // Successful
              	                  				   friendDb.updateFriend(new FriendListItem(item.getUserid(), item.getUsername(), item.getUrl(), "", "1"), currentUserId);
              	                  				   item.setStatus("1");
              	                  				   // Redrawing makes getView read the cache again, so
              	                  				   // the row switches to the unfriend button and
              	                  				   // friendButtonClickListener.
              	                  				   notifyDataSetChanged();
              	        					   } else if (result[0].equals("401")) {
              	        					    	// User is not logged in.
              	        					    	UiHelper.handleSessionExpired(activity.getParent());
              	        					    	button.setText(R.string.respond_request);
              	        					   } else {
              	        						   AlertDialog dialog = new AlertDialog.Builder(activity.getParent()).create();
              	        						   UiHelper.showDialogWithText(activity.getResources(), dialog, result[1]);
              	        						   button.setText(R.string.respond_request);
              	        					   } 
              	            			   } else { // server down
              	            				   button.setText(R.string.respond_request);
              	            				   Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
              	            			   }
              	        	    	   }
              	        	    	   else // error toast
              	        	    	   {
              	        	    		   UiHelper.showErrorToast(activity.getParent(), "respond_request", lastResponse);
              	        	    		   button.setText(R.string.respond_request);
              	        	    	   }
              	        	    	   button.setEnabled(true);
              	        	       }
              	        	    });
            			}
            		};
            		
            		// Start the thread!
                    thread.start();
            	}
            	else
            	{
            		Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            	}
            }
        });
        // Delete sends "2" and reads the position and button again from mview when it is pressed.
        requestDialog.findViewById(R.id.del_fd_request).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	int location = (Integer)mview.getTag();
                final FriendListItem item = friends.get(location);
    			final Button button = (Button)mview;
            	networkState = SocialApi.getNetworkType();
            	if(networkState == 2)
            	{
            		requestDialog.dismiss();
            		
            		// show a loading on every button clicked!
            		button.setText("...");
            		button.setEnabled(false);
            		
            		// run in background
                    final Thread thread = new Thread() {
            			@Override
            			public void run() {
            				final String lastResponse = SocialApi.respondFriendRequest(item.getUserid(), "2");

            				activity.runOnUiThread(new Runnable() {
              	              	 
              	        	       public void run() {
              	        	    	   if(!lastResponse.startsWith("Error:"))
              	        	    	   {
              	        	    		   if(lastResponse.length() > 0) {
              	        					   String[] result = lastResponse.split(";");
              	        					   if (result[0].equals("0")) {
						              	        // Successful
							              		friendDb.deleteFriend(item.getUserid(), currentUserId);
							              		button.setText(R.string.add_fd);
							              		button.setOnClickListener(addClickListener);
              	        					   } else if (result[0].equals("401")) {
              	        					    	// User is not logged in.
              	        					    	UiHelper.handleSessionExpired(activity.getParent());
              	        					    	// On failure the label goes back to respond_request
              	        					    	// and the respond listener stays attached.
              	        					    	button.setText(R.string.respond_request);
              	        					   } else {
              	        						   AlertDialog dialog = new AlertDialog.Builder(activity.getParent()).create();
              	        						   UiHelper.showDialogWithText(activity.getResources(), dialog, result[1]);
              	        						   button.setText(R.string.respond_request);
              	        					   } 
              	            			   } else { // server down
              	            				   button.setText(R.string.respond_request);
              	            				   Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
              	            			   }
              	        	    	   }
              	        	    	   else // error toast
              	        	    	   {
              	        	    		   UiHelper.showErrorToast(activity.getParent(), "respond_request", lastResponse);
              	        	    		   button.setText(R.string.respond_request);
              	        	    	   }
              	        	    	   // Enabled again on every outcome, as in the other flows.
              	        	    	   button.setEnabled(true);
              	        	       }
              	        	    });
            			}
            		};
            		
            		// Start the thread!
                    thread.start();
            	}
            	else
            	{
            		Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            	}
            }
    	});
        requestDialog.show();
	}
	
	// State holder for the row, look here for its related View fields
	static class FriendViewHolder {
	    protected RoundedAvatar avatar;
	    protected Button button;
	    protected TextView nameView;
	}
	
	/**
	 * Shared by every row in the "add" state; it works out which friend from the tag of the view
	 * it is given.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Show the dialog!!!
        	showAddFriendDialog(v);
		}
	};


	/**
	 * Shared by rows whose cached status is "0" (request sent) or "1" (friend); both lead to
	 * followUser.
	 */
	private View.OnClickListener friendButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			onFriendButtonClick(v);
		}
	};

	/**
	 * The position comes from the Integer tag set in getView; item and button are captured for the
	 * dialog callbacks.
	 */
	private void onFriendButtonClick(final View mview) {

		int location = (Integer)mview.getTag();
        final Button button = (Button)mview;
        final FriendListItem item = friends.get(location);
        
        // Confirmation is asked when the list item's status or the cached one, which picked the
        // button, says friend: the item's own status can lag behind the cache.
        if (item.getStatus().equals("1") || friendDb.isFriendOnline(item.getUserid(), currentUserId)) {
		// User is current a friend, but they are trying to press the
		// unfollow button. Bring up a dialog to confirm.
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity.getParent());
    		// Confirmation is asked only in the friend case; otherwise followUser runs at once.
    		builder.setMessage(activity.getResources().getString(R.string.unfriend_confirm));
    		builder.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which)
    			{
        			dialog.dismiss();
        			followUser(button, item);
    			}
    		});
    		builder.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() { 
    			public void onClick( DialogInterface dialog, int which)
    			{
        			// Cancelling just closes the dialog; the button keeps its label and listener.
        			dialog.dismiss();
    			}
    		});
    		AlertDialog dialog = builder.create();
    		dialog.show();
        }
        else {
        	followUser(button, item);
        }
	}
	
	/**
	 * Calls SocialApi.unfriend for both button states, which the two states share. On success it
	 * removes the cached row and turns the button into add. On any failure it puts back the label
	 * that matches item.getStatus(): "0" gives request sent and "1" gives unfriend.
	 */
	private void followUser(final Button button, final FriendListItem item) {

		networkState = SocialApi.getNetworkType();
		if(networkState == 2)
		{
    		// show a loading on every button clicked!
			button.setText("...");
			button.setEnabled(false);
			
			// run in background
            final Thread thread = new Thread() {
				@Override
    			public void run() {
    				final String lastResponse = SocialApi.unfriend(item.getUserid());

    				activity.runOnUiThread(new Runnable() {
      	              	 
      	        	       public void run() {
      	        	    	   if(!lastResponse.startsWith("Error:"))
      	        	    	   {
      	        	    		   if(lastResponse.length() > 0) {
      	        					   String[] result = lastResponse.split(";");
      	        					   if (result[0].equals("0")) {
      	        						   // Successful
      	        						   friendDb.deleteFriend(item.getUserid(), currentUserId);
      	        						   // The listener is swapped directly, since this success
      	        						   // path does not redraw the list.
      	        						   button.setOnClickListener(addClickListener);
      	        						   button.setText(R.string.add_fd);
      	        					   } else if (result[0].equals("401")) {
      	        					    	// User is not logged in.
      	        					    	UiHelper.handleSessionExpired(activity.getParent());
      	        					    	// After a session expiry, the label is rebuilt from
      	        					    	// the item's status; only statuses "0" and "1" give a
      	        					    	// label.
      	        					    	if (item.getStatus().equals("0")) {
      	        					    		button.setText(R.string.fd_request_sent);
      	        					    	}
      	        					    	else if (item.getStatus().equals("1")) {
      	        					    		button.setText(R.string.unfd);
      	        					    	}
      	        					   } else {
      	        						   // For other codes the server's message in result[1] is
      	        						   // shown, and the previous label is put back.
      	        						   AlertDialog dialog = new AlertDialog.Builder(activity.getParent()).create();
      	        						   UiHelper.showDialogWithText(activity.getResources(), dialog, result[1]);

	        					    	if (item.getStatus().equals("0")) {
	        					    		button.setText(R.string.fd_request_sent);
	        					    	}
	        					    	else if (item.getStatus().equals("1")) {
	        					    		button.setText(R.string.unfd);
	        					    	}
      	 
      	        					   } 
      	            			   } else { // server down
      	            				   // Server down: the previous label is put back before the
      	            				   // toast.
      	            				   if (item.getStatus().equals("0")) {
      	            					   button.setText(R.string.fd_request_sent);
      	            				   }
      	            				   else if (item.getStatus().equals("1")) {
      	            					   button.setText(R.string.unfd);
      	            				   }

      	            				   Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
      	            			   }
      	        	    	   }
      	        	    	   else // error toast
      	        	    	   {
      	        	    		   // The "follow" tag is passed to the error toast together with
      	        	    		   // the raw reply.
      	        	    		   UiHelper.showErrorToast(activity.getParent(), "follow", lastResponse);

      	        	    		   if (item.getStatus().equals("0")) {
      	        					    button.setText(R.string.fd_request_sent);
      	        			   }
      	        			   else if (item.getStatus().equals("1")) {
      	        				   button.setText(R.string.unfd);
      	        			   }
      	        	    	   }
      	        	    	   button.setEnabled(true);
      	        	       }
      	        	    });
    			}
    		};
    		
    		// Start the thread!
            thread.start();
		}
		else
		{
			// Without network type 2 nothing is sent and the button is left unchanged.
			Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
		}
	}
}
