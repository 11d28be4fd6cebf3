/*
 * Binds event folders to a grid whose first cell is a fixed recommend entry and whose other cells
 * show events[position - 1]. getCount adds one for that entry. getView fills either the recommend
 * cell or an event cell with thumbnail, photo count, name strip and delete mark, and the shared
 * click listeners find their event through the position stored in each view's tag. Edit mode comes
 * from the owning CollectionFragment; tapping an event's overlay toggles its checked state and
 * keeps the fragment's selectedCount and edit button in step. Tapping an event thumbnail opens its
 * photos in a CollectionItemFragment, while the recommend cell switches to the first tab.
 */
package com.pelvinor.view.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.main.collection.CollectionFA;
import com.pelvinor.main.collection.CollectionFragment;
import com.pelvinor.main.collection.CollectionItemFragment;
import com.pelvinor.model.EventItem;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.UiHelper;

import java.util.ArrayList;

public class CollectionFolderAdapter extends ArrayAdapter<EventItem>
{
	private final String tag = "CollectionFolderAdapter";
	private ArrayList<EventItem> events;
	private Fragment fragment;
	private RelativeLayout.LayoutParams imageLayoutParams;
	private int cellSize;
	private float textSize;
	private RelativeLayout.LayoutParams editLayoutParams;
	private RelativeLayout.LayoutParams albumLayoutParams;
	/**
	 * margin and offset are pixel counts; offset is also passed through dpToPx for the event name
	 * strip margins.
	 */
	private int margin = 24;
	/**
	 * Reset at the start of each getView; it only refers to the cell being bound.
	 */
	private ViewHolder holder;
	private int offset = 100;

	public CollectionFolderAdapter(Activity activity, Fragment f, int textViewResourceId, ArrayList<EventItem> events_)
	{
		super(activity, textViewResourceId, events_);
		events = events_;
		fragment = f;
		
		// Collection cell image layout
		int displayWidth = UiHelper.screenWidth;
		// Image and edit overlay are squares of half the screen width less offset, e.g. a 1080 px
		// screen gives 540 - 100 = 440 px.
		imageLayoutParams = 
				new RelativeLayout.LayoutParams(
						(displayWidth/2) - offset, // width 
						(displayWidth/2) - offset); // height
		// cellSize repeats this size, and the name text size is a seventh of it turned into sp:
		// 440 / 7 = 62 px with integer division.
		imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// Collection cell image
		cellSize = (displayWidth/2) - offset;
		
		// Collection cell text size
		textSize = pixelsToSp(activity.getBaseContext(), cellSize/7);
		
		// Edit mode cell layout
		editLayoutParams = 
				new RelativeLayout.LayoutParams(
						(displayWidth/2) - offset, 
						(displayWidth/2) - offset);
		editLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// Event album layout
	    albumLayoutParams = new RelativeLayout.LayoutParams(
	            (displayWidth/2)-margin, 
	            (displayWidth/2)-margin);
		// The album frame is half the width less margin, 540 - 24 = 516 px on a 1080 px screen, so
		// it is larger than the image inside it.
		albumLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}
	
	// add 1 to length for the first, recommend cell
	@Override
	public int getCount()
	{
		// One more than the event count for the recommend cell; a null or empty list leaves only
		// that cell, e.g. 5 events give 6 cells and 0 give 1.
		return (events != null && events.size() > 0) ? events.size() + 1 : 1;
	}

	// Cell layout implementation
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		holder = null;
		EventItem item = null;
		
		// Position 0 is the recommend cell and leaves item null; positions 1 to size map to
		// events[position - 1].
		if (position == 0)
		{

		} else if (position <= events.size()) {
			item = events.get(position-1);
		}
		
		if (convertView == null)
		{
			// Make the cell view
			LayoutInflater vi = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.listitem_collection_folder, null);
			
			holder = new ViewHolder();

