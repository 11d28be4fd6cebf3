/*
 * Shows InterestItem entries as square tiles sized so three fit across the screen, each with a
 * name, an optional image loaded from a URL and a tick for checked items. The constructor computes
 * the tile size and one shared LayoutParams once. getView applies them to a freshly inflated view
 * and keeps its children in a holder stored in the view's tag, so recycled views skip the lookups
 * and only rebind data.
 */
package com.pelvinor.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinor.R;
import com.pelvinor.model.InterestItem;
import com.pelvinor.utility.UiHelper;

import java.util.ArrayList;

public class InterestAdapter extends ArrayAdapter<InterestItem> {
	private static class InterestViewHolder {
		protected TextView text;
		protected RelativeLayout background;
		protected ImageView image;
		protected ImageView tick;
	}

	private Activity activity;
	private InterestViewHolder viewHolder;

	private ArrayList<InterestItem> items;
	private int itemSize;
	private RelativeLayout.LayoutParams itemParams;

	public InterestAdapter(Activity _activity, int textViewResourceId,
			ArrayList<InterestItem> _items, String type) {
		super(_activity, textViewResourceId, _items);
		this.items = _items;
		activity = _activity;
		// three square items per row
		itemSize = (UiHelper.screenWidth - UiHelper.dpToPx((int) (2 * 4))) / 3
				- UiHelper.dpToPx((int) (2 * 4));
		itemParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
		itemParams.topMargin = UiHelper.dpToPx((int) (4));
		itemParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder = null;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.interestitem, null);
			viewHolder = new InterestViewHolder();
			viewHolder.text = (TextView) convertView.findViewById(R.id.text);
			viewHolder.background = (RelativeLayout) convertView
					.findViewById(R.id.bg);
			// Every tile background gets the same LayoutParams instance, so changing it later
			// would resize all tiles.
			viewHolder.background.setLayoutParams(itemParams);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.image
					.getLayoutParams();
			// Sizes are set only on inflation, and a recycled view keeps them. With itemSize 338
			// the image is 135 square and the tick 102.
			params.height = itemSize * 2 / 5;
			params.width = itemSize * 2 / 5;
			viewHolder.tick = (ImageView) convertView.findViewById(R.id.tick);
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) viewHolder.tick
					.getLayoutParams();
			params2.height = itemSize / 3 - 10;
			params2.width = itemSize / 3 - 10;
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (InterestViewHolder) convertView.getTag();
		}
		viewHolder.text.setTag(Integer.valueOf(position));
		// An empty URL hides the image instead of loading it; a null URL would throw here.
		if (items.get(position).getUrl().length() > 0) {
			UiHelper.loadImage(false, items.get(position).getUrl(),
					viewHolder.image, "");
			viewHolder.image.setVisibility(View.VISIBLE);
		} else
			viewHolder.image.setVisibility(View.GONE);
		viewHolder.text.setText(items.get(position).getName());
		if (items.get(position).isChecked()) {

			viewHolder.tick.setVisibility(View.VISIBLE);
		} else
			viewHolder.tick.setVisibility(View.GONE);
		return convertView;
	}

}
