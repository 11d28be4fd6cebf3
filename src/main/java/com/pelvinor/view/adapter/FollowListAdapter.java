/*
 * Binds rows of a user list, each with an avatar, a name, a follow toggle and an add-friend
 * button, and sends follow, unfollow and friend-request calls when those buttons are pressed.
 * getView stores the row position in each child view's tag, and the click listeners read that tag
 * back to find the UserItem in the list the adapter was built with. Each server call runs on a new
 * background thread, and its reply is handled on the UI thread. There the CacheDbHelper store is
 * updated and notifyDataSetChanged redraws the rows, so the buttons match the new data. A button
 * stays disabled while its call is pending.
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

/**
 * Adapter whose rows come from the same list given to ArrayAdapter, so a position passed to
 * getView is also a valid index into users.
 */
public class FollowListAdapter extends ArrayAdapter<UserItem>
{
    /**
     * Same list object passed to super; the listeners index it with the position held in a view's
     * tag.
     */
    private ArrayList<UserItem> users;
    private Activity activity;
    /**
     * Local cache read on every bind to decide whether the add-friend button shows, and written
     * after successful server replies.
     */
    private CacheDbHelper friendStore;
    /**
     * Read once at construction; rows whose user id equals it hide both the follow and add-friend
     * buttons.
     */
    private String currentUserId;
    /**
     * Overwritten by each click before any call; a call proceeds only when getNetworkType returned
     * 2.
     */
    private int networkStatus;
    /**
     * Reassigned at the start of each getView call and used only within that call.
     */
    private ViewHolder holder;

    public FollowListAdapter(Activity context, int layout, ArrayList<UserItem> objects)
    {
        super(context, layout, objects);
        users = objects;
        activity = context;
        // The id is fixed for the adapter's lifetime, so a later change to the stored user id does
        // not reach rows bound by this adapter.
        currentUserId = PreferenceUtils.getUserId();
        friendStore = new CacheDbHelper(activity);
    }

    @Override
    public View getView(int position, View convertView,ViewGroup parent)
    {
        View row = convertView;
        // A recycled row keeps its holder in its tag, so findViewById and the add-friend listener
        // setup run only when a row is first inflated.
        holder = null;
        final UserItem item = users.get(position);

        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.followlistitem, null);

