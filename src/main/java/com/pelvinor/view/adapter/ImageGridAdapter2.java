/*
 * Lays out a photo grid as a list whose rows are LinkedLists of up to three ImageItems, each bound
 * to three SquareImage cells. Each filled cell is tagged "row;cell", so a tap can flatten all rows
 * into parallel arrays and open PhotoDetailsFragment at the tapped index. When owner is "me", a
 * long press offers deletion. SocialApi.deleteImage runs on a background thread; on success the
 * cache entry is removed, the item leaves its row, and compactRows moves later images back one
 * slot so only the last row stays short.
 */
package com.pelvinor.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.main.PhotoDetailsFragment;
import com.pelvinor.main.profile.MyProfileFragment;
import com.pelvinor.model.ImageItem;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.SquareImage;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Shows images in rows of up to three cells.
 */
public class ImageGridAdapter2 extends ArrayAdapter<LinkedList<ImageItem>> {
	/**
	 * Scratch reference used only while getView binds one row.
	 */
	private LinkedList<ImageItem> currentRow;
	/**
	 * The same list the ArrayAdapter displays; deletion edits it in place before
	 * notifyDataSetChanged.
	 */
	private ArrayList<LinkedList<ImageItem>> rows;
	private Activity activity;
	/**
	 * Only the value "me" enables long-press deletion, and that is decided when a row view is
	 * first inflated.
	 */
	private String owner;
	private String groupName;
	/**
	 * Checked for MyProfileFragment so taps and long presses can be ignored while its editing flag
	 * is set.
	 */
	private Fragment fragment;

	/**
	 * The fragment must already be attached, since both the superclass context and activity come
	 * from getActivity().
	 */
	public ImageGridAdapter2(Fragment fragment, int drawable, ArrayList<LinkedList<ImageItem>> rows, String owner, String groupName) {
		super(fragment.getActivity(), drawable, rows);
		this.rows = rows;
		this.activity = fragment.getActivity();
		this.owner = owner;
		this.groupName = groupName;
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CellViewHolder holder = null;
		
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.cellitem, null);
			holder = new CellViewHolder();
			// Pull out the images
			holder.leftImage = (SquareImage) row.findViewById(R.id.image_cell);
			holder.middleImage = (SquareImage) row.findViewById(R.id.image_cell2);
			holder.rightImage = (SquareImage) row.findViewById(R.id.image_cell3);
			// Set up the listeners.
			holder.leftImage.setOnClickListener(cellClickListener);
			holder.middleImage.setOnClickListener(cellClickListener);
			holder.rightImage.setOnClickListener(cellClickListener);
			
			if(owner.equals("me")) {
				holder.leftImage.setOnLongClickListener(cellLongClickListener);
				holder.middleImage.setOnLongClickListener(cellLongClickListener);
				holder.rightImage.setOnLongClickListener(cellLongClickListener);
			}
			
