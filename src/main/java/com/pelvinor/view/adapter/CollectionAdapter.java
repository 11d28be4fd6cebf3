/*
 * Binds a list of DragItem photos to cells sized to a third of the screen width: a tap opens the
 * photo viewer, a long press offers deletion and the share icon starts an upload. getView recycles
 * cells through ViewHolder and re-tags each child view with its position on every bind, so the
 * shared listeners can look the item up in items. It switches between normal and edit mode from
 * the owning CollectionItemFragment's editMode flag. In edit mode a tap toggles an item's checked
 * state and keeps the fragment's selectedCount and confirm button in step. Deleting and uploading
 * both need a user session; without one a toast is shown.
 */
package com.pelvinor.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.DragPhoto;
import com.pelvinor.main.Main;
import com.pelvinor.main.Upload;
import com.pelvinor.main.collection.CollectionItemFragment;
import com.pelvinor.model.DragItem;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;

import java.util.ArrayList;

public class CollectionAdapter extends ArrayAdapter<DragItem>
{
	@SuppressWarnings("unused")
	private final String tag = "CollectionAdapter";
	/**
	 * The same list handed to the ArrayAdapter superclass, so removing from it in confirmDelete
	 * changes what the adapter shows.
	 */
	private ArrayList<DragItem> items;
	private Activity activity;
	private Fragment fragment;
	private Main main;
	private RelativeLayout.LayoutParams photoLayoutParams;
	private RelativeLayout.LayoutParams editLayoutParams;

	public CollectionAdapter(Activity a, Fragment f, int textViewResourceId, ArrayList<DragItem> i)
	{
		super(a, textViewResourceId, i);
		items = i;
		activity = a;
		fragment = f;
		
		// The activity is expected to be hosted inside Main, whose trialMode is passed on when a
		// photo is opened.
		main = (Main) activity.getParent();
		
		// Photo cell layout
		int displayWidth = UiHelper.screenWidth;
		// Square photo cell: a third of the screen width less 19 dp, e.g. on a 1080 px screen
		// where 19 dp comes to 57 px, 360 - 57 = 303 px per side.
		photoLayoutParams = new RelativeLayout.LayoutParams(
				displayWidth/3-UiHelper.dpToPx(19),
				displayWidth/3-UiHelper.dpToPx(19));
		photoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		// Edit mode cell layout
		editLayoutParams = new RelativeLayout.LayoutParams(
				displayWidth/3 - UiHelper.dpToPx(19),
				displayWidth/3 - UiHelper.dpToPx(14));
		// The edit overlay has the photo's width but is 5 dp taller, since only 14 dp instead of
		// 19 dp is taken off its height.
		editLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}

	// Cell layout implementation
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;

		if (convertView == null)
		{
			// Make the cell view
			LayoutInflater vi = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.collection_item, null);

			viewHolder = new ViewHolder();
			
			// Picture image
			viewHolder.imageView = (ImageView)convertView.findViewById(R.id.image_cell);
			viewHolder.imageView.setLayoutParams(photoLayoutParams);
			viewHolder.imageView.setOnClickListener(photoClickListener);
			// The position comes from the view's tag, which getView rewrites on each bind, so a
			// recycled cell deletes the item it currently shows.
			viewHolder.imageView.setOnLongClickListener(new OnLongClickListener()
			{
			    @Override
			    public boolean onLongClick(View view)
			    {
					int position = (Integer) view.getTag();
					DragItem item = items.get(position);
					confirmDelete(item);
			        // Returning true consumes the long press so no click follows it.
			        return true;
			    }
			});
			
			// Uploaded icon
			viewHolder.uploadedIcon = (ImageView)convertView.findViewById(R.id.uploaded_cell_img);
			viewHolder.uploadedIcon.setOnClickListener(uploadClickListener);
			
			// Upload container
			viewHolder.uploadLayout = (RelativeLayout)convertView.findViewById(R.id.upload);
			viewHolder.uploadLayout.setLayoutParams(editLayoutParams);

			// Delete icon
			viewHolder.delIcon = (ImageView)convertView.findViewById(R.id.del_cell_img);

