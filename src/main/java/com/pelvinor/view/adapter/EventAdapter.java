/*
 * Binds event rows in a list, each with an image, the event name as plain text and its image count
 * in parentheses. A static holder caches the three child views on the row's tag, so a recycled row
 * is rebound without new view lookups.
 */
package com.pelvinor.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinor.R;
import com.pelvinor.model.EventItem;
import com.pelvinor.utility.UiHelper;

import java.util.ArrayList;

public class EventAdapter extends ArrayAdapter<EventItem> {
	private ArrayList<EventItem> events;
	/**
	 * Holds only the holder of the row currently being bound; it is replaced on each getView call.
	 */
	private EventHolder holder;
	
	public EventAdapter(Activity activity, int resource,
			ArrayList<EventItem> objects) {
		super(activity, resource, objects);
		events = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		holder = null;
		
		EventItem current = events.get(position);
		
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listitem_event, null);
			
			holder = new EventHolder();
			
			holder.eventImage = (ImageView) view.findViewById(R.id.image);
			holder.eventName = (TextView) view.findViewById(R.id.name_eventitem);
			holder.imageCount = (TextView) view.findViewById(R.id.num_eventitem);
			
			view.setTag(holder);
		} else {
			holder = (EventHolder) view.getTag();
		}
		
		if (current != null) {
			holder.eventName.setTag(position);
			// Html.fromHtml decodes entities and markup in the event name, and toString drops the
			// styling, so only plain text is shown.
			holder.eventName.setText(Html.fromHtml(current.getEvent()).toString());
			
			holder.imageCount.setTag(position);
			
			// A count of 12 is shown as "(12)".
			String imageCountText = "(" + current.getImageCount() + ")";
			holder.imageCount.setText(imageCountText);
			
			// Remote URLs are loaded under the event id as their key; any other path uses the
			// fixed key "local".
			if (current.getUrl().startsWith("http")) {
				UiHelper.loadImage(false, current.getUrl(), 
						holder.eventImage, current.getEventId());
			} else {
				UiHelper.loadImage(false, current.getUrl(), 
						holder.eventImage, "local");
			}
		}
		
		return view;
	}
	
	static class EventHolder {
		protected TextView eventName;
		protected TextView imageCount;
		protected ImageView eventImage;
	}
}