			row.setTag(holder);
		} else 
		{
			holder = (CellViewHolder) row.getTag();
		}
		
		// This Integer tag is replaced by a "row;cell" string in the loop below whenever the row
		// has images, and the listeners parse that string.
		holder.leftImage.setTag(position);
		if (holder.leftImage != null) {
			currentRow = rows.get(position);
			
			for(int i = 0; i < currentRow.size(); i++) {
				switch(i)
				{
				case 0:
					// For example, the first cell of row 4 gets the tag "4;0", which the listeners
					// split back into row 4 and cell 0.
					holder.leftImage.setTag(position + ";" + i);
					// Load up the image for this cell.
					UiHelper.loadImage(false, currentRow.get(i).getUrl(), holder.leftImage, currentRow.get(i).getShareid());
					break;
				case 1:
					holder.middleImage.setTag(position + ";" + i);
					// Load up the image for this cell.
					UiHelper.loadImage(false, currentRow.get(i).getUrl(), holder.middleImage, currentRow.get(i).getShareid());
					break;
				case 2:
					holder.rightImage.setTag(position + ";" + i);
					// Load up the image for this cell.
					UiHelper.loadImage(false, currentRow.get(i).getUrl(), holder.rightImage, currentRow.get(i).getShareid());
					break;
				}
			}
			
			// Adjust the visibility, don't make first cell vanish!
			if(currentRow.size() < 3)
			{
				holder.rightImage.setVisibility(View.INVISIBLE);
				if(currentRow.size() == 1)
				{
					holder.middleImage.setVisibility(View.INVISIBLE);
				}
				else
				{
					holder.middleImage.setVisibility(View.VISIBLE);
				}
			} else {
				holder.rightImage.setVisibility(View.VISIBLE);
				holder.middleImage.setVisibility(View.VISIBLE);
			}
		}
		
		return row;
	}
	
	/**
	 * Starting at the given row, pulls the first image of each following row into the row before
	 * it. This assumes only the last row can be short, so a next row with a single image must be
	 * the last one, and it is dropped. Trace [[a,c],[d,e,f],[g]] from 0: d moves up to give
	 * [a,c,d],[e,f]; then g moves up to give [e,f,g], and [g] is removed.
	 */
	private void compactRows(int position) {
		for(int i = position; i < rows.size() - 1; i++) {
		    LinkedList<ImageItem> row1 = rows.get(i + 1);
		    ImageItem item = row1.get(0);
		    LinkedList<ImageItem> row0 = rows.get(i);
		    row0.add(item);
		    if (row1.size() == 1) 
			    rows.remove(rows.size() - 1);
		    else
		    	row1.remove(item);
		}
	}
	
	// State holder for the row, look here for its related View fields
	static class CellViewHolder {
	    protected SquareImage leftImage;
	    protected SquareImage middleImage;
	    protected SquareImage rightImage;
	}
	
	/**
	 * Flattens the grid into four parallel arrays and opens the detail view at the tapped photo.
	 * Inside MyProfileFragment, taps are ignored while editing.
	 */
	View.OnClickListener cellClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(fragment instanceof MyProfileFragment)
			{
				if(!((MyProfileFragment)fragment).editing)
				{
					String[] tagResults = ((String)v.getTag()).split(";");
					int position = Integer.parseInt(tagResults[0]);
					int cell = Integer.parseInt(tagResults[1]);
					final Bundle bundle = new Bundle();
					bundle.putString("group", groupName);
					bundle.putString("type", "profile");
					// The flat index is cell + row*3; for example, tag "2;1" gives 7.
					bundle.putInt("position", cell+(position*3));
					// Every row except the last is taken to be full. With 3 rows and 2 images in
					// the last, this gives 2*3+2 = 8, and the arrays are filled at i*3+j.
					int numPictures = (rows.size()-1)*3 + rows.get(rows.size()-1).size();
					String[] shareIds = new String[numPictures];
					String[] ids = new String[numPictures];
					String[] eventIds = new String[numPictures];
					String[] urls = new String[numPictures];
					for(int i = 0; i < rows.size(); i++)
					{
						LinkedList<ImageItem> current = rows.get(i);
						for(int j = 0; j < current.size(); j++)
						{
							shareIds[(i*3)+j] = current.get(j).getShareid();
							ids[(i*3)+j] = current.get(j).getImageid();
							eventIds[(i*3)+j] = current.get(j).getEventId();
							urls[(i*3)+j] = current.get(j).getBigurl();
						}
					}
					bundle.putStringArray("shareid", shareIds);
					bundle.putStringArray("imageid", ids);
					bundle.putStringArray("eventId", eventIds);
					bundle.putStringArray("bigurl", urls);
					// This local shadows the fragment field inside this block only.
					PhotoDetailsFragment fragment = new PhotoDetailsFragment();
					fragment.setArguments(bundle);
					
					// The new fragment is handed over with groupName, which is also stored in the
					// bundle.
					UiHelper.notifyFragmentTab(fragment, groupName);
				}
			}
			else
			{
				String[] tagResults = ((String)v.getTag()).split(";");
				int position = Integer.parseInt(tagResults[0]);
				int cell = Integer.parseInt(tagResults[1]);
				final Bundle bundle = new Bundle();
				bundle.putString("group", groupName);
				bundle.putString("type", "profile");
				bundle.putInt("position", cell+(position*3));
				int numPictures = (rows.size()-1)*3 + rows.get(rows.size()-1).size();
				String[] shareIds = new String[numPictures];
				String[] ids = new String[numPictures];
				String[] eventIds = new String[numPictures];
				String[] urls = new String[numPictures];
				for(int i = 0; i < rows.size(); i++)
				{
					LinkedList<ImageItem> current = rows.get(i);
					for(int j = 0; j < current.size(); j++)
					{
						shareIds[(i*3)+j] = current.get(j).getShareid();
						ids[(i*3)+j] = current.get(j).getImageid();
						eventIds[(i*3)+j] = current.get(j).getEventId();
						urls[(i*3)+j] = current.get(j).getBigurl();
					}
				}
				bundle.putStringArray("shareid", shareIds);
				bundle.putStringArray("imageid", ids);
				bundle.putStringArray("eventId", eventIds);
				bundle.putStringArray("bigurl", urls);
				PhotoDetailsFragment fragment = new PhotoDetailsFragment();
				fragment.setArguments(bundle);
				
				UiHelper.notifyFragmentTab(fragment, groupName);
			}
		}
	};
	
	/**
	 * Offers to delete the pressed image. It returns false while a MyProfileFragment is editing,
	 * so the press is not consumed, and true once the dialog is shown.
	 */
	View.OnLongClickListener cellLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Non-profile fragments always pass; a MyProfileFragment passes only when it is not
			// editing.
			if(fragment instanceof MyProfileFragment ? !((MyProfileFragment)fragment).editing : true)
			{
				String[] tagResults = ((String)v.getTag()).split(";");
				final int position = Integer.parseInt(tagResults[0]);
				final int cell = Integer.parseInt(tagResults[1]);
				
				// The image object is captured when the long press happens. On success it is
				// removed from the row holding it at that time, and the rows are compacted before
				// the list is redrawn.
				final ImageItem item = rows.get(position).get(cell);
				// The dialog is built on the embedding parent activity, as in the other adapter
				// dialogs.
				AlertDialog.Builder delmsg = new AlertDialog.Builder(activity.getParent());
				delmsg.setMessage(activity.getResources().getString(R.string.del_confirm));
				delmsg.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						
						new Thread() {
							@Override
							public void run() {
								// The network call runs on the background thread; all changes to
								// rows and views happen inside runOnUiThread.
								final String response = SocialApi.deleteImage(item.getShareid());

								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(!response.startsWith("Error:"))
										{
											if(response.length() > 0) {
												String[] result = response.split(";");
												if(result[0].equals("0"))
												{
													Toast.makeText(activity, activity.getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
													// A fresh cache helper is made here, and the profile
													// image is removed under the user id from
													// PreferenceUtils.
													CacheDbHelper cacheDb = new CacheDbHelper(activity);
													cacheDb.deleteProfileImage(item.getShareid(), PreferenceUtils.getUserId());
													// The item is searched by contains, because rows may
													// have shifted since the long press. If it matches
													// in several rows, the last one wins; -1 means it is
													// already gone, and the rows are left as they are.
													int current = -1;
													for(int r = 0; r < rows.size(); r++) {
														if(rows.get(r).contains(item)) current = r;
													}
													if(current >= 0) {
														rows.get(current).remove(item);
														compactRows(current);
														// Drops a last row that deletion left empty, for
														// example when the only image of a one-image last
														// row was removed.
														if(rows.get(rows.size() - 1).isEmpty())
															rows.remove(rows.size() - 1);
													}
													notifyDataSetChanged();
													// Tells the activity that its content changed, after
													// the list itself has been notified.
													activity.onContentChanged();
												} else if (result[0].equals("401")) {
									                 // User is not logged in.
									                 UiHelper.handleSessionExpired(activity.getParent());
												}
											} else { // server down
												Toast.makeText(activity, activity.getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
											}
										} else {
											// "Error:" replies go to the error toast with the raw
											// reply; other codes besides 0 and 401 show nothing.
											UiHelper.showErrorToast(activity,"Delete image",response);
										}
									}
								});
							}
						}.start();
						
					}
				});
				// A null listener means "No" only closes the dialog.
				delmsg.setNegativeButton(activity.getResources().getString(R.string.no), null);
				delmsg.show();
				return true;
			}
			return false;
		}
	};

}
