/*
 * Fills a grid of shared photo items, each cell half the screen wide, with a rounded image, the
 * first listed user's avatar, a description, and like and comment counts. The constructor computes
 * layout params once from UiHelper.screenWidth. bindViews applies these params to a new cell and
 * attaches the shared click listeners, and bindItem writes the item's position into each clickable
 * view's tag. The listeners read that tag back to open PhotoDetailsFragment, ProfileFragment or
 * CommentFragment through UiHelper.notifyFragmentTab with this adapter's group. The like listener
 * instead sends a request on a background thread, and its result updates the Item and redraws the
 * grid.
 */
package com.pelvinor.view.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.main.CommentFragment;
import com.pelvinor.main.Main;
import com.pelvinor.main.PhotoDetailsFragment;
import com.pelvinor.main.profile.ProfileFragment;
import com.pelvinor.model.Item;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.RoundedAvatar;
import com.pelvinor.view.RoundedImage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class RecommendAdapter extends ArrayAdapter
{
	private ArrayList<Item> items;
	private FragmentActivity activity;
	/**
	 * type and group are passed unchanged into the bundle of every fragment this adapter opens.
	 * group also selects the tab passed to notifyFragmentTab.
	 */
	private String type;
	private String group;
	/**
	 * Refreshed from the grid on every getView call and used there to decide whether position 0
	 * loads its image.
	 */
	private int firstVisiblePosition;
	private GridView gridView;
	/**
	 * A new dialog is built on each like click and shown only when the server returns an
	 * unrecognised status.
	 */
	private AlertDialog errorDialog;
	private String tag = "RecommendAdapter2";
	private RelativeLayout.LayoutParams imageParams;
	private LinearLayout.LayoutParams bottomBarParams;
	private RelativeLayout.LayoutParams avatarParams;
	private LinearLayout.LayoutParams buttonParams;
	private float textSize;
	private float textSizeAlt;
	private boolean useBigImage = false;

	/**
	 * Delegates to getItemAt, which returns null instead of throwing when the index is past the
	 * end.
	 */
	@Override
	public Object getItem(int index)
	{
		return getItemAt(index);
	}

	public RecommendAdapter(FragmentActivity activity, GridView grid, int textViewResourceId, ArrayList<Item> objects, String listType, String groupName)
	{
		super(activity, textViewResourceId, objects);
		this.items = objects;
		this.gridView=grid;
		this.activity = activity;
		this.type = listType;
		this.group = groupName;
		
		// Every cell dimension derives from half the screen width. For example, with width 1080
		// and dpToPx(10) returning 30, the image is a 510 by 510 square, the bottom bar is 510 by
		// 127, and the avatar is 127 by 127 (integer division).
		int screenDimen = UiHelper.screenWidth;
		
		imageParams= new RelativeLayout.LayoutParams(
				screenDimen / 2 - UiHelper.dpToPx(10), 
				screenDimen / 2 - UiHelper.dpToPx(10));
		imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bottomBarParams = new LinearLayout.LayoutParams(
				screenDimen / 2 - UiHelper.dpToPx(10),
				(screenDimen / 2 - UiHelper.dpToPx(10)) / 4);
		bottomBarParams.gravity = Gravity.CENTER_HORIZONTAL;
		// The top margin pushes the bar down over the lower part of the image. With the same
		// numbers, (540 * 3) / 4 - dpToPx(5) gives 405 minus roughly 15.
		bottomBarParams.setMargins(0, ((screenDimen / 2) * 3)/4 - UiHelper.dpToPx(5), 0, 0);
		

		avatarParams = new RelativeLayout.LayoutParams(
				(screenDimen / 2 - UiHelper.dpToPx(10)) / 4, 
				(screenDimen / 2 - UiHelper.dpToPx(10)) / 4);
		// The avatar sits above the bar. With the same numbers, its top margin is (540 * 5) / 8 -
		// 30 = 337 - 30 = 307.
		avatarParams.setMargins(5, ((screenDimen / 2) * 5)/8 - UiHelper.dpToPx(10), 10, 0);
		
		// The like and comment buttons are squares one twelfth of the cell width, 42 px in the
		// example. bindItem converts their height back to dp and uses it as the text size for
		// counts and description.
		buttonParams = new LinearLayout.LayoutParams(
				(screenDimen / 2 - UiHelper.dpToPx(10)) / 12, 
				(screenDimen / 2 - UiHelper.dpToPx(10)) / 12);
		
		textSize = MediaUtils.dpToPx(activity, 
				(screenDimen / 2 / 10) - UiHelper.dpToPx(10));
		textSizeAlt = MediaUtils.dpToPx(activity,
				(screenDimen / 2 / 10) - UiHelper.dpToPx(10));
		
		//check if device is tablet
		useBigImage = MediaUtils.isTablet(activity.getApplicationContext());
	}
	
	public Item getItemAt(int position)
	{
		// Returns null for an out-of-range index, e.g. size 3 and position 3.
		return items.size() > position ? items.get(position) : null;
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		firstVisiblePosition = gridView.getFirstVisiblePosition();
		final Item item;
		if(position < items.size()){
			item = items.get(position);
		}
		else{
			return parent;
		}
		ViewHolder holder;
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listitem_rec2, null);
			holder = new ViewHolder();
			// bindViews stores the holder as the view's tag, which is how the else branch gets it
			// back for a recycled view.
			bindViews(holder, convertView);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		bindItem(holder, position, item);
		
		if(item != null){
			String userJsonStr = item.getUsers();

			try{
				// users holds a JSON array, and only its first element's profileImgURL and userid
				// drive the avatar. If either key is missing, or parsing throws, the avatar is
				// hidden.
				JsonObject jobj = new JsonParser().parse(userJsonStr).getAsJsonArray().get(0).getAsJsonObject(); 
				if(jobj.has("profileImgURL") && jobj.has("userid")){
				JsonElement avaUrl= jobj.get("profileImgURL");
				final JsonElement userid = jobj.get("userid");
				UiHelper.loadImage(true, avaUrl.getAsString(), holder.avatar, userid.getAsString());
				// A new listener is attached on every bind, capturing this item's user id, so a
				// recycled avatar opens the right profile.
				holder.avatar.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v)
					{
						Bundle bundle = new Bundle();
						bundle.putString("group", group);
						bundle.putString("userIdTarget", userid.getAsString());

						// Redirect to other user profile
						ProfileFragment fragment = new ProfileFragment();
						fragment.setArguments(bundle);
						UiHelper.notifyFragmentTab(fragment, group);
					}});
				holder.avatar.setVisibility(View.VISIBLE);
				}else{
					holder.avatar.setVisibility(View.GONE);
				}
			}catch(Exception ex){
				holder.avatar.setVisibility(View.GONE);
			}
			
				// Any position other than 0 always loads its image. Position 0 loads only while
				// the grid's first visible position is 0, 1 or 2; with the grid scrolled to first
				// visible 10, a bind of position 0 skips the load.
				if (holder.image != null && ( position != 0 || firstVisiblePosition == 0 || firstVisiblePosition == 1 || firstVisiblePosition == 2))
				{
						String imgUrl;
						if (useBigImage){
							imgUrl = item.getBigurl();
							UiHelper.loadImage(false, imgUrl, holder.image, item.getShareid());
						}else{
							imgUrl = item.getImgUrl();
							UiHelper.loadImage(false, imgUrl, holder.image, item.getShareid());
						}
				}
			// Set on every bind so a recycled cell never keeps the previous item's like state.
			holder.likeButton.setBackgroundResource(
					item.isLiked()? R.drawable.heart_down : R.drawable.heart);		
		}
			return convertView;
	}

	/**
	 * Holds one cell's child views; bindViews fills it and bindItem reads it.
	 */
	static class ViewHolder
	{
		protected RoundedImage image;
		protected RoundedAvatar avatar;
		protected TextView likeCount;
		protected TextView commentCount;
		protected TextView desc;
		protected Button likeButton;
		protected Button commentButton;
		protected LinearLayout likeView;
		protected LinearLayout commentView;
		protected RelativeLayout bottomBar;
	}
	
	
	
	private OnClickListener imageClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Every item's ids are sent as parallel arrays, with index i belonging to
			// items.get(i), together with the clicked position. This lets the details screen start
			// at that photo within the whole list.
			int position = (Integer) v.getTag();
			
				Bundle bundle = new Bundle();
				bundle.putString("group", group);
				bundle.putString("type", type);
				bundle.putInt("position", position);
				
				String[] shareIds = new String[items.size()];
				String[] imageIds = new String[items.size()];
				String[] eventId = new String[items.size()];
				String[] bigurls = new String[items.size()];
				for(int i = 0; i < items.size(); i ++){
					shareIds[i] = items.get(i).getShareid();
					imageIds[i] = items.get(i).getImageid();
					eventId[i] = items.get(i).getEventId();
					bigurls[i] = items.get(i).getBigurl();
				}
				bundle.putStringArray("shareid", shareIds);
				bundle.putStringArray("imageid", imageIds);
				bundle.putStringArray("eventId", eventId);
				bundle.putStringArray("bigurl", bigurls);
				PhotoDetailsFragment pdFragment = new PhotoDetailsFragment();
				pdFragment.setArguments(bundle);
				UiHelper.notifyFragmentTab(pdFragment, group);
		}
	};

	private OnClickListener likeClickListener = new OnClickListener()
	{

		@Override
		public void onClick(final View v)
		{
			// Without a user session nothing is sent and the no-server toast is shown.
			if (Main.hasUserSession())
			{
				int position = (Integer) v.getTag();
				final Item item = items.get(position);
				final View itemView = v;
				// The listener is attached to the like area layout, so the like button is looked
				// up inside the clicked view.
				final Button likeButton = (Button) itemView.findViewById(R.id.like_btn);
				
				int networkState = SocialApi.getNetworkType();
				errorDialog = new AlertDialog.Builder(activity).create();
				// 2 means a usable connection
				if (networkState == 2)
				{
					v.setEnabled(false);
					// The toast shows only when the item is not liked yet; the same request is
					// sent either way.
					if(!item.isLiked())
						UiHelper.showLikedToast(getContext());
					new Thread(){
						public void run()
						{
							final String response = SocialApi.likeImage(item.getShareid(), item.getImageid(), item.getEventId());
							activity.runOnUiThread(new Runnable(){
								public void run()
								{
									if (!response.startsWith("Error:"))
									{
										if (response.length() > 0)
										{
											String[] result = response.split(";");
											// "0" marks the item liked and "101" marks it unliked,
											// and in both cases the second field is the new count.
											// For example, "0;12" sets liked and a count of 12.
											// Integer.parseInt throws if that field is not a
											// number.
											if (result[0].equals("0"))
											{
												item.setLiked(true);
												likeButton.setBackgroundResource(R.drawable.heart_down);
												item.setCollectCount(Integer.parseInt(result[1]));
												notifyDataSetChanged();
											}
											else if (result[0].equals("101"))
											{
												item.setLiked(false);
												likeButton.setBackgroundResource(R.drawable.heart);
												item.setCollectCount(Integer.parseInt(result[1]));
												notifyDataSetChanged();
											}
											else if (result[0].equals("401"))
											{
												UiHelper.handleSessionExpired(activity);
											}
											else
											{
												UiHelper.showDialogWithText(activity.getResources(), errorDialog, result[1]);
											}
										}
										else
											Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
									}
									else
									{
										UiHelper.showErrorToast(activity, "Recommend like", response);
									}
									// Runs after every branch so the like area becomes clickable
									// again.
									v.setEnabled(true);
								}
							});
						}
					}.start();
				}
				else
					Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
			else
			{
				UiHelper.showNoServerToast(activity);
			}
		}
	};

	private OnClickListener commentClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (Main.hasUserSession())
			{

				// Opens the comment screen with the item's ids and current comment count; no
				// network call is made here.
				int position = (Integer) v.getTag();
				Item item = items.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("group", group);
				bundle.putString("type", type);
				bundle.putString("shareid", item.getShareid());
				bundle.putString("eventId", item.getEventId());
				bundle.putString("imageid", item.getImageid());
				bundle.putString("commentnum", item.getCommentNum());
				bundle.putInt("position", position);

				CommentFragment cFragment = new CommentFragment();
				cFragment.setArguments(bundle);
				UiHelper.notifyFragmentTab(cFragment, group);

			}
			else
			{
				UiHelper.showNoServerToast(activity);
			}

		}
	};
	
	/**
	 * Writes the position into every view a listener reads and fills the text fields. Counts of
	 * four or more characters are shown as "1k+", so "1000" displays as "1k+" while "999" stays as
	 * it is.
	 */
	private void bindItem(ViewHolder holder, int position, Item item)
	{
		holder.likeCount.setTag(position);
		float btnSize = MediaUtils.pxToDp(activity, buttonParams.height);
		holder.likeCount.setTextSize(btnSize);
		holder.likeCount.setText(item.getCollectCount().length() >= 4 ? "1k+" : item.getCollectCount());
		
		holder.commentCount.setTag(position);
		holder.commentCount.setTextSize(btnSize);
		holder.commentCount.setText(item.getCommentNum().length() >= 4 ? "1k+" : item.getCommentNum());
		
		holder.avatar.setTag(position);
		holder.desc.setTag(position);
		holder.desc.setText(item.getDesc());
		holder.desc.setTextSize(btnSize);
		holder.desc.setSelected(true);
		
		holder.likeButton.setTag(position);
		
		holder.commentButton.setTag(position);
		
		holder.likeView.setTag(position);
		holder.commentView.setTag(position);
		holder.image.setTag(position);

	}
	
	private void bindViews(ViewHolder holder, View view)
	{
		holder.image = (RoundedImage) view.findViewById(R.id.image_item);
		// Rounds the image corners and gives it the square size computed in the constructor, with
		// centre-crop scaling.
		holder.image.setRadius(8);
		holder.image.setLayoutParams(imageParams);
		holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.image.setOnClickListener(imageClickListener);
		
		holder.avatar = (RoundedAvatar) view.findViewById(R.id.avatar_item);
		holder.avatar.setLayoutParams(avatarParams);
		
		holder.bottomBar = (RelativeLayout) view.findViewById(R.id.bottom_bar);
		holder.bottomBar.setLayoutParams(bottomBarParams);
		
		holder.likeCount = (TextView) view.findViewById(R.id.like_item_count);
		holder.commentCount = (TextView) view.findViewById(R.id.comment_item_count);
		
		holder.desc = (TextView) view.findViewById(R.id.desc);

		holder.likeButton = (Button) view.findViewById(R.id.like_btn);
		holder.likeButton.setLayoutParams(buttonParams);
		
		holder.commentButton = (Button) view.findViewById(R.id.comment_btn);
		holder.commentButton.setLayoutParams(buttonParams);

		holder.likeView = (LinearLayout) view.findViewById(R.id.like_view);
		holder.likeView.setOnClickListener(likeClickListener);

		holder.commentView = (LinearLayout) view.findViewById(R.id.comment_view);
		holder.commentView.setOnClickListener(commentClickListener);
		
		// Storing the holder here lets getView retrieve it from a recycled view instead of
		// repeating the lookups.
		view.setTag(holder);
	}
}
