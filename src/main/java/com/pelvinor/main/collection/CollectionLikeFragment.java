/*
 * Builds the favourites grid inside a parent CollectionMainFragment and drives that parent's top
 * bar and its back, edit, confirm and tab buttons directly. loadItems shows the cached favourites
 * table unless the network type is 2. A background thread then fetches from the server, and the UI
 * thread reports an empty result, hands a single "401" item to session-expiry handling, or swaps
 * in the fetched list when its size differs. Confirmed deletion removes the checked items locally
 * and from the cache table, then sends their ids in one background call.
 */
package com.pelvinor.main.collection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.model.ImageItem;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.ImageGridAdapter;

import java.util.ArrayList;

/**
 * Grid of the user's favourite images. They are read from the local cache table, or fetched from
 * the server when the network is connected (type 2), with multi-select removal.
 */
public class CollectionLikeFragment extends Fragment {
	private final String logTag = "CollectionLike";
	private GridView gridView;
	private ProgressBar progressBar;
	private ArrayList<ImageItem> items, fetchedItems;
	private ImageGridAdapter adapter;
	private int networkState;
	private CacheDbHelper shareStore;
	private boolean destroyed = false;
	public boolean editMode = false;
	public int selectedCount = 0;
	/**
	 * Comma-joined ids of the items being deleted, built during confirmation and cleared right
	 * after being copied for the request.
	 */
	private String pendingImageIds = "", pendingShareIds = "", pendingEventIds = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.collection_tab_item,
				container, false);
		((CollectionMainFragment) getParentFragment()).likeColButton.setEnabled(false);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_col);
		progressBar.setVisibility(View.VISIBLE);
		gridView = (GridView) rootView.findViewById(R.id.grid_coll);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int currentFirstVisibleItem = firstVisibleItem + visibleItemCount;
				// Uses the same warm-up and threshold scheme as the item grid, but it slides the
				// parent's top bar and disables both tab buttons while the bar is hidden.
				if (scrollCount > 3) {
					if (currentFirstVisibleItem > scrollThreshold) {
						if (!titleHidden) {
							((CollectionMainFragment) getParentFragment()).getTopBar().startAnimation(
									UiHelper.slideOutTopAnim);
							((CollectionMainFragment) getParentFragment()).imageColButton.setEnabled(false);
							((CollectionMainFragment) getParentFragment()).likeColButton.setEnabled(false);
							// titleHidden is still false at this call, so the tab bar is hidden;
							// the matching call below passes true and shows it.
							TabBarVisibility.setTabBarVisible(titleHidden);
						}
						titleHidden = true;
					} else if (currentFirstVisibleItem < scrollThreshold) {
						if (titleHidden) {
							((CollectionMainFragment) getParentFragment()).getTopBar().startAnimation(
									UiHelper.slideInTopAnim);
							((CollectionMainFragment) getParentFragment()).imageColButton.setEnabled(true);
							((CollectionMainFragment) getParentFragment()).likeColButton.setEnabled(true);
							TabBarVisibility.setTabBarVisible(titleHidden);
						}
						titleHidden = false;
					}
					scrollThreshold = currentFirstVisibleItem;
				} else {
					scrollCount++;
				}
			}
		});
		UiHelper.clearImageCache();
		shareStore = new CacheDbHelper(getActivity().getApplicationContext());
		// The favourites table is keyed by the current user id, and the same id is used for every
		// read and delete here.
		shareStore.createFavTable(PreferenceUtils.getUserId());
		destroyed = false;
		((CollectionMainFragment) getParentFragment()).deleteMultiButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				editMode = !editMode;
				setEditMode(editMode);
			}
		});
		((CollectionMainFragment) getParentFragment()).confirmButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(selectedCount > 0){
					final AlertDialog delDialog = new AlertDialog.Builder(getActivity()).create();
					delDialog.setMessage(getActivity().getResources().getString(R.string.del_multi_confirm)
							+ selectedCount
							+ getActivity().getResources().getString(R.string.del_multi_confirm2));
					delDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Each checked item adds its image, share and event ids to the three
							// lists; for example, image ids 7 then 9 give "7,9". The item is
							// removed from the list and the cache table, and i steps back because
							// the next item shifts into its place.
							for(int i=0;i<items.size();i++){
								ImageItem item = items.get(i);
								if(item.isChecked()){
									if(pendingImageIds.length() == 0){
										pendingImageIds = item.getImageid();
									}else{
										pendingImageIds += ","+item.getImageid();
									}
									if(pendingShareIds.length() == 0){
										pendingShareIds = item.getShareid();
									}else{
										pendingShareIds += ","+item.getShareid();
									}
									if(pendingEventIds.length() == 0){
										pendingEventIds = item.getEventId();
									}else{
										pendingEventIds += ","+item.getEventId();
									}
									items.remove(item);
									//from db
									shareStore.deleteFavImage(item.getShareid(),PreferenceUtils.getUserId());
									i--;
								}
							}
							// The joined ids are copied into finals for the thread and the fields
							// are reset, so the next deletion starts from empty strings.
							final String shareIds = pendingShareIds;
							final String imageIds = pendingImageIds;
							final String eventIds = pendingEventIds;
							pendingImageIds = "";
							pendingShareIds = "";
							pendingEventIds = "";
							(new Thread(){
								@Override
								public void run() {
									SocialApi.multiLikeImages(shareIds,imageIds,eventIds,"1");
								}
							}).start();
							setEditMode(false);
						}
					});
					delDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					delDialog.show();
				}
			}
		});
		loadItems();
		return rootView;
	}

	/**
	 * Returns the parent's confirm button, or null when the fragment has no parent.
	 */
	public Button getDeleteButton(){
		if(getParentFragment()!=null)
			return ((CollectionMainFragment) getParentFragment()).confirmButton;
		return null;
	}

	/**
	 * Entering edit mode swaps the parent's edit label for cancel and hides its back button.
	 * Leaving it hides the confirm button, unchecks all items, restores the label and back button,
	 * and redraws the grid.
	 */
	protected void setEditMode(boolean toEdit) {
		if(toEdit){//to go in edit mode
			if(getParentFragment()!=null){
				((CollectionMainFragment) getParentFragment()).deleteMultiButton.setText(R.string.cancel);
				((CollectionMainFragment) getParentFragment()).backButton.setVisibility(View.GONE);
			}
			selectedCount = 0;		
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}else{
			if(getParentFragment()!=null){
				((CollectionMainFragment) getParentFragment()).confirmButton.setVisibility(View.GONE);
				((CollectionMainFragment) getParentFragment()).deleteMultiButton.setText(R.string.edit);
			}
			selectedCount = 0;
			if(items != null){
				for(int i=0;i<items.size();i++){
					ImageItem item = items.get(i);
					if(item.isChecked()){
						item.setChecked(false);
					}
				}
			}
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
			((CollectionMainFragment) getParentFragment()).backButton.setVisibility(View.VISIBLE);
		}
		editMode = toEdit;
	}

	private void loadItems() {
		networkState = SocialApi.getNetworkType();
		// Any type other than 2 shows the cached rows and is answered with a no-network toast.
		// With 2 the grid starts empty and waits for the fetch.
		if (networkState != 2){
			items = (ArrayList<ImageItem>) shareStore.getAllFavImages(PreferenceUtils.getUserId());
			adapter = new ImageGridAdapter(getActivity(),
					this,
					R.layout.collection_ppl_item, items);
			gridView.setAdapter(adapter);
		}else{
			items = new ArrayList<ImageItem>();
		}
		(new Thread(){
			@Override
			public void run() {
				// The fetch runs only with network type 2. Otherwise the thread just posts the
				// no-network toast and hides the progress bar.
				if(!destroyed && networkState == 2){
					fetchedItems = new ArrayList<ImageItem>();
					fetchedItems = SocialApi.fetchFavoriteImages(fetchedItems,getActivity(),
							PreferenceUtils.getUserId(),"",99999);
				}
				if(!destroyed){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(networkState != 2){
								if(getActivity() != null){
									Toast.makeText(
											getActivity(),
											getResources().getString(R.string.no_network),
											Toast.LENGTH_LONG).show();
								}
							}else{
								if(fetchedItems != null){
									if(fetchedItems.size()==0){
										if(getActivity() != null){
											Toast.makeText(
													getActivity(),
													getResources().getString(R.string.no_more),
													Toast.LENGTH_SHORT).show();
										}
									}else{
										if(fetchedItems != null){
											// A single item whose image id is "401" is handled as
											// an expired session rather than shown.
											if(fetchedItems.size()==1 && fetchedItems.get(0).getImageid().equals("401")){
												UiHelper.handleSessionExpired(getActivity().getParent());
											}else{
												// Only the count is compared. With type 2 the list
												// starts empty, so any non-empty fetch, say 3
												// images, replaces it and gets a new adapter after
												// the image cache is cleared.
												if(items.size()!=fetchedItems.size()){
													items = fetchedItems;
													UiHelper.clearImageCache();
													if (getActivity() != null) {
														adapter = new ImageGridAdapter(
																getActivity(),
																CollectionLikeFragment.this,
																R.layout.collection_ppl_item,
																items);
														gridView.setAdapter(adapter);
													}
												}
											}
										}
									}
								}
							}
							if(!titleHidden){
								((CollectionMainFragment) getParentFragment()).likeColButton.setEnabled(true);
							}
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onDestroyView() {
		// Setting destroyed stops the load thread from posting to a view that is gone, and leaving
		// edit mode resets the parent's buttons.
		destroyed = true;
		items = null;
		fetchedItems = null;
		setEditMode(false);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		// A top bar left hidden by scrolling slides back in and the image tab button is re-enabled
		// before the scroll state restarts.
		if (titleHidden) {
			((CollectionMainFragment) getParentFragment()).getTopBar().startAnimation(
					UiHelper.slideInTopAnim);
			((CollectionMainFragment) getParentFragment()).imageColButton.setEnabled(true);
		}
		resetScroll();
		super.onResume();
	}

	private int scrollThreshold = 90;
	private boolean titleHidden = false;
	private int scrollCount = 0;

	private void resetScroll(){
		scrollThreshold = 90;
		titleHidden = false;
		scrollCount = 0;
	}
}
