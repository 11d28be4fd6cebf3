/*
 * Shows the images of one saved folder in a grid and lets a signed-in user delete several at once.
 * The images are read from local storage a page at a time. Names are listed newest first on a
 * background thread. Each name containing ".dat" yields an id whose data file is parsed into
 * shared fields and turned into a DragItem, and the finished list is handed to the adapter on the
 * UI thread. Scrolling hides or shows the title and tab bar, and reaching the bottom pages in more
 * names; the loading flag keeps one scan running at a time.
 */
package com.pelvinor.main.collection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.model.DragItem;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.CollectionAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class CollectionItemFragment extends Fragment {
	private final String logTag = "CollectionItem2";
	private String eventName, folder, allowLocation, 
			pendingId = "", pendingPath = "", pendingTitle = "", shareType = "", shareTime = "";
	private Button editButton, confirmButton;
	private GridView gridView;
	protected CollectionAdapter adapter;
	private String[] fileNames;
	private ProgressBar progressBar;
	/**
	 * detached is set in onDestroyView and cleared in onResume; while it is set, a finished page
	 * is not posted to the UI. loading stays true while a scan runs or once no names remain, which
	 * stops the scroll listener from starting another page.
	 */
	private boolean detached = false, loading = false;
	private final int pageSize = 30;
	private ArrayList<DragItem> items;
	private RelativeLayout titleLayout;
	private TextView titleText;
	private int savedPosition = 0, savedOffset = 0;
	public boolean editMode = false;
	public int selectedCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// The event name becomes the title text, and the folder names the subdirectory of the
			// drag image directory that is listed and read.
			eventName = args.getString("event");
			folder = args.getString("folder");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.collection_item2, container,
				false);
		loading = true;
		UiHelper.clearImageCache();
		((Main) getActivity().getParent()).getTabWidget().setVisibility(
				View.VISIBLE);
		TabBarVisibility.setTabBarVisible(true);
		//title bar
		titleLayout = (RelativeLayout) rootView.findViewById(R.id.title);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.progressBar_col);
		gridView = (GridView) rootView.findViewById(R.id.grid_coll);
		titleText = (TextView) rootView.findViewById(R.id.title_tv);
		titleText.setText(eventName);
		editButton = (Button) rootView.findViewById(R.id.delete_multi);
		// The edit button, and with it multi-delete, is offered only while a user session exists.
		if(Main.hasUserSession()){
			editButton.setVisibility(View.VISIBLE);
		}else{
			editButton.setVisibility(View.GONE);			
		}
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editMode = !editMode;
				setEditMode(editMode);
			}
		});
		confirmButton = (Button) rootView.findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new OnClickListener(){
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
							// Removing an item shifts the next one into index i, so i steps back
							// to avoid skipping it. Each removal deletes the item's file and its
							// ".dat" companion and lowers the shared collection count by one.
							for(int i=0;i<items.size();i++){
								DragItem item = items.get(i);
								if(item.isChecked()){
									AppFileUtil.deleteFile(StoragePaths.dragImgDir+item.getId());
									AppFileUtil.deleteFile(StoragePaths.dragImgDir+item.getId()+".dat");
									items.remove(item);
									AppState.collectionCount--;
									i--;
								}
							}
							setEditMode(false);
							// Once every item is deleted the screen closes itself, and an
							// exception from that call is only printed.
							if(items.isEmpty()){
								try{ 
									getActivity().onBackPressed(); 
								}catch(Exception e){
									e.printStackTrace();
								}
							}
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
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The sum is the index just past the last visible cell, and it is compared against
				// the value from the previous callback.
				int currentFirstVisibleItem = firstVisibleItem + visibleItemCount;
				// The first four callbacks after resetScroll only count up. After that, with
				// threshold 90, a callback giving 12 shows the title if it is hidden and makes 12
				// the new threshold, and a following 15 hides it again.
				if (scrollCount > 3) {
					if (currentFirstVisibleItem > scrollThreshold) {
						if (!titleHidden) {
							titleLayout.startAnimation(UiHelper.slideOutTopAnim);
							TabBarVisibility.setTabBarVisible(false);
						}
						titleHidden = true;
					} else if (currentFirstVisibleItem < scrollThreshold) {
						if (titleHidden) {
							titleLayout.startAnimation(UiHelper.slideInTopAnim);
							TabBarVisibility.setTabBarVisible(true);
						}
						titleHidden = false;
					}
					scrollThreshold = currentFirstVisibleItem;
				} else {
					scrollCount++;
				}
				// Reaching the last loaded cell starts one background page scan. loading stays
				// true until refreshRunnable clears it.
				if(currentFirstVisibleItem == totalItemCount){//at bottom
					if(!loading){
						loading = true;
						(new Thread(null, loadRunnable)).start();
					}
				}
			}
		});
		return rootView;
	}

	public Button getConfirmButton(){
		return confirmButton;
	}

	/**
	 * Both branches zero the selection count and redraw the grid so that cells show or drop their
	 * check state. Leaving edit mode also unchecks every item and hides the confirm button, which
	 * getConfirmButton exposes to other code.
	 */
	protected void setEditMode(boolean toEdit) {
		if(toEdit){//to go in edit mode
			selectedCount = 0;	
			editButton.setText(R.string.cancel);
			titleText.setVisibility(View.GONE);			
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}else{
			selectedCount = 0;
			confirmButton.setVisibility(View.GONE);
			editButton.setText(R.string.edit);
			titleText.setVisibility(View.VISIBLE);			
			if(items != null){
				for(int i=0;i<items.size();i++){
					DragItem item = items.get(i);
					if(item.isChecked()){
						item.setChecked(false);
					}
				}
			}
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
		editMode = toEdit;
	}

	/**
	 * Fills allowLocation, shareType and shareTime from the item's JSON data file as a side
	 * effect, so the caller must read them before the next call. The fields are reset first, and a
	 * parse failure is swallowed, leaving them filled only as far as parsing got. shareTime is
	 * read only when the share type is "03" and the key holds a non-null value.
	 */
	private void loadItemInfo(String id){
		allowLocation = ""; 
		shareType = ""; 
		shareTime = ""; 
		String output = AppFileUtil.readTextFile(StoragePaths.dragImgDir+folder+"/"+id+".dat");
		Logger.logError("output", "output="+output);
		try{ 
			JsonParser parser = new JsonParser();
			JsonObject json = parser.parse(output).getAsJsonObject();
			allowLocation = json.get("allowLoc").getAsString();
			if(json.has("sh")){
				if(!json.get("sh").isJsonNull()){
					shareType = json.get("sh").getAsString();
					if(shareType.equals("03")){
						if(json.has("shTm")){
							if(!json.get("shTm").isJsonNull()){
								shareTime = json.get("shTm").getAsString();
							}
						}
					}
				}
			}
		}catch(Exception ex){}
	}

	private void loadItems(){
		loading = true;
		items = new ArrayList<DragItem>();
		(new Thread(){
			@Override
			public void run() {
				fileNames = AppFileUtil.listFilesNewestFirst(StoragePaths.dragImgDir+folder);
				// The first pass reads enough names to reach the restored position. With
				// savedPosition 40 that is 40*2+30+6 = 116 names.
				int maxCount = savedPosition*2+pageSize+6;
				Logger.logWarn(logTag, "list=" +  (fileNames == null ? -1 : fileNames.length) + ",selectedId="+savedPosition);
				for(int i=0;i<maxCount &&
						fileNames != null && i<fileNames.length;i++){
					Logger.logWarn(logTag, "list["+i+"]=" + fileNames[i]);
					if(fileNames[i].length()>0 && fileNames[i].contains(".dat")){
						// Only names containing ".dat" produce an item. For "123.dat" the id is
						// "123", its data is read from that same file, and the item is built with
						// folder plus "/123".
						String id = fileNames[i].replace(".dat", "").replace("jpg", "");
						loadItemInfo(id);
						if(items != null){
							items.add(new DragItem(folder+"/"+id, allowLocation, 
									shareType, shareTime));
						}
					}
				}
				// This is recorded as the scan length even when fewer names exist, so paging
				// resumes after it.
				scannedNames = maxCount;
				if(getActivity()!=null){
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(items == null){
								Logger.logWarn(logTag, "items==null");
							}
							if(getActivity()!=null){
								adapter = new CollectionAdapter(getActivity(), CollectionItemFragment.this,
										R.layout.cellitem, items);
								gridView.setAdapter(adapter);
								gridView.setSelection(savedPosition);
							}
							progressBar.setVisibility(View.GONE);
							loading = false;
							// Fewer items than half the names scanned means the folder ran out.
							// With savedPosition 0 the scan covers 36 names, so fewer than 18
							// items leaves loading true and disables paging.
							if(items.size() < (savedPosition*2+pageSize+6)/2){//no more files to page in
								loading = true;
							}
						}
					});
				}
			}
		}).start();
	}

	private int scrollThreshold = 90;
	private boolean titleHidden = false;
	private int scrollCount = 0;
	private int scannedNames = 0;
	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			loading = true;
			// The page is built on this background thread. Only the list update and refresh are
			// posted to the UI thread, and nothing is posted once the view is detached.
			Looper.prepare();
			// Paging resumes at the first name not yet scanned. For example, after 36 names it
			// resumes at index 36 and scans 30 names, which is up to 15 items.
			int offset = scannedNames;
			final ArrayList<DragItem> page = new ArrayList<DragItem>();
			for(int i=offset;i<offset+pageSize;i++){
				if(i<fileNames.length && fileNames[i].length()>0 && fileNames[i].contains(".dat")){
					String id = fileNames[i].replace(".dat", "").replace("jpg", "");
					loadItemInfo(id);
					if(items != null){
						page.add(new DragItem(folder+"/"+id, allowLocation, 
								shareType, shareTime));
					}
				}
			}
			scannedNames = offset+pageSize;
			if(!detached){
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(items != null){
							items.addAll(page);
						}
						refreshRunnable.run();
					}
				});
			}
		}
	};

	/**
	 * Runs on the UI thread after a page is appended. It counts two names per item, the same pair
	 * that deletion removes, so a list holding half as many items as there are names has nothing
	 * left to page in and leaves loading true.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			adapter.notifyDataSetChanged();
			loading = false;
			if(fileNames != null && items != null &&
					fileNames.length / 2 == items.size()){//reach end
				loading = true;
			}
		}
	};

	@Override
	public void onResume() {
		((Main) getActivity().getParent()).getTabWidget().setVisibility(
				View.VISIBLE);
		TabBarVisibility.setTabBarVisible(true);
		detached = false;
		// Each resume restarts the scroll warm-up and threshold, so the title starts out visible.
		resetScroll();
		super.onResume();
	}
	
	private void resetScroll(){
		scrollThreshold = 90;
		titleHidden = false;
		scrollCount = 0;
	}

	@Override
	public void onDestroyView() {
		savedOffset = 0;
		// savedOffset ends as the negated top of the first child; for example, a child at top -25
		// gives 25. savedPosition is the first visible cell, which the next scan reaches and
		// selects.
		savedPosition = gridView.getFirstVisiblePosition();
		View v = gridView.getChildAt(0);
		if(null != v) {
			savedOffset -= v.getTop();
		}
		detached = true;
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 200:
			if (resultCode == 444 && getActivity() != null) {
				getActivity().onBackPressed();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
