/*
 * Binds recommended users to list rows and runs follow, unfollow and friend-request actions for
 * them against SocialApi, copying each accepted change into the local CacheDbHelper store. getView
 * fills a possibly recycled row and tags each clickable view with its list position, and the click
 * handlers read that tag back to find the UserItem. Each action makes its network call on a new
 * Thread, then hands the reply to the UI thread with runOnUiThread. There it parses the reply,
 * updates the store and calls notifyDataSetChanged, so getView redraws the icons from the new
 * state. An action starts only when SocialApi.getNetworkType() returns 2; otherwise a no-network
 * toast is shown.
 */
package com.pelvinor.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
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

public class RecommendUserAdapter extends ArrayAdapter<UserItem> {

    // Local class specific attributes
    private Activity activity;
    /**
     * Reassigned on every getView call, so it only points at the holder of the row most recently
     * bound; click handlers do not use it and rely on view tags instead.
     */
    private RecommendUserViewHolder holder;

    // Local class specific objects
    private ArrayList<UserItem> users;

    // API related attributes
    private int networkState;

    // Friend related attributes
    private String currentUserId;
    /**
     * Local cache read by getView to decide icon visibility and written by the click handlers once
     * the server accepts a change.
     */
    private CacheDbHelper friendStore;

    /**
     * Keeps the caller's list itself rather than a copy, so users.get(position) in the handlers
     * sees the same items the ArrayAdapter shows; the current user id is read once here and reused
     * for every row.
     */
    public RecommendUserAdapter(Activity _activity, int view_id, ArrayList<UserItem> _users) {
        super(_activity, view_id, _users);
        this.users = _users;
        this.activity = _activity;
        currentUserId = PreferenceUtils.getUserId();
        friendStore = new CacheDbHelper(activity);
    }