			// Edit layout
			viewHolder.editLayout = (RelativeLayout)convertView.findViewById(R.id.edit);
			viewHolder.editLayout.setLayoutParams(editLayoutParams);
			viewHolder.editLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Toggle the selection of this item
					int position = (Integer) v.getTag();
					DragItem item = items.get(position);
					item.setChecked(!item.isChecked());
					// Redraws the list so the delete mark follows the new checked state.
					notifyDataSetChanged();
					
					// count the selected items, show the confirm button while any is selected
					if (fragment instanceof CollectionItemFragment)
					{
						// selectedCount is kept by hand: one up on check, one down on uncheck.
						if (item.isChecked())
						{
							((CollectionItemFragment)fragment).selectedCount++;
						} else {
							((CollectionItemFragment)fragment).selectedCount--;
						}
						// The button only changes on the step to 0 or to 1, so counts above 1
						// leave it visible as it is.
						if (((CollectionItemFragment)fragment).selectedCount == 0)
						{
							((CollectionItemFragment)fragment).getConfirmButton().setVisibility(View.GONE);
						} else if (((CollectionItemFragment)fragment).selectedCount == 1)
						{
							((CollectionItemFragment)fragment).getConfirmButton().setVisibility(View.VISIBLE);
						}
					}
				}
			});

			convertView.setTag(viewHolder);
		} else
		{// Reuse the cell
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Tags are reset on every bind, reused cells included, because all the listeners resolve
		// their item through these tags.
		viewHolder.imageView.setTag(position);
		viewHolder.uploadedIcon.setTag(position);
		viewHolder.delIcon.setTag(position);
		viewHolder.editLayout.setTag(position);

		DragItem item = items.get(position);
		if (item != null)
		{
			// Get thumbnail
			UiHelper.loadImage(false, item.getId(), viewHolder.imageView, "local");

			// Upload state is only worked out with a user session; without one the icon keeps
			// whatever an earlier bind set.
			if (Main.hasUserSession() == true)
			{
				// Read from preferences once and cached in AppState; later binds reuse the cached
				// string.
				if (AppState.uploadedInfo == null)
					AppState.uploadedInfo = PreferenceUtils.getString("uploaded", "uploadedInfo");
				
				// Membership is a substring check on the stored string, and the result is written
				// to the item so the upload listener can choose the re-upload prompt.
				if (AppState.uploadedInfo != null && AppState.uploadedInfo.contains(item.getId()))
				{
					viewHolder.uploadedIcon.setImageResource(R.drawable.uploaded_down);
					item.setUploaded(true);
				} else {
					viewHolder.uploadedIcon.setImageResource(R.drawable.share);
					item.setUploaded(false);
				}
			}
		}
		
		// The fragment must be a CollectionItemFragment here; edit mode shows the selection
		// overlay, hides the upload icon and disables the photo so its click and long click do not
		// fire.
		if (((CollectionItemFragment)fragment).editMode)
		{
			viewHolder.editLayout.setVisibility(View.VISIBLE);
			viewHolder.uploadedIcon.setVisibility(View.GONE);
			viewHolder.imageView.setEnabled(false);
		} else {
			viewHolder.editLayout.setVisibility(View.GONE);
			viewHolder.uploadedIcon.setVisibility(View.VISIBLE);
			viewHolder.imageView.setEnabled(true);
		}
		
		// The delete mark mirrors the checked state toggled by the edit overlay.
		if (item.isChecked())
				viewHolder.delIcon.setVisibility(View.VISIBLE);
		else 
			viewHolder.delIcon.setVisibility(View.GONE);
		
		return convertView;
	}
	
	/**
	 * Child views found once at inflation and kept as the cell's tag, so reused cells skip
	 * findViewById.
	 */
	static class ViewHolder
	{
		protected ImageView imageView;
		protected ImageView uploadedIcon;
		protected ImageView delIcon;
		protected RelativeLayout uploadLayout;
		protected RelativeLayout editLayout;
	}

	/*************************************************
	 * Listeners
	 **************************************************/

	// Single click to show DragPhoto view
	OnClickListener photoClickListener = new OnClickListener()
	{
		// Passes every item id in list order along with the tapped id and position, so the viewer
		// can page through the whole collection starting at this photo; the fragment is shown
		// through the C tab.
		public void onClick(View v)
		{
			int position = (Integer) v.getTag();
			DragItem item = items.get(position);
			
			String[] ids = new String[items.size()];
			for (int j = 0; j < items.size(); j++)
				ids[j] = items.get(j).getId();
			
			// pass to DragPhoto view
	    	Bundle bundle = new Bundle();
	    	bundle.putString("id", item.getId());
	    	bundle.putStringArray("ids", ids);
	    	bundle.putBoolean("trial", main.trialMode);
			bundle.putInt("position", position);
			
			DragPhoto photo = new DragPhoto();
			photo.setArguments(bundle);
			UiHelper.notifyFragmentTab(photo, "C");
		}
	};
	
	// Long click to remove photo from collection folder
	OnLongClickListener longClickListener = new OnLongClickListener()
	{
	    @Override
	    public boolean onLongClick(View view)
	    {
			int position = (Integer) view.getTag();
			DragItem item = items.get(position);
			confirmDelete(item);
	        return false;
	    }
	};
	
	// Upload DragItem
	OnClickListener uploadClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			// user needs to be in session mode
			if (Main.hasUserSession())
			{
				// start uploading DragItem
				int position = (Integer) v.getTag();
				final DragItem item = items.get(position);

				final AlertDialog dialog = new AlertDialog.Builder(activity).create();
				dialog.setTitle(activity.getResources().getString(R.string.upload));
				
				// A first upload goes straight to startUpload, and this title-only dialog is shown
				// only if the network check fails.
				if (item.isUploaded() == false)
				{
					// upload it, show Upload view
					startUpload(dialog, item);
				} else {
					
					// confirm whether to reupload or not
					dialog.setMessage(activity.getResources().getString(R.string.upload_again));
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// upload it, show Upload view
									AlertDialog uploadDialog = new AlertDialog.Builder(activity).create();
									uploadDialog.setTitle(activity.getResources().getString(R.string.upload));
									startUpload(uploadDialog, item);
									dialog.dismiss();
								}
							});
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.no),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									dialog.dismiss();
								}
							});
					
					dialog.show();
				}
				
			} else {
				// notify there's no user session
				UiHelper.showNoServerToast(activity);
			}
		}
	};

	// Delete the DragItem
	OnClickListener deleteClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			int position = (Integer) v.getTag();
			DragItem item = items.get(position);
			confirmDelete(item);
		}
	};
	
	/**
	 * Opens the Upload activity for the item's id with request code 200, so the result returns to
	 * the fragment's onActivityResult; on any other network type the given dialog shows the
	 * no-network message instead.
	 */
	private void startUpload(final AlertDialog dialog, final DragItem item)
	{
		// network type 2 is required for uploading
		if (SocialApi.getNetworkType() == 2)
		{
			Intent intent = new Intent(activity, Upload.class);
			intent.putExtra("id", item.getId());
			fragment.startActivityForResult(intent, 200);
			activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			dialog.setMessage(activity.getResources().getString(R.string.no_network));
			dialog.show(); 
		}
	}
	
	/**
	 * Asks for confirmation before deleting; without a user session only a toast is shown.
	 */
	private void confirmDelete(final DragItem item)
	{
		// confirm whether to delete or not
		if (Main.hasUserSession())
		{
			final AlertDialog dialog = new AlertDialog.Builder(activity).create();
			dialog.setMessage(activity.getResources().getString(R.string.del_confirm));
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface d, int whichButton)
						{
							d.dismiss();
							
							// delete the stored image and its data file
							AppFileUtil.deleteFile(StoragePaths.dragImgDir + item.getId());
							AppFileUtil.deleteFile(StoragePaths.dragImgDir + item.getId() + ".dat");
							// remove(Object) drops the first element equal to item, and the global
							// collectionCount is then lowered to match.
							items.remove(item);
							
							AppState.collectionCount--;

							notifyDataSetChanged();
							
							// An empty folder has nothing left to show, so the screen is closed
							// through onBackPressed.
							if (items.isEmpty())
							{
								Logger.logWarn("CollectionAdapter", "items empty");
								activity.onBackPressed();
							}
						}
					});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.no),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					});
			
			dialog.show();
		} else {
			// notify there's no user session
			UiHelper.showNoServerToast(activity);
		}
	}
}
