/*
 * Shows a collection as a grid of square thumbnails and switches between a browse mode and a
 * select-to-delete mode. It reads editMode and selectedCount directly from the owning
 * CollectionLikeFragment. In browse mode, tapping a thumbnail opens a photo-detail fragment
 * holding the whole list, and the share icon opens a share dialog. In edit mode, tapping the
 * overlay toggles an item's checked flag and keeps the fragment's delete button in step.
 */
package com.pelvinor.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvinor.R;
import com.pelvinor.main.PhotoDetailsFragment;
import com.pelvinor.main.collection.CollectionLikeFragment;
import com.pelvinor.model.ImageItem;
import com.pelvinor.utility.UiHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class ImageGridAdapter extends ArrayAdapter<ImageItem> {
	
	private Activity activity;
	private Fragment fragment;
	private ArrayList<ImageItem> items;
	
	/**
	 * Built once and shared by every row, so all cells get the same size.
	 */
	private RelativeLayout.LayoutParams imageParams;
	private RelativeLayout.LayoutParams overlayParams;

	public ImageGridAdapter(Activity activity,
			Fragment fragment,
			int resource,
			ArrayList<ImageItem> objects) {
		super(activity, resource, objects);
		items = objects;
		this.activity = activity;
		this.fragment = fragment;
		
		int width = UiHelper.screenWidth;
		
		// Each side is a third of the screen width minus 19dp. If the screen is 1080px wide and
		// dpToPx(19) returns 57, each side is 1080/3 - 57 = 303px.
		this.imageParams = new RelativeLayout.LayoutParams(width/3 - UiHelper.dpToPx(19), 
				width/3 - UiHelper.dpToPx(19));
		this.imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		this.overlayParams = new RelativeLayout.LayoutParams(width/3 - UiHelper.dpToPx(19), 
				width/3 - UiHelper.dpToPx(19));
		this.overlayParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.overlayParams.topMargin = UiHelper.dpToPx(5);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ImageGridHolder holder = null;
		
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.collection_like_item, null);
			holder = new ImageGridHolder();
			
			holder.uploadLayout = (RelativeLayout) view.findViewById(R.id.upload);
			holder.uploadLayout.setLayoutParams(overlayParams);
			
			holder.uploadedImage = (ImageView) view.findViewById(R.id.uploaded_cell_img);
			
			holder.uploadedImage.setOnClickListener(shareClickListener);
			
			holder.imageCell = (ImageView) view.findViewById(R.id.image_cell);
			holder.imageCell.setLayoutParams(imageParams);
			holder.imageCell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes every item's ids and large URL as parallel arrays, indexed the same
					// way as the adapter list, with the tapped position. The detail fragment can
					// then page through the whole collection from that point.
					int index = (Integer) v.getTag();
					Bundle args = new Bundle();
					args.putString("group", "C");
					args.putInt("position", index);
					
					String[] shareids = new String[items.size()];
					String[] imageids = new String[items.size()];
					String[] eventIds = new String[items.size()];
					String[] bigurls = new String[items.size()];
					
					for (int i = 0; i < items.size(); i++) {
						ImageItem item = items.get(i);
						shareids[i] = item.getShareid();
						imageids[i] = item.getImageid();
						eventIds[i] = item.getEventId();
						bigurls[i] = item.getBigurl();
					}
					
					args.putStringArray("shareid", shareids);
					args.putStringArray("imageid", imageids);
					args.putStringArray("eventId", eventIds);
					args.putStringArray("bigurl", bigurls);
					
					PhotoDetailsFragment newFragment = new PhotoDetailsFragment();
					newFragment.setArguments(args);
					
					UiHelper.notifyFragmentTab(newFragment, "C");
				}
			});
			
			holder.editLayout = (RelativeLayout) view.findViewById(R.id.edit);
			holder.editLayout.setLayoutParams(overlayParams);
			holder.editLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					ImageItem current = items.get(index);
					// Flips the checked flag and rebinds, so getView shows or hides this cell's
					// delete mark.
					current.setChecked(!current.isChecked());
					notifyDataSetChanged();
					
					if (fragment instanceof CollectionLikeFragment) {
						if (current.isChecked()) {
							((CollectionLikeFragment)fragment).selectedCount++;
						} else {
							((CollectionLikeFragment)fragment).selectedCount--;
						}
						
						Button deleteButton = ((CollectionLikeFragment)fragment).getDeleteButton();
						if (deleteButton != null) {
							// The delete button changes only when the count reaches 0 or 1. Moving
							// from 2 to 3 leaves it as it is, and it is hidden only when the last
							// selection is cleared.
							if (((CollectionLikeFragment)fragment).selectedCount == 0) {
								deleteButton.setVisibility(View.GONE);
							} else if (((CollectionLikeFragment)fragment).selectedCount == 1){
								deleteButton.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
			
			holder.deleteImage = (ImageView) view.findViewById(R.id.del_cell_img);
			
			view.setTag(holder);
		} else {
			holder = (ImageGridHolder) view.getTag();
		}
		
		// Tags are refreshed on every bind so that the click listeners, attached only once at
		// inflation, read the row's current position.
		holder.imageCell.setTag(position);
		holder.uploadedImage.setTag(position);
		holder.deleteImage.setTag(position);
		holder.editLayout.setTag(position);
		
		ImageItem current = items.get(position);
		
		if (current != null && holder.imageCell != null) {		
			UiHelper.loadImage(false, current.getUrl(), holder.imageCell, current.getShareid());
		}
		
		// getView casts the fragment without a type check, so this adapter must be given a
		// CollectionLikeFragment.
		if (((CollectionLikeFragment)fragment).editMode == true) {
			holder.editLayout.setVisibility(View.VISIBLE);
			holder.uploadedImage.setVisibility(View.GONE);
			// In edit mode the thumbnail is disabled, so tapping a cell cannot open the detail
			// view while items are being selected.
			holder.imageCell.setEnabled(false);
		} else {
			holder.editLayout.setVisibility(View.GONE);
			holder.uploadedImage.setVisibility(View.VISIBLE);
			holder.imageCell.setEnabled(true);
		}
		
		if (current.isChecked()) {
			holder.deleteImage.setVisibility(View.VISIBLE);
		} else {
			holder.deleteImage.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	View.OnClickListener shareClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			ImageItem item = items.get(index);
			
			// Items with share mode "02" only show the drag_private message and are not offered
			// for sharing.
			if (item.getShMode().equals("02")) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				final AlertDialog dialog = dialogBuilder.create();
				UiHelper.showDialogWithResId(activity.getResources(), 
						dialog, 
						R.string.drag_private);
				return;
			}
			
			UiHelper.showShareDialog(activity, parseEventName(item.getDetails()),
					parseDescription(item.getDetails()),
					item.getBigurl(), item.getImageid(), item.getShareid());
		}
	};
	
	static class ImageGridHolder {
		protected ImageView imageCell;
		protected ImageView uploadedImage;
		protected ImageView deleteImage;
		protected RelativeLayout editLayout;
		protected RelativeLayout uploadLayout;
	}
	
	/**
	 * Returns the "desc" string from the item's JSON details. The result is "" when the key is
	 * missing or null, or when parsing fails for any reason, including input that is not a JSON
	 * object. For example, {"desc":"x"} gives "x".
	 */
	private String parseDescription(String input) {
		String result = "";
		
		try {
			JsonParser parser = new JsonParser();
			JsonObject object = parser.parse(input).getAsJsonObject();
			
			if (object.has("desc") && !object.get("desc").isJsonNull()) {
				result = object.get("desc").getAsString();
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Works like parseDescription but reads the "event" key, with the same "" fallback on every
	 * failure.
	 */
	private String parseEventName(String input) {
		String result = "";
		
		try {
			JsonParser parser = new JsonParser();
			JsonObject object = parser.parse(input).getAsJsonObject();
			
			if (object.has("event") && !object.get("event").isJsonNull()) {
				result = object.get("event").getAsString();
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}
}