			// Image thumbnail
			holder.image = (ImageView)convertView.findViewById(R.id.image);
			holder.image.setLayoutParams(imageLayoutParams);
			
			holder.image.setOnClickListener(itemClickListener);
			
			// Event cover
			holder.albumLayout = (RelativeLayout)convertView.findViewById(R.id.album);
			holder.albumLayout.setLayoutParams(albumLayoutParams);
			
			// Edit
			holder.editLayout = (RelativeLayout)convertView.findViewById(R.id.edit);
			// These choices are made only when the view is first inflated. The edit click listener
			// and layout params are attached to every cell, since views are recycled; the
			// bind code below sets visibility again for each position.
			if (position == 0)
			{
				holder.editLayout.setVisibility(View.GONE);
			}
			{
				holder.editLayout.setLayoutParams(editLayoutParams);
				
				holder.editLayout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int position = (Integer) v.getTag();
						// The overlay's tag is the cell position, which counts the recommend cell,
						// hence the minus one.
						EventItem item = events.get(position-1);
						item.setChecked(!item.isChecked());
						notifyDataSetChanged();
						
						// count the selected items, show the edit button while any is selected
						if (fragment instanceof CollectionFragment)
						{
							// selectedCount goes up on check and down on uncheck; the button only
							// changes on the step to 1 or back to 0.
							if (item.isChecked())
							{
								((CollectionFragment)fragment).selectedCount++;
							} else {
								((CollectionFragment)fragment).selectedCount--;
							}
							if (((CollectionFragment)fragment).selectedCount == 0)
							{
								((CollectionFragment)fragment).getEditButton().setVisibility(View.GONE);
							} else if (((CollectionFragment)fragment).selectedCount == 1)
							{
								((CollectionFragment)fragment).getEditButton().setVisibility(View.VISIBLE);
							}
						}
					}
				});
			} 
			
			
			// Event name
			holder.nameText = (TextView)convertView.findViewById(R.id.name_eventitem);
			
			// Num photos
			holder.numText = (TextView)convertView.findViewById(R.id.num_eventitem);
			if (position == 0)
			{
				holder.numText.setVisibility(View.GONE);
			}

			// Delete
			holder.delIcon  = (ImageView)convertView.findViewById(R.id.del_cell_img);
			if (position == 0)
			{
				holder.delIcon.setVisibility(View.GONE);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		
		// Event cells set visibility and enabled state again because a recycled view may come from
		// the recommend cell, which hides the count and overlay.
		if (position != 0 && item != null)
		{
			holder.image.setTag(position);
			holder.numText.setTag(position);
			
			holder.numText.setText("" + item.getImageCount());
			holder.numText.setEnabled(true);
			holder.numText.setVisibility(View.VISIBLE);
			
			// Remote thumbnails are loaded under the event id, local files under "local".
			if (item.getUrl().startsWith("http"))
				UiHelper.loadImage(false, item.getUrl(), holder.image, item.getEventId());
			else {
				UiHelper.loadImage(false, item.getUrl(), holder.image, "local");
			}
				
			// CollectionFolderCell event name
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.nameText.getLayoutParams();
			params.height = cellSize/3;
			params.width = cellSize;
			// The strip's side margins are margin less half of offset taken as dp, e.g. if 100 dp
			// is 300 px, 24 - 150 = -126 px.
			params.leftMargin = margin-UiHelper.dpToPx(offset)/2;
			params.rightMargin = margin-UiHelper.dpToPx(offset)/2;
			params.addRule(RelativeLayout.ALIGN_BOTTOM, holder.image.getId());
			holder.nameText.setLayoutParams(params);
			holder.nameText.setTag(position);
			
			// The event name is parsed as HTML and shown as plain text.
			holder.nameText.setText(Html.fromHtml(item.getEvent()).toString());
			holder.nameText.setTextColor(Color.WHITE);
			holder.nameText.setTypeface(null, Typeface.BOLD);
			holder.nameText.setBackgroundColor(Color.argb(128, 0, 0, 0));
			holder.nameText.setTextSize(textSize);

			holder.nameText.setSelected(true);
			
			// Event delete
			holder.delIcon.setTag(position);
			if (item.isChecked())
				holder.delIcon.setVisibility(View.VISIBLE);
			else 
				holder.delIcon.setVisibility(View.GONE);
			
			// Event edit overlay
			holder.editLayout.setTag(position);
			// The fragment must be a CollectionFragment; edit mode shows the overlay and disables
			// the thumbnail so a tap cannot open the folder.
			if (((CollectionFragment)fragment).editMode)
			{
				holder.editLayout.setVisibility(View.VISIBLE);
				holder.image.setEnabled(false);
			} else {
				holder.editLayout.setVisibility(View.GONE);
				holder.image.setEnabled(true);
			}
			
		} else if (position == 0)
		{
			// The recommend cell hides count, delete mark and overlay and draws a fixed icon
			// stretched to fill the image.
			holder.image.setTag(position);
			holder.numText.setTag(position);
			holder.numText.setEnabled(false);
			holder.numText.setVisibility(View.GONE);
			
			// scale image to CollectionFolderCell
			holder.image.setScaleType(ScaleType.FIT_XY);
			holder.image.setImageResource(R.drawable.collection_recommend_icon);
			
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.nameText.getLayoutParams();
			params.height = cellSize/3;
			params.width = cellSize;
			// Here offset is used as raw pixels, (24 - 100) / 2 = -38 px, unlike the dp-based
			// margins of event cells.
			params.leftMargin = (margin-offset)/2;
			params.rightMargin = (margin-offset)/2;
			params.addRule(RelativeLayout.ALIGN_BOTTOM, holder.image.getId());
			holder.nameText.setLayoutParams(params);
			holder.nameText.setTag(position);
			
			holder.nameText.setText(R.string.collection_recommend_title);
			holder.nameText.setTextColor(Color.WHITE);
			holder.nameText.setTypeface(null, Typeface.BOLD);
			// A half-transparent red strip marks the recommend entry, while event cells use a
			// black one.
			holder.nameText.setBackgroundColor(Color.argb(128, 255, 0, 0));
			holder.nameText.setTextSize(textSize);
			holder.nameText.setSelected(true);
			
			holder.delIcon.setTag(position);
			holder.delIcon.setVisibility(View.GONE);
			
			holder.editLayout.setTag(position);
			holder.editLayout.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Divides pixels by the display's scaledDensity, e.g. 62 px at 3.0 gives about 20.7 sp.
	 */
	public static float pixelsToSp(Context context, float px) 
	{
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    return px/scaledDensity;
	}
	
	static class ViewHolder
	{
		protected ImageView image;
		protected RelativeLayout albumLayout;
		protected TextView nameText;
		protected TextView numText;
		protected RelativeLayout editLayout;
		protected ImageView delIcon;
	}
	
	/*************************************************
	 * Listeners
	 **************************************************/
	// Show event items
	OnClickListener itemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final int position = (Integer) v.getTag();
			
			// Any position above 0 opens that event's folder, named eventId + "_" + the event name
			// with underscores escaped; position 0 is the recommend cell.
			if (position > 0)
			{
				Fragment fragment = new CollectionItemFragment();

				EventItem item = events.get(position-1);

				Bundle bundle = new Bundle();
				bundle.putString("event", item.getEvent());
				bundle.putString("folder", item.getEventId() + "_"+ MediaUtils.escapeUnderscore(item.getEvent()));
				
				fragment.setArguments(bundle);
				CollectionFA.showFragment(fragment);
			} else {
				// Goto Recommend tab
				Main main = Main.getInstance();
				if (main != null)
				{
					TabHost tabHost = main.getTabHost();
					if (tabHost != null)
					{
						tabHost.setCurrentTab(0);
					}
				}
			}
		}
	};

	
	
	
}
