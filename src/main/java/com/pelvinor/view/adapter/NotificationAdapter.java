/*
 * Binds GsonNotificationItem entries to rows of a swipe-menu list, showing how long ago each
 * arrived, a localized HTML title and an optional image taken from its content. The constructor
 * stores the list and a locale code, kept in baseUrl, that selects the title language. getView
 * inflates or reuses a row, tags its views with the position, and converts each item's parts to
 * JSON with Gson before handing them to UiHelper.
 */
package com.pelvinor.view.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.pelvinor.R;
import com.pelvinor.model.GsonNotificationItem;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.RoundedImage;
import com.google.gson.Gson;

import java.util.Date;
import java.util.List;

public class NotificationAdapter extends BaseSwipListAdapter {
	private static class NotificationViewHolder {
		protected TextView time;
		protected TextView title;
		protected RoundedImage image;
	}

	private Context context = null;
	private List<GsonNotificationItem> notifications;
	private String baseUrl;

	public NotificationAdapter(Context context,
			List<GsonNotificationItem> notifications) {
		this.context = context;
		this.notifications = notifications;
		baseUrl = UiHelper.getLocaleCode();

	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	public GsonNotificationItem getNotificationItem(int position) {
		return notifications.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getNotificationItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every row may be swiped open.
	 */
	@Override
	public boolean getSwipEnableByPosition(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.notification_system_item2_new, null);
			viewHolder = new NotificationViewHolder();

			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.image = (RoundedImage)convertView
					.findViewById(R.id.image);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (NotificationViewHolder) convertView.getTag();
		}
		GsonNotificationItem item = notifications.get(position);
		viewHolder.time.setTag(Integer.valueOf(position));
		viewHolder.title.setTag(Integer.valueOf(position));
		viewHolder.image.setTag(Integer.valueOf(position));

		if (item != null) {
			// the time is given in seconds
			viewHolder.time.setText(UiHelper.formatTimeAgo(new Date(Long
					.parseLong(item.getTime()) * 1000)));
			// The title object is serialized back to JSON so the entry for baseUrl can be picked
			// from it. setSelected lets a marquee ellipsize, if the layout sets one, scroll.
			viewHolder.title
					.setText(Html.fromHtml(UiHelper.getLocalizedJsonValue(new Gson().toJson(item.getTitle()), baseUrl)));
			viewHolder.title.setSelected(true);
			// An empty URL from the content hides the image. Visibility is set both ways because
			// rows are reused.
			if (UiHelper.getImageUrlFromJson(new Gson().toJson(item
					.getContent())).length() > 0) {
				viewHolder.image.setVisibility(View.VISIBLE);
				UiHelper.loadImage(false, UiHelper.getImageUrlFromJson(new Gson().toJson(item
						.getContent())),
						viewHolder.image, "oneThird");
			}

			else
				viewHolder.image.setVisibility(View.GONE);
		}
		return convertView;
	}

}
