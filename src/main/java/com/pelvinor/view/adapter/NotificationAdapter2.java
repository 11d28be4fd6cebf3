/*
 * Binds a list of NotificationItem objects to the rows of a swipe-menu list and picks a layout for
 * each row from the item's type code ("1"/"2", "3", "4", "5" or "7"). getView inflates
 * notification_item only for a fresh row and caches its child views in a ViewHolder. On every bind
 * it tags each child view with the row position, so click listeners attached once per inflation
 * can find the current item. Avatar and image clicks open a ProfileFragment, NotificationFragment
 * or PhotoDetailsFragment through UiHelper.notifyFragmentTab, then set the item's status to "1"
 * and save it with NotificationDbHelper. Row text comes from JSON in the item's actionParam or
 * content, and highlightText styles the user's name inside the title.
 */
package com.pelvinor.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.main.PhotoDetailsFragment;
import com.pelvinor.main.notification.NotificationFragment;
import com.pelvinor.main.profile.ProfileFragment;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.utility.NotificationDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.RoundedAvatar;
import com.pelvinor.view.RoundedImage;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationAdapter2 extends BaseSwipListAdapter {
	private ArrayList<NotificationItem> items;
	/**
	 * Shared across calls: it is reset to null at the start of each getView and only holds the
	 * holder of the row being bound.
	 */
	private ViewHolder viewHolder;
	private Main main;
	private Activity activity;
	/**
	 * dateFormat holds the code returned by UiHelper.getLocaleCode() and is passed to
	 * getLocalizedJsonValue to pick the title text for types 1 and 2.
	 */
	private String userId,dateFormat;
	private NotificationDbHelper helper;

	public NotificationAdapter2(Activity activity, int resource,
			ArrayList<NotificationItem> objects) {
		items = objects;
		this.activity = activity;
		// The cast succeeds only if the parent activity is a Main or null; any other parent throws
		// ClassCastException while the adapter is built.
		main = (Main) this.activity.getParent();
		helper = new NotificationDbHelper(this.activity);
		// Read once at construction, so a user change after that is not seen by this adapter's
		// database calls.
		userId = PreferenceUtils.getUserId();
		dateFormat=UiHelper.getLocaleCode();
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.notification_item, null);
			viewHolder = new ViewHolder();
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.content);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.background = (RelativeLayout) convertView.findViewById(R.id.bg);
			viewHolder.image = (RoundedImage) convertView
					.findViewById(R.id.image);
			viewHolder.deleteIcon = (ImageView) convertView
					.findViewById(R.id.delete_icon);
			viewHolder.avatar = (RoundedAvatar) convertView
					.findViewById(R.id.avatar);
			viewHolder.fdIcon = (ImageView) convertView
					.findViewById(R.id.fd_icon);
			// Attached only when a view is inflated, and recycled rows keep it. The position must
			// therefore come from the view tag refreshed on each bind, not from the position
			// captured here.
			viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int pos=(Integer)v.getTag();
					NotificationItem item=items.get(pos);
					// Types 1 and 2 open the sender's profile and mark that sender's notifications
					// read in the database.
					if(item.getType().equals("1") || item.getType().equals("2")){
						Bundle bundle = new Bundle();
						bundle.putString("group", "B");
						bundle.putString("userIdTarget", item.getSenderId());
						ProfileFragment fragment=new ProfileFragment();
						fragment.setArguments(bundle);
						UiHelper.notifyFragmentTab(fragment, "B");
						helper.markRead(userId,item.getSenderId());
					}else if(item.getType().equals("3")){
						//Follow
						try {
							// For type 3 the target user comes from "userIdFollow" in actionParam.
							// A parse failure is only logged, so nothing opens, but the item is
							// still marked read below.
							JSONObject json=new JSONObject(item.getActionParam());
							Bundle bundle=new Bundle();
							bundle.putString("group", "B");
							bundle.putString("userIdTarget", json.getString("userIdFollow"));						
							ProfileFragment fragment=new ProfileFragment();
							fragment.setArguments(bundle);
							UiHelper.notifyFragmentTab(fragment, "B");
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if(item.getType().equals("4") || item.getType().equals("5")){
						//Like & Comment
						try {
							// Only the first entry of "users" is opened. An empty array makes
							// getJSONObject(0) throw, and navigation is skipped.
							JSONArray users=new JSONObject(item.getActionParam()).getJSONArray("users");
							JSONObject user=users.getJSONObject(0);
							Bundle bundle=new Bundle();
							bundle.putString("group", "B");
							bundle.putString("userIdTarget", user.getString("userId"));						
							ProfileFragment fragment=new ProfileFragment();
							fragment.setArguments(bundle);
							UiHelper.notifyFragmentTab(fragment, "B");
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}else if(item.getType().equals("7")){
						//Add friends
						try {
							// Type 7 keeps its data in content rather than actionParam, under the
							// lowercase key "userid".
							JSONObject json=new JSONObject(item.getContent());
							Bundle bundle=new Bundle();
							bundle.putString("group", "B");
							bundle.putString("userIdTarget", json.getString("userid"));						
							ProfileFragment fragment=new ProfileFragment();
							fragment.setArguments(bundle);
							UiHelper.notifyFragmentTab(fragment, "B");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Runs for every type, including codes with no branch above, so any avatar
					// click turns the row's background white on its next bind.
					item.setStatus("1");
					helper.updateNotification(item, userId);
				}
			});
			viewHolder.image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int pos=(Integer)v.getTag();
					NotificationItem item=items.get(pos);
					// For types 1 and 2 the image click marks the sender read first, then opens a
					// NotificationFragment given that senderId.
					if(item.getType().equals("1") || item.getType().equals("2")){
						helper.markRead(userId,item.getSenderId());

						Bundle bundle = new Bundle();
						bundle.putString("senderId", item.getSenderId());
						NotificationFragment fragment=new NotificationFragment();
						fragment.setArguments(bundle);
						UiHelper.notifyFragmentTab(fragment, "B");
					}else if(item.getType().equals("4") || item.getType().equals("5")){
						//Like & Comment
						try {
							// PhotoDetailsFragment gets one-element arrays and position 0. If any
							// of shareId, imageId, eventId or url is missing, the lookup throws
							// and no fragment opens.
							JSONObject json = new JSONObject(item.getActionParam());
							Bundle bundle = new Bundle();
							bundle.putString("type", "notify");
							bundle.putString("group", "B");
							bundle.putInt("position",  0);
							String[] shareid  = { json.getString("shareId") };
							String[] imageid  = { json.getString("imageId") };
							String[] eventId  = { json.getString("eventId") };
							String[] bigurl   = { json.getString("url") };
							bundle.putStringArray("shareid",
									shareid);
							bundle.putStringArray("imageid",
									imageid);
							bundle.putStringArray("eventId", eventId);
							bundle.putStringArray("bigurl",  bigurl);
							PhotoDetailsFragment fragment=new PhotoDetailsFragment();
							fragment.setArguments(bundle);
							UiHelper.notifyFragmentTab(fragment, "B");
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					item.setStatus("1");
					helper.updateNotification(item, userId);
				}
			});
			// Storing the holder on the view lets later getView calls for this recycled view skip
			// the findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A null item skips all binding below, so a recycled view would keep the previous row's
		// text and images.
		NotificationItem item = items.get(position);
		// Tags are refreshed on every bind so the listeners resolve the position the view now
		// shows.
		viewHolder.content.setTag(position);
		viewHolder.title.setTag(position);
		viewHolder.time.setTag(position);
		viewHolder.avatar.setTag(position);
		viewHolder.image.setTag(position);
		viewHolder.image.setRadius(6);
		viewHolder.deleteIcon.setTag(position);
		viewHolder.fdIcon.setTag(position);
		
		if (item != null) {
			if (item.getType().equals("1") || item.getType().equals("2")) {
				viewHolder.title.setText(item.getSenderName());
				viewHolder.title.setMaxLines(1);
				if(item.getSenderName() != null){
					// Must run after setText, because highlightText reads the text currently in
					// the view.
					highlightText(viewHolder.title, item.getSenderName());
				}
					
				viewHolder.time.setVisibility(View.VISIBLE);
				if (item.getTime() != null && !(item.getTime().isEmpty())){
					// The stored time is in seconds and Date takes milliseconds. For example, "60"
					// becomes 60 * 1000 = 60000 ms.
					viewHolder.time.setText(UiHelper.formatTimeAgo(new Date(Long.parseLong(item.getTime()) * 1000)));
				}else
					viewHolder.time.setText("");
				if (!item.getProfileImgURL().isEmpty())
					UiHelper.loadImage(true, item.getProfileImgURL(), viewHolder.avatar,"");
				else
					viewHolder.avatar.setImageResource(R.drawable.profile);
				if (item.getContent() != null
						&& !item.getContent().isEmpty()) {
					viewHolder.content.setVisibility(View.VISIBLE);
					// The visible line is the item's title, localized by the locale code and
					// rendered as HTML. The content field only decides visibility and supplies the
					// thumbnail URL.
					viewHolder.content.setText(Html.fromHtml(UiHelper.getLocalizedJsonValue(item.getTitle(), dateFormat)));
					viewHolder.content.setMaxLines(1);
					viewHolder.image.setVisibility(View.VISIBLE);
					// If getImageUrlFromJson returns an empty string, the image view stays visible
					// but no load starts.
					String url = UiHelper.getImageUrlFromJson(item
							.getContent());
					if (!url.isEmpty())
						UiHelper.loadImage(false, url, viewHolder.image,"oneSixth");
				} else {
					viewHolder.content.setVisibility(View.GONE);
					viewHolder.image.setVisibility(View.GONE);
				}
			} else if (item.getType().equals("3")) {
				// Follow
				String fdName = "";
				String time = "";
				String profileImg ="";
				String userIdFollow="";
				
				try {
					JSONObject json = new JSONObject(
							item.getActionParam());
					fdName = json.getString("userFollowName");
					profileImg = json.getString("profileImgURL");
					userIdFollow=json.getString("userIdFollow");
					// The time is parsed inside the same try, after the JSON keys. A missing key
					// earlier leaves time empty.
					Date date = new Date(
							Long.parseLong(item.getTime()) * 1000);
					time = UiHelper.formatTimeAgo(date);
				} catch (Exception e) {
					e.printStackTrace();
				}
				viewHolder.image.setVisibility(View.GONE);
				viewHolder.content.setVisibility(View.GONE);
				viewHolder.title.setText(fdName
						+ getResourceString(R.string.notify_follow));
				highlightText(viewHolder.title, fdName);
				viewHolder.time.setVisibility(View.VISIBLE);

				viewHolder.time.setText(time);
				if (!profileImg.isEmpty())
					UiHelper.loadImage(true, profileImg, viewHolder.avatar,userIdFollow);
				else
					viewHolder.avatar.setImageResource(R.drawable.profile);
			} else if (item.getType().equals("4")) {
				// Comment
				String time = "";
				String url="";
				String profileImg ="";
				try {
					JSONObject json = new JSONObject(
							item.getActionParam());
					url=json.getString("url");
					JSONArray jsonArray=json.getJSONArray("users");
					JSONObject jsonObject=jsonArray.getJSONObject(0);
					profileImg=jsonObject.getString("profileImgURL");
					String user=jsonObject.getString("username");
					// The title depends on the number of users. With 1 user it is name +
					// notify_comments. With 2 it is name + notify_and + " 1" + notify_other +
					// notify_comment. With 3 or more the count is length-1, so 4 users give " 3" +
					// notify_others.
					if(jsonArray.length()==1){
						viewHolder.title.setText(user + getResourceString(R.string.notify_comments));
					}else if(jsonArray.length()==2){
						viewHolder.title.setText(user + getResourceString(R.string.notify_and) + " 1" + getResourceString(R.string.notify_other) + getResourceString(R.string.notify_comment));
					}else{
						viewHolder.title.setText(user + getResourceString(R.string.notify_and) + " " + (jsonArray.length()-1) + getResourceString(R.string.notify_others) + getResourceString(R.string.notify_comment));
					}
					highlightText(viewHolder.title, user);
					Date date = new Date(
							Long.parseLong(item.getTime()) * 1000);
					time = UiHelper.formatTimeAgo(date);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The image is shown for comments even if url stayed empty. In that case no new
				// image is loaded into it.
				viewHolder.image.setVisibility(View.VISIBLE);
				viewHolder.content.setVisibility(View.GONE);
				viewHolder.time.setVisibility(View.VISIBLE);
				viewHolder.time.setText(time);
				if (!profileImg.isEmpty())
					UiHelper.loadImage(true, profileImg, viewHolder.avatar,"");
				else
					viewHolder.avatar.setImageResource(R.drawable.profile);
				if(!url.isEmpty()){
					UiHelper.loadImage(false, url, viewHolder.image,"oneSixth");
				}
			} else if (item.getType().equals("5")) {
				// Like
				String time = "";
				String url="";
				String profileImg ="";
				// The like branch follows the comment branch step by step and differs only in the
				// string resources for the verb.
				try {
					JSONObject json = new JSONObject(
							item.getActionParam());
					url=json.getString("url");
					JSONArray jsonArray=json.getJSONArray("users");
					JSONObject jsonObject=jsonArray.getJSONObject(0);
					profileImg=jsonObject.getString("profileImgURL");
					String user=jsonObject.getString("username");
					if(jsonArray.length()==1){
						viewHolder.title.setText(user + getResourceString(R.string.notify_likes));
					}else if(jsonArray.length()==2){
						// With 2 users this reads name + notify_and + " 1" + notify_other +
						// notify_like. With 5 users the count in the next branch is 5-1 = 4.
						viewHolder.title.setText(user + getResourceString(R.string.notify_and) + " 1" + getResourceString(R.string.notify_other) + getResourceString(R.string.notify_like));
					}else{
						viewHolder.title.setText(user + getResourceString(R.string.notify_and) + " " + (jsonArray.length()-1) + getResourceString(R.string.notify_others) + getResourceString(R.string.notify_like));
					}
					highlightText(viewHolder.title, user);
					Date date = new Date(
							Long.parseLong(item.getTime()) * 1000);
					time = UiHelper.formatTimeAgo(date);
				} catch (Exception e) {
					e.printStackTrace();
				}

				viewHolder.image.setVisibility(View.VISIBLE);
				viewHolder.content.setVisibility(View.GONE);
				viewHolder.time.setVisibility(View.VISIBLE);
				viewHolder.time.setText(time);
				if (!profileImg.isEmpty())
					UiHelper.loadImage(true, profileImg, viewHolder.avatar,"");
				else
					viewHolder.avatar.setImageResource(R.drawable.profile);
				if(!url.isEmpty()){
					UiHelper.loadImage(false, url, viewHolder.image,"oneSixth");
				}
			} else if (item.getType().equals("7")) {
				// Add friend
				String fdName = "";
				String content = "";
				String time = "";
				String profileImg ="";
				// This local userId hides the field of the same name. Here it is only used as the
				// avatar's loadImage argument.
				String userId="";
				
				try {
					JSONObject json = new JSONObject(
							item.getContent());
					fdName = json.getString("username");
					content = json.getString("msg");
					profileImg = json.getString("profileImgURL");
					userId=json.getString("userid");
					// Time visibility is set only in this branch and only when parsing reaches
					// this point. Other branches set it to VISIBLE explicitly.
					if (item.getTime() != null) {
						viewHolder.time.setVisibility(View.VISIBLE);
						Date date = new Date(
								Long.parseLong(item.getTime()) * 1000);
						time = UiHelper.formatTimeAgo(date);
					}
					else
						viewHolder.time.setVisibility(View.GONE);
							
				} catch (Exception e) {
					e.printStackTrace();
				}
				viewHolder.image.setVisibility(View.GONE);
				viewHolder.content.setVisibility(View.VISIBLE);
				viewHolder.content.setText(content);
				viewHolder.content.setMaxLines(1);
				viewHolder.title.setText(fdName
						+ getResourceString(R.string.notify_add_fd));
				highlightText(viewHolder.title, fdName);

				viewHolder.time.setText(time);
				if (!profileImg.isEmpty())
					UiHelper.loadImage(true, profileImg, viewHolder.avatar,userId);
				else
					viewHolder.avatar.setImageResource(R.drawable.profile);
			}
			// Only status "0" gets the unseen colour. Any other value, including the "1" written
			// by the click handlers, gets white.
			if (item.getStatus().equals("0"))
				viewHolder.background.setBackgroundColor(activity.getResources().getColor(R.color.unseen));
			else
				viewHolder.background.setBackgroundColor(Color.WHITE);
			// Applies to every type: the friend flag picks one of two drawables for the fdIcon
			// view.
			if(item.isFriend()){
				viewHolder.fdIcon.setImageResource(R.drawable.fd_icon);
			}else{
				viewHolder.fdIcon.setImageResource(R.drawable.circle_icon);
			}
			// The delete icon follows the item's checked flag, so selection state lives in the
			// items, not in the views.
			if( item.isChecked())
				viewHolder.deleteIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.deleteIcon.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Caches one row's child views. The holder is created once per inflated view and reused
	 * through the view tag.
	 */
	static class ViewHolder {
		protected TextView content, title, time;
		protected RelativeLayout background;
		protected RoundedImage image;
		protected ImageView fdIcon, deleteIcon;
		protected RoundedAvatar avatar;
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end return null rather than throwing. A negative position still
		// reaches items.get and throws.
		if (items.size() > position)
			return items.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when items are inserted or removed.
		return position;
	}
	/**
	 * Resolves strings through the activity's resources, so the title suffixes follow the
	 * activity's locale.
	 */
	private String getResourceString(int r) {
		return activity.getResources().getString(r);
	}
	/**
	 * Styles only the first match of highlight in the current text: 1.2x size, bold and a fixed
	 * colour over [i, i+l). For example, "Ann likes" with "Ann" gives i=0, l=3 and spans 0 to 3.
	 * If there is no match, the view is left unchanged.
	 */
	private static void highlightText(TextView textView,String highlight){
		String text = textView.getText().toString();
		// Built from getText() rather than the plain string, so spans already on the text, such as
		// HTML styling, are kept.
		Spannable spannable = new SpannableString(textView.getText());
		int i = text.indexOf(highlight);
		int l = highlight.length();
		if (i != -1) {
		    spannable.setSpan(new RelativeSizeSpan(1.2f), i, i + l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    spannable.setSpan(new StyleSpan(Typeface.BOLD), i, i + l,
		            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#9e1f63")), i, i + l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    textView.setText(spannable);
		}
	}
}
