/*
 * Lists MapOption entries as rows with an icon and a title, drawing the title in a fixed accent
 * color when the option is checked and in gray otherwise. Rows are inflated from choose_maps_item
 * and reused through a holder kept in each view's tag.
 */
package com.pelvinor.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinor.R;
import com.pelvinor.model.MapOption;

import java.util.ArrayList;

public class MapOptionAdapter extends ArrayAdapter<MapOption> {
	private static class MapOptionViewHolder {
		protected ImageView icon;
		protected TextView title;
	}

	private MapOptionViewHolder viewHolder;
	private ArrayList<MapOption> items = null;
	private LayoutInflater inflater;

	public MapOptionAdapter(Context context, ArrayList<MapOption> listMapOption) {
		super(context, R.layout.crop_selector, listMapOption);
		this.items = listMapOption;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.choose_maps_item,
					null);
			viewHolder = new MapOptionViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			viewHolder.title = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (MapOptionViewHolder) convertView.getTag();
		}
		// A null entry makes getView return null instead of a row.
		MapOption item = items.get(position);
		if (item != null) {
			viewHolder.icon.setTag(Integer.valueOf(position));
			viewHolder.icon.setImageResource(item.icon);
			viewHolder.title.setTag(Integer.valueOf(position));
			viewHolder.title.setText(item.title);
			// Both branches set the color because a recycled row may still carry the color of a
			// previously checked option.
			if (item.checked) {
				viewHolder.title.setTextColor(Color.parseColor("#9d1f60"));
			} else
				viewHolder.title.setTextColor(Color.GRAY);

		} else
			convertView = null;

		return convertView;
	}
}