    /**
     * Function handle getView to display followUser list
     */
    public View getView(int position, View v, ViewGroup parent) {

        // Each row is rebuilt in full below, and every visibility is set in both branches, because
        // a recycled row still carries the state of whatever user it showed before.
        holder = null;

        UserItem u = users.get(position);

        // A new row is inflated only when the list has no view to recycle; the holder then caches
        // the child lookups so later binds skip findViewById.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.recommendppllistitem, null);

            holder = new RecommendUserViewHolder();
            holder.avatar = (RoundedAvatar) v.findViewById(R.id.image);

            holder.followIcon = (ImageView) v.findViewById(R.id.follow);
            // Non-focusable icons let the list row itself still receive item clicks.
            holder.followIcon.setFocusable(false);
            
            holder.addFriendIcon = (ImageView) v.findViewById(R.id.add_fd);
            holder.addFriendIcon.setFocusable(false);
            // Set once per inflated row; the dialog reads the icon's position tag only when OK is
            // pressed, so a recycled row still resolves to the user it currently shows.
            holder.addFriendIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showAddFriendDialog(view);
                }
            });

            holder.name = (TextView) v.findViewById(R.id.name);
            holder.tagIcon = (ImageView) v.findViewById(R.id.tag);
            holder.adrbkIcon = (ImageView) v.findViewById(R.id.adrbk);
            holder.eventIcon = (ImageView) v.findViewById(R.id.event);
            v.setTag(holder);
        } else {
            // Recycled row: reuse the holder stored on it at inflation.
            holder = (RecommendUserViewHolder)v.getTag();
        }

        if (u != null) {

            // The position tag is rewritten on every bind so click handlers resolve the current
            // user even in a recycled row.
            holder.avatar.setTag(position);
            UiHelper.loadImage(true, u.getUrl(), holder.avatar, u.getUserid());

            holder.followIcon.setTag(position);
            // The current user sees no follow icon on their own row.
            if (currentUserId.equals(u.getUserid())) {
                holder.followIcon.setVisibility(View.GONE);
            } else {
                holder.followIcon.setVisibility(View.VISIBLE);
                // The icon and its listener are swapped together, so a tap always runs the
                // opposite of the shown state; after a successful call the flag changes and
                // notifyDataSetChanged makes this branch choose the other pair.
                if(u.isFollow()) {
                    holder.followIcon.setImageResource(R.drawable.follow1);
                    holder.followIcon.setOnClickListener(unfollowListener);
                } else {
                    holder.followIcon.setImageResource(R.drawable.follow2);
                    holder.followIcon.setOnClickListener(followListener);
                }
            }

            holder.addFriendIcon.setTag(position);
            // Hidden for users already stored as friends and for the current user; after a
            // successful request the handler inserts the friend and refreshes, so this check runs
            // again.
            if (friendStore.hasFriend(u.getUserid(), currentUserId) || u.getUserid().equals(currentUserId)) {
                holder.addFriendIcon.setVisibility(View.GONE);
            } else {
                holder.addFriendIcon.setVisibility(View.VISIBLE);
            }

            holder.name.setTag(position);
            holder.name.setText(u.getUsername());

            holder.tagIcon.setTag(position);
            holder.adrbkIcon.setTag(position);
            holder.eventIcon.setTag(position);

            // Each digit found in the match code shows one icon independently; for example a match
            // code of "13" shows the tag and event icons and hides the address-book icon.
            if (u.getMatchCode().contains("1")) {
                holder.tagIcon.setVisibility(View.VISIBLE);
            } else {
                holder.tagIcon.setVisibility(View.GONE);
            }
            if (u.getMatchCode().contains("2")) {
                holder.adrbkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.adrbkIcon.setVisibility(View.GONE);
            }
            if (u.getMatchCode().contains("3")) {
                holder.eventIcon.setVisibility(View.VISIBLE);
            } else {
                holder.eventIcon.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Function to show add friend dialog box
     */
    private void showAddFriendDialog(View v) {
        final View view = v;
        // The dialog is built on the parent of the adapter's activity, which the reply handlers
        // also use for their dialogs.
        final Dialog dialog = new Dialog(activity.getParent());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_friend);

        final EditText msg = (EditText) dialog.findViewById(R.id.msg_fd_request);

        Button cancel = (Button) dialog.findViewById(R.id.cancel_fd_request);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.ok_fd_request);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view1) {
                  // Recovering the position of the button to send add
                  // friend request
                  int position = (Integer) view.getTag();
                  // The user is looked up only when OK is pressed, from the position tag on the
                  // add-friend icon that opened the dialog.
                  final UserItem temp = users.get(position);
                  final ImageView addIcon = (ImageView) view;

                  networkState = SocialApi.getNetworkType();
                  // Without network state 2 the dialog stays open and only a toast is shown, so
                  // the user can retry.
                  if (networkState == 2) {
                      dialog.dismiss();
                      // Disabled for the duration of the request so it cannot be sent twice; it is
                      // enabled again after any reply is handled.
                      addIcon.setEnabled(false);
                      UiHelper.showAddFriendToast(activity);

                  	  // Send add friend request in the thread
                	  new Thread() {
                	      // msg is read on this worker thread, after the dialog has been
                	      // dismissed.
                	      public void run() {
                	      	  // The reply is passed to the UI thread through a local lastResponse
                	      	  // variable.
                	      	  final String lastResponse = SocialApi.requestFriend(temp.getUserid(), msg.getText().toString());
                	      	  activity.runOnUiThread(new Runnable() {
                	      	      public void run() {
                	      	          // A reply is handled in one of three ways: starting with
                	      	          // "Error:" gives an error toast, empty gives a no-server
                	      	          // toast, and anything else is split on ";" with the first
                	      	          // token as a status code and the second as a message.
                	      	          if (!lastResponse.startsWith("Error:")) {
                	      	      	      if (lastResponse.length() > 0) {
                	      	      	          String[] tokens = lastResponse.split(";");
                	      	      		      // Status "0" and status "102" both store the user as
                	      	      		      // a friend; they differ only in the last
                	      	      		      // FriendListItem argument, "0" versus "1".
                	      	      		      if (tokens[0].equals("0")) {
                	      	      			      FriendListItem newFriend = new FriendListItem(temp.getUserid(), temp.getUsername(), 
                	      	      				      temp.getUrl(), "", "0");
                	      	      		          friendStore.insertFriend(newFriend, currentUserId);
                	      	      		          notifyDataSetChanged();
                	      	      	          } else if (tokens[0].equals("102")) {
                	      	      	            // Same store-and-refresh path as status "0", with
                	      	      	            // "1" as the last argument.
                	      	      	            FriendListItem newFriend = new FriendListItem(temp.getUserid(), temp.getUsername(), 
                	      	      	            	temp.getUrl(), "", "1");
                	      	      	            friendStore.insertFriend(newFriend, currentUserId);
                	      	      	            notifyDataSetChanged();
                	      	      	          }
                	      	      	          else if (tokens[0].equals("401")) {
                	      	      	              // Status "401" goes to the shared session-expired
                	      	      	              // handling and shows no message.
                	      	      	              UiHelper.handleSessionExpired(activity.getParent());
                	      		              } else {
                	      		                  // Any other status shows the server's message text,
                	      		                  // the second ";" token, in an alert dialog.
                	      		                  AlertDialog alertDialog = new AlertDialog.Builder(activity.getParent()).create();
                	      		                  UiHelper.showDialogWithText(activity.getResources(), alertDialog, tokens[1]);

                	      		              }
                	      	      		  } else {
                	      	      			  // An empty reply body is reported as a server
                	      	      			  // problem.
                	      	      			  Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT);
                	      	      			  toast.show();
                	      	      		  }
                	      	      	   } else {
                	      	      	       // The "add_fd" key tells the shared error toast which
                	      	      	       // action failed.
                	      	      	       UiHelper.showErrorToast(activity.getParent(), "add_fd", lastResponse);
                	      	      	   }
                	      	          // Runs after every reply branch, so the icon never stays
                	      	          // disabled once the request returns.
                	      	          addIcon.setEnabled(true);
                	      	      }
                	      	   });
                	        }
                	    }.start();
                    } else {
                        Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG);
                        toast.show();
                    }

            }
        });

        // The dialog is shown here; nothing is sent until OK is pressed.
        dialog.show();
    }

    /**
     * Function to follow user
     */
    private View.OnClickListener followListener = new View.OnClickListener() {
        // Attached only to rows whose user is not followed yet; the row is found from the position
        // tag set in getView.
        public void onClick(View view) {
        	int position = (Integer) view.getTag();
        	final UserItem temp = users.get(position);
        	networkState = SocialApi.getNetworkType();
        	if (networkState == 2) {

        	    // Follow user in the thread
        	    UiHelper.showFollowToast(activity);
        	    // The network call runs off the UI thread; all view and store updates below run
        	    // back on the UI thread.
        	    new Thread() {
        	        public void run() {
        	            final String lastResponse = SocialApi.followUser(temp.getUserid(), temp.getUsername());
        	            activity.runOnUiThread(new Runnable() {
        	            public void run() {
        	                  if (!lastResponse.startsWith("Error:")) {
        	                      if (lastResponse.length() > 0) {
        	                	      final String[] tokens = lastResponse.split(";");
        	                	      if (tokens[0].equals("0")) {
        	                	    	  // On success the in-memory flag is set first, so the
        	                	    	  // refresh shows the followed icon. The user's entry in
        	                	    	  // the "followers" list is updated only when it already
        	                	    	  // exists there, and the user is added to "following".
        	                	    	  temp.setFollow(true);
	                	                  // User is in the followers list
        	                		      if (friendStore.hasFollowUser(temp.getUserid(), currentUserId, "followers")) {

        	                	          // Update follow status in followers list
                		                  friendStore.updateFollowUser(temp, currentUserId, "followers");
                		              }

        	                	      // Add user to current user's following list
                		              friendStore.insertFollowUser(temp, currentUserId, "following");
                		              // Re-running getView swaps this row's icon to the followed
                		              // image and its listener to unfollowListener.
                		              notifyDataSetChanged();
                		          }else if (tokens[0].equals("401")) {
                		        	  // Reply handling matches the friend request: "401" goes to
                		        	  // the session-expired handling, and other codes show the
                		        	  // server's message.
                		        	  UiHelper.handleSessionExpired(activity.getParent());
                		          } else {
                		        	  AlertDialog alertDialog = new AlertDialog.Builder(activity.getParent()).create();
                		              UiHelper.showDialogWithText(activity.getResources(), alertDialog, tokens[1]);
                		          }
        	                } else {
        	                	Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT);
        	                	toast.show();
        	                }
        	          } else {
        	              UiHelper.showErrorToast(activity.getParent(), "follow", lastResponse);
        	          }
        	          }
        	          });
        	        }
        	    }.start();
            } else {
                Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

   /**
    * Function to unfollow user
    */
   private View.OnClickListener unfollowListener = new View.OnClickListener() {
       public void onClick(View view) {
           // Mirrors followListener, but clears the flag and removes the user from the "following"
           // list instead of adding them.
           final int position = (Integer) view.getTag();
           final UserItem temp = users.get(position);
           networkState = SocialApi.getNetworkType();
           if (networkState == 2) {

               // Unfollow user in the thread
               UiHelper.showUnfollowToast(activity);
               new Thread() {
                   public void run() {
                       final String lastResponse = SocialApi.unfollowUser(temp.getUserid());
                       activity.runOnUiThread(new Runnable() {
                           public void run() {
                               if (!lastResponse.startsWith("Error:")) {
                                   if (lastResponse.length() > 0) {
                                       String[] tokens = lastResponse.split(";");
                                       if (tokens[0].equals("0")) {
                                           // The flag is cleared before the followers entry is
                                           // updated, so that update sees the new state.
                                           temp.setFollow(false);
                                           // User is in the followers list
                                           if (friendStore.hasFollowUser(temp.getUserid(), currentUserId, "followers")) {

                                               // Update follow status in followers list
                                               friendStore.updateFollowUser(temp, currentUserId, "followers");
                                           }

                                           // Remove user from current user's following list
                                           friendStore.deleteFollowUser(temp.getUserid(), currentUserId, "following");
                                           // The refresh swaps the icon back to the not-followed
                                           // image and followListener.
                                           notifyDataSetChanged();
                                       } else if (tokens[0].equals("401")) {
                                           UiHelper.handleSessionExpired(activity.getParent());
                                       } else {
                                           AlertDialog alertDialog = new AlertDialog.Builder(activity.getParent()).create();
                                           UiHelper.showDialogWithText(activity.getResources(), alertDialog, tokens[1]);
                                       }
                                   } else {
                                       Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT);
                                       toast.show();
                                   }
                               } else {
                                   // This uses the same "follow" error key as followListener.
                                   UiHelper.showErrorToast(activity.getParent(), "follow", lastResponse);
                               }
                           }
                       });
                   }
               }.start();
           } else {
               Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG);
               toast.show();
           }
       }
   };

    /**
     * Holds all views for ListAdapter
     */
    static class RecommendUserViewHolder {
        /**
         * The child views of one row, looked up once at inflation and stored as the row's tag.
         */
        protected RoundedAvatar avatar;

        protected TextView name;
        protected ImageView followIcon;
        protected ImageView addFriendIcon;
        protected ImageView tagIcon;
        protected ImageView adrbkIcon;
        protected ImageView eventIcon;
    }
}