            holder = new ViewHolder();
            holder.avatar = (RoundedAvatar) row.findViewById(R.id.image_followitem);
            holder.followButton = (ImageView) row.findViewById(R.id.follow_followitem);
            // Clickable child views in a ListView row are made non-focusable so the row itself can
            // still take focus and item clicks.
            holder.followButton.setFocusable(false);
            holder.addFriendButton = (ImageView) row.findViewById(R.id.add_fd_followitem);
            holder.addFriendButton.setFocusable(false);
            // Set once per inflated row because showAddFriendDialog finds the user through the
            // view's tag at click time, so it stays correct when the row is recycled for another
            // position.
            holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    showAddFriendDialog(v);
                }
            });
            holder.nameView = (TextView) row.findViewById(R.id.name_followitem);
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) row.getTag();
        }

        if (item != null)
        {
            // Load the user's avatar
            holder.avatar.setTag(position);
            // The position tag is set before the load; the image is keyed by the user id as well
            // as the URL.
            UiHelper.loadImage(true, item.getUrl(), holder.avatar, item.getUserid());

            holder.followButton.setTag(position);
            // The user's own row never offers a follow toggle.
            if(currentUserId.equals(item.getUserid()))
                holder.followButton.setVisibility(View.GONE);
            else
            {
                holder.followButton.setVisibility(View.VISIBLE);
            // The listener is chosen on every bind because it depends on the current follow state:
            // a followed user gets icon follow1 and unfollowListener, an unfollowed one gets
            // follow2 and followListener, so a successful call swaps both on the next redraw.
            if(item.isFollow())
            {
                holder.followButton.setImageResource(R.drawable.follow1);
                holder.followButton.setOnClickListener(unfollowListener);
               
            }
            else
            {
                holder.followButton.setImageResource(R.drawable.follow2);
               holder.followButton.setOnClickListener(followListener);
            }
            }
            
            holder.addFriendButton.setTag(position);
            // Hidden when the cache already holds a friend entry for this user under the current
            // account, or when the row is the current user.
            if (friendStore.hasFriend(item.getUserid(), currentUserId) || item.getUserid().equals(currentUserId))
                holder.addFriendButton.setVisibility(View.GONE);
            else
                holder.addFriendButton.setVisibility(View.VISIBLE);

            // The name view is tagged with the position like the other child views.
            holder.nameView.setTag(position);
            holder.nameView.setText(item.getUsername());
        }

        return row;
    }
    
    private View.OnClickListener followListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag holds the position written in getView, so the user found here is the one
            // shown in the tapped row.
            int position = (Integer) v.getTag();
            final UserItem user = (UserItem)users.get(position);
            final ImageView imageView = (ImageView) v;
            // Any value other than 2 shows the no-network toast and sends nothing.
            networkStatus = SocialApi.getNetworkType();
            if(networkStatus == 2)
            {
                // Disabled before the thread starts so repeat taps can't send a second request
                // while one is pending.
                imageView.setEnabled(false);

                // Show follow notice
                UiHelper.showFollowToast(activity);

                Thread network = new Thread(){
                    @Override
                    public void run()
                    {
                        // The blocking network call runs off the UI thread; the reply is handed
                        // back through runOnUiThread because the views and the adapter may only be
                        // touched there.
                        final String response = SocialApi.followUser(user.getUserid(), user.getUsername());
                        
                        // Update image on list
                        activity.runOnUiThread(new Runnable(){

                            @Override
                            public void run() {
                                // Reply handling: text starting with "Error:" goes to the error
                                // toast, an empty reply shows the no-server toast, and anything
                                // else is split on ";" with the first field as a status code. For
                                // example, "0;ok" counts as success, "401;..." is passed to the
                                // expired-session handler, and "7;Some message" shows "Some
                                // message" in a dialog.
                                if(!response.startsWith("Error:"))
                                {
                                    if(response.length() > 0)
                                    {
                                        String res[] = response.split(";");
                                        if(res[0].equals("0"))
                                        {
                                            // Update the item
                                            user.setFollow(true);

                                            // Update the UserItem in Follower List
                                            if (friendStore.hasFollowUser(user.getUserid(), currentUserId, "followers"))
                                                friendStore.updateFollowUser(user, currentUserId, "followers");

                                            // Add this item into Following List
                                            friendStore.insertFollowUser(user, currentUserId, "following");
                                            notifyDataSetChanged();
                                        }
                                        else if(res[0].equals("401"))
                                            UiHelper.handleSessionExpired(activity.getParent());
                                        else
                                        {
                                            // The dialog is built on the parent activity, as are
                                            // the session and error handlers in this branch; only
                                            // the toasts use the adapter's own activity.
                                            AlertDialog dialog = new AlertDialog.Builder(activity.getParent()).create();
                                            UiHelper.showDialogWithText(activity.getResources(), dialog, res[1]);
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else
                                {
                                    UiHelper.showErrorToast(activity.getParent(), "follow", response);
                                }

                                // Enabled button again
                                imageView.setEnabled(true);
                            }

                        });
                    }
                };

                network.start();
            }
            else
                Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }
    };
    
    /**
     * Mirrors followListener, but calls unfollowUser. On a "0" reply it clears the follow flag,
     * refreshes any matching followers entry, and removes the user from the cached following list.
     * The redraw then shows follow2 with followListener.
     */
    private View.OnClickListener unfollowListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int position = (Integer) v.getTag();
            final ImageView imageView = (ImageView) v;
            final UserItem user = (UserItem)users.get(position);
            networkStatus = SocialApi.getNetworkType();
            if(networkStatus == 2)
            { 
                // Kept disabled until the reply has been handled on the UI thread, whichever
                // branch that reply takes.
                imageView.setEnabled(false);

                // Show unfollow notice
                UiHelper.showUnfollowToast(activity);

                Thread network = new Thread(){
                    @Override
                    public void run()
                    {
                        // Only the user id is sent here, whereas following also sends the
                        // username.
                        final String response = SocialApi.unfollowUser(user.getUserid());
                        
                        // Update image on list
                        activity.runOnUiThread(new Runnable(){

                            @Override
                            public void run() {
                                if(!response.startsWith("Error:"))
                                {
                                    if(response.length() > 0)
                                    {
                                        String res[] = response.split(";");
                                        if(res[0].equals("0"))
                                        {
                                            // Update the item
                                            user.setFollow(false);

                                            // Update the UserItem in Follower List
                                            if (friendStore.hasFollowUser(user.getUserid(), currentUserId, "followers"))
                                                friendStore.updateFollowUser(user, currentUserId, "followers");

                                            // Remove this item from Following List
                                            friendStore.deleteFollowUser(user.getUserid(), currentUserId, "following");
                                            notifyDataSetChanged();
                                        }
                                        else if(res[0].equals("401"))
                                            UiHelper.handleSessionExpired(activity.getParent());
                                        else
                                        {
                                            AlertDialog dialog = new AlertDialog.Builder(activity.getParent()).create();
                                            UiHelper.showDialogWithText(activity.getResources(), dialog, res[1]);
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else
                                {
                                    UiHelper.showErrorToast(activity.getParent(), "follow", response);
                                }

                                // Enabled button again
                                imageView.setEnabled(true);
                            }

                        });
                    }
                };

                network.start();
            }
            else
                Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }
    };
    
    /**
     * The argument is the tapped add-friend ImageView. Its tag supplies the row position, and it
     * is disabled and re-enabled around the request.
     */
    private void showAddFriendDialog(final View view)
    {
        final Dialog dialog = new Dialog(activity.getParent());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_friend);
            
        // Its text is read on the background thread when the request is sent, after the dialog has
        // been dismissed.
        final EditText messageField = (EditText) dialog.findViewById(R.id.msg_fd_request);

        // Cancel button
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_fd_request);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // OK button
        Button okButton = (Button) dialog.findViewById(R.id.ok_fd_request);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is read when OK is pressed, not when the dialog opened.
                final int position = (Integer) view.getTag();
                final UserItem userItem = users.get(position);
                final ImageView imageView = (ImageView) view;
                networkStatus = SocialApi.getNetworkType();
                if(networkStatus == 2)
                {
                    // The dialog closes only when the request will be sent; without a network the
                    // toast shows and the dialog stays open for a retry.
                    dialog.dismiss();
                    
                    // Disabled button if network available
                    imageView.setEnabled(false);

                    // Show add-friend notice
                    UiHelper.showAddFriendToast(activity);

                    final Thread network = new Thread(){
                        @Override
                        public void run()
                        {
                            // The typed message goes out with the target user's id as the friend
                            // request.
                            final String response = SocialApi.requestFriend(userItem.getUserid(), messageField.getText().toString());
                            
                            // Update image on list
                            activity.runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    if(!response.startsWith("Error:"))
                                    {
                                        if(response.length() > 0)
                                        {
                                            String res[] = response.split(";");
                                            // Reply "0" caches the user as a friend entry whose
                                            // last field is "0", and reply "102" caches it with
                                            // "1". Both write to the same store getView checks
                                            // when deciding whether to show the add-friend button,
                                            // then redraw the list.
                                            if(res[0].equals("0"))
                                            {
                                                FriendListItem friendItem = new FriendListItem(userItem.getUserid(), userItem.getUsername(), userItem.getUrl(), "", "0");
                                                friendStore.insertFriend(friendItem, currentUserId);
                                                notifyDataSetChanged();
                                            }
                                            else if(res[0].equals("102"))
                                            {
                                                FriendListItem friendItem = new FriendListItem(userItem.getUserid(), userItem.getUsername(), userItem.getUrl(), "", "1");
                                                friendStore.insertFriend(friendItem, currentUserId);
                                                notifyDataSetChanged();
                                            }
                                            else if(res[0].equals("401"))
                                                UiHelper.handleSessionExpired(activity.getParent());
                                            else
                                            {
                                                // Any other status shows the second field of the
                                                // reply in a dialog on the parent activity.
                                                AlertDialog dialog = new AlertDialog.Builder(activity.getParent()).create();
                                                UiHelper.showDialogWithText(activity.getResources(), dialog, res[1]);
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    else
                                    {
                                        // A reply starting with "Error:" is passed to the error
                                        // toast under the "add_fd" key.
                                        UiHelper.showErrorToast(activity.getParent(), "add_fd", response);
                                    }

                                    // Enabled button again
                                    imageView.setEnabled(true);
                                }

                            });
                        }
                    };

                    network.start();
                }
                else
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            }
        });

        // Shown last, after both button listeners are attached.
        dialog.show();
    }
    
    /**
     * Holds the views of one list row.
     */
    static class ViewHolder {
        /**
         * Filled once when a row is inflated and then reused through the row's tag on every later
         * bind of that row.
         */
        protected RoundedAvatar avatar;
        protected ImageView followButton;
        protected ImageView addFriendButton;
        protected TextView nameView;
    }
}
