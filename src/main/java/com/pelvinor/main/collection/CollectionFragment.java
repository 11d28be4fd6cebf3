package com.pelvinor.main.collection;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.model.EventItem;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.CollectionFolderAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;

public class CollectionFragment extends Fragment implements SensorEventListener{

	private final String logTag = "CollectionItem";
	
	public boolean editMode = false;
	public int selectedCount = 0;
	
	protected CollectionFolderAdapter adapter;
	private GridView gridView;

	private ArrayList<EventItem> events;
	private LoadEventsTask loadTask;
	private ProgressBar progressBar;
	
	private float tiltX = 0, tiltY = 0;
	private SensorManager sensorManager;
	private float[] gravity = new float[3], geomagnetic = new float[3], rotationMatrix = new float[9], 
			inclinationMatrix = new float[9], orientation = new float[3];
	private float azimuth = 0f;
	long lastAccelTime = 0, lastGyroTime = 0, lastMagTime = 0;
	boolean orientationPending = false;
	private boolean hasGyroscope, hasMagnetometer;
	private boolean gestureFired;
	
	// Action bar show/hide vars
	private int scrollThreshold = 90;
	private boolean buttonsHidden = false;
	private int scrollEventCount = 0;

	public CollectionFragment(){

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.collection, container, false);
		
		UiHelper.clearImageCache();

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_col);
		
		gridView = (GridView) rootView.findViewById(R.id.list);

		gridView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override public void onScrollStateChanged(AbsListView view, int scrollState){ }

			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount){
				int bottomIndex = firstVisibleItem + visibleItemCount;

				// The first four scroll callbacks only increment the counter, so the bars do not
				// move until the fifth.
				if (scrollEventCount > 3){
					if (bottomIndex > scrollThreshold){	// Scrolling down
						if (!buttonsHidden){	// If they weren't hidden before, it means we need to hide them
							((CollectionMainFragment)CollectionFragment.this.getParentFragment()).getTopBar().startAnimation(UiHelper.slideOutTopAnim);
							((CollectionMainFragment)CollectionFragment.this.getParentFragment()).imageColButton.setEnabled(false);
							((CollectionMainFragment)CollectionFragment.this.getParentFragment()).likeColButton.setEnabled(false);
							// This runs before buttonsHidden is updated, so it passes false when
							// hiding and true when showing.
							TabBarVisibility.setTabBarVisible(buttonsHidden);
						}
						buttonsHidden = true;
					} else if (bottomIndex < scrollThreshold){	// Scrolling up
						if (buttonsHidden){	// If they were hidden before, it means we need to show them again
							((CollectionMainFragment)CollectionFragment.this.getParentFragment()).getTopBar().startAnimation(UiHelper.slideInTopAnim);
							((CollectionMainFragment)CollectionFragment.this.getParentFragment()).imageColButton.setEnabled(true);
							((CollectionMainFragment)CollectionFragment.this.getParentFragment()).likeColButton.setEnabled(true);
							TabBarVisibility.setTabBarVisible(buttonsHidden);
						}
						buttonsHidden = false;
					}
					// The next call compares against this bottom index, so direction is judged
					// call to call, and an equal index changes nothing.
					scrollThreshold = bottomIndex;
				} else {
					scrollEventCount++;
				}
			}
		});
		
		((CollectionMainFragment)this.getParentFragment()).deleteMultiButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editMode = !editMode;
				
				setEditMode(editMode);
			}
		});
		
		((CollectionMainFragment)this.getParentFragment()).confirmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog is shown only when at least one event is checked.
				if (selectedCount > 0){
					AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
					alert.setMessage(getActivity().getResources().getString(R.string.del_multi_confirm)+selectedCount+getActivity().getResources().getString(R.string.del_multi_confirm2));
					alert.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							File delFile;
							if (events != null){
								for (int i=0; i<events.size(); i++){
									EventItem eventItem = events.get(i);
									if (eventItem.isChecked()){	// Find the checked events
										// The folder name is the event id, an underscore, and the
										// escaped event name, matching the split in
										// loadEventsInBackground.
										delFile = new File(StoragePaths.dragImgDir+eventItem.getEventId()+"_"+MediaUtils.escapeUnderscore(eventItem.getEvent()));
										
										// The images are counted before the folder is deleted,
										// because the count needs the files still on disk.
										AppState.imageCount -= AppFileUtil.countFiles(delFile);	// Decrease image count from event count
										
										// Delete the folder itself
										AppFileUtil.deleteRecursively(delFile);
										delFile.delete();
										
										events.remove(eventItem);
										
										// Removing the item shifts the next one into index i, so
										// stepping back keeps it from being skipped.
										i--;
									}
								}
							}
							
							setEditMode(false); // turn off edit mode
						}
					});
					alert.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.show();
				}
			}
		});

		this.loadEvents();

		return rootView;
	}
	
	public Button getEditButton(){
		return ((CollectionMainFragment)this.getParentFragment()).confirmButton;
	}

	public void onSaveInstanceState(Bundle savedInstanceState){
	}

	protected void setEditMode(boolean mode){
		if (mode == true){
			if (this.getParentFragment() != null){
				((CollectionMainFragment)this.getParentFragment()).deleteMultiButton.setText(R.string.cancel);
				((CollectionMainFragment)this.getParentFragment()).backButton.setVisibility(View.GONE);
			}
			// Entering edit mode starts the selection count at zero.
			selectedCount = 0;
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else {
			if (this.getParentFragment() != null){
				((CollectionMainFragment)this.getParentFragment()).confirmButton.setVisibility(View.GONE);
				((CollectionMainFragment)this.getParentFragment()).deleteMultiButton.setText(R.string.edit);
			}
			// Leaving edit mode unchecks every event, so later deletes act only on newly checked
			// items.
			if (events != null){
				for (int i=0; i<events.size(); i++){
					EventItem eventItem = events.get(i);
					if (eventItem.isChecked())	// Find the checked events
						eventItem.setChecked(false);
				}
			}
			selectedCount = 0;
			if (adapter != null)
				adapter.notifyDataSetChanged();
			((CollectionMainFragment)this.getParentFragment()).backButton.setVisibility(View.VISIBLE);
			
		}
		editMode = mode;

	}

	private void loadEvents() {
		// An AsyncTask can run only once, so a new one is created unless one is still running.
		if ((loadTask == null) || (loadTask.getStatus() != AsyncTask.Status.RUNNING)){
			loadTask = new LoadEventsTask();
			// The cast passes one null parameter rather than a null array; the parameter is not
			// used.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer)null);
		}
	}

	/**
	 * 
	 * @param path Folder in which the path file is located
	 * @param file File to delete, includes .dat extension
	 */
	private boolean deleteEventFile(String path, String file){
		boolean deleted = false;
		path = path + "/" + file;  // Add folder path

		int i = readDeleteCount(path);
		
		// Check the number of seconds after we created this file
		if (i > 0 && i < AppFileUtil.secondsSinceModified(path)){
			AppFileUtil.deleteFile(path); // Delete the .dat file
			// The image path is the .dat path with ".dat" removed; every occurrence of ".dat" in
			// the path is removed, not only the extension.
			AppFileUtil.deleteFile(path.replace(".dat", "")); // Delete the file with same name, minus .dat
			deleted = true;
		}
		return deleted;
	}


	/**
	 * 
	 * @param path .dat file to read
	 * @return the "del" value, or -1 if it is missing or the json is invalid
	 */
	private int readDeleteCount(String path){
		int delCount = -1;
		String delTime;

		JsonObject eventEntry;

		delTime = AppFileUtil.readTextFile(path);
		
		// Any exception, such as unparseable JSON or a non-numeric "del", falls back to -1.
		try {
			if (!delTime.isEmpty()){
				eventEntry = new JsonParser().parse(delTime).getAsJsonObject();
				if (eventEntry.has("del"))
					delCount = eventEntry.get("del").getAsInt();
			}
		} catch (Exception e){
			delCount = -1;
		}
		
		return delCount;
	}

	class LoadEventsTask extends AsyncTask<Integer, Integer, String> {

		private ArrayList<EventItem> loadedEvents;

		@Override
		protected void onPreExecute() {

		}

		protected String loadEventsInBackground(Integer... num){

			// The list is filled here and handed to the fragment on the UI thread.
			ArrayList<EventItem> events = new ArrayList<EventItem>();
			loadedEvents = events;
			int fileCount = 0;

			try {
				// Deletes any files still left in social directory
				File socialDir = new File(StoragePaths.socialDir);
				File dataDir = new File(StoragePaths.dataDir);

				// The social and data directories are emptied and removed on every load, and
				// failures are ignored.
				AppFileUtil.deleteRecursively(socialDir);
				AppFileUtil.deleteRecursively(dataDir);
				socialDir.delete();
				dataDir.delete();
			} catch (Exception e) {}

			String[] dirs = AppFileUtil.listFilesNewestFirst(StoragePaths.dragImgDir);
			if (dirs != null){

				EventItem eventItem;

				long newestFolderTime = 0;  // so all files will be newer
				int newestFolderIndex = 0;

				for (int i = 0; i < dirs.length; i++) {
					if ((events != null) && i < dirs.length){
						if (dirs[i].length() > 0){
							// The text before the first underscore is the id and the text after it
							// is the name. Names are escaped so they add no parts, and folders
							// without an underscore are skipped.
							String[] folder = dirs[i].split("_");
							if (folder.length > 1){
								String eventId  = folder[0];
								String event = MediaUtils.unescapeUnderscore(folder[1]);

								eventItem = new EventItem(eventId, event);

								int filesDeletedCount = 0;

								String[] files = AppFileUtil.listFilesNewestFirst(StoragePaths.dragImgDir+dirs[i]);
								for (int j = 0; j < files.length; j++){
									String fileName = files[j];
									// Blanking the name keeps the thumbnail search below from
									// picking an image that was just deleted, since "" never
									// contains ".dat".
									if (fileName.contains(".dat") && deleteEventFile(StoragePaths.dragImgDir+dirs[i], fileName)){	// .dat file whose image has expired
										files[j] = "";	// Blank the filename since no longer exists
										filesDeletedCount++;	// Update number of files deleted
									}
								}
								
								// If ALL images for this event were deleted, delete the folder for this event
								if (filesDeletedCount == files.length/2){
									File eventDir = new File(StoragePaths.dragImgDir+dirs[i]);
									AppFileUtil.deleteRecursively(eventDir);
									eventDir.delete();
									continue;
								}
															
								eventItem.setImageCount(files.length/2-filesDeletedCount);	// Set event item's image count
								
								// Each image comes with a matching .dat file, so the folder has two entries per image
								fileCount += files.length/2 - filesDeletedCount;
								
								for (int f =0; f<files.length; f++){  // iterate through files to find an image for event folder
									String fileName = files[f];
									
									if (fileName.contains(".dat")){	// the images will have a JSON plist matching their names
										// Files are listed newest first, so the cover image is the
										// newest one that has not expired.
										eventItem.setUrl(dirs[i] + "/" + fileName.replace(".dat", ""));  // Keep the path to the file, relative to the image folder
										
										File eventThumbnail = new File(StoragePaths.dragImgDir+dirs[i] + "/"+fileName); // We know a file exists in here
										
										// The first folder only seeds the time and keeps index 0;
										// later folders take over only if their cover is strictly
										// newer.
										if (i == 0){										
											newestFolderTime = eventThumbnail.lastModified();  //  Keep track of the date for this folder index
										}else if (newestFolderTime < eventThumbnail.lastModified()){
											newestFolderTime = eventThumbnail.lastModified();
											newestFolderIndex = events.size();	// Position this item takes in events
										}
										
										break;
									}							
								}
								
								events.add(eventItem);

							}
						}
					}
				}

				// Moves the newest entry to the front and keeps the others in their existing
				// order.
				if (newestFolderIndex != 0 && newestFolderIndex < events.size()){  // if newest folder is not at the first index, move it to the front of the list
					
					ArrayList<EventItem> ord = new ArrayList<EventItem>();
					ord.add(events.get(newestFolderIndex));
					
					int sz = events.size();
					for (int x = 0; x < sz; x++){
						if (x != newestFolderIndex){
							ord.add(events.get(x));
						}
					}
					
					events.clear();
					events.addAll(ord);
					ord.clear();
				}
				
				// The total is rebuilt from disk on every load, which replaces any decrements made
				// by earlier deletes.
				AppState.imageCount = fileCount;  // Set total number of images collected

			}

			return null;

		}

		/**
		 * Load events in the background to prevent ANR
		 */
		@Override
		protected String doInBackground(Integer... num) {
			return loadEventsInBackground(num);
		}

		protected void updateGrid(String result){
			if ((events != null) && (getActivity() != null)){
				// The adapter is rebuilt only while the fragment is still attached to an activity.
				adapter = new CollectionFolderAdapter(getActivity(), CollectionFragment.this, R.layout.cellitem, events);
			}

			if ((gridView != null) && (adapter != null)){
				gridView.setAdapter(adapter);
			}

			if (adapter != null)
				adapter.notifyDataSetChanged();
				
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);

		}

		/**
		 * Update UI once loading has finished
		 * @param result
		 */
		@Override
		protected void onPostExecute(final String result) {
			events = loadedEvents;
			updateGrid(result);
		}

	}

	private void resetScrollState(){
		scrollThreshold = 90;
		buttonsHidden = false;
		scrollEventCount = 0;
	}
	
	public void onPause(){
		super.onPause();
		// sensorManager is set in registerSensors during onResume, which runs before any onPause.
		sensorManager.unregisterListener(this);
		// Pausing leaves edit mode and clears all checks.
		setEditMode(false); // turn off edit mode
	}

	public void onDestroy(){
		// Turn off all sensors
		sensorManager.unregisterListener(this);
		super.onDestroy();
	}
	
	public void onResume(){
		if (AppState.dragListChanged == true){
			if (events != null){
				events.removeAll(events);
			}
			loadEvents();
			AppState.dragListChanged = false;
		}
		
		// Clearing gravity keeps a stale reading from triggering the shake test before fresh
		// accelerometer data arrives.
		for (int i = 0; i < gravity.length; i++)
			gravity[i] = 0;
		// In this class gestureFired is cleared only here, so a shake opens the tab at most once
		// per resume.
		gestureFired = false;
		
		// Register sensor listeners
		registerSensors();
		
		// The top bar and tab bar are brought back if they were hidden when the fragment was left.
		if (buttonsHidden){
			((CollectionMainFragment)this.getParentFragment()).getTopBar().startAnimation(UiHelper.slideInTopAnim);
			((CollectionMainFragment)this.getParentFragment()).imageColButton.setEnabled(true);
			((CollectionMainFragment)this.getParentFragment()).likeColButton.setEnabled(true);
			TabBarVisibility.setTabBarVisible(true);
		}
		resetScrollState();
		super.onResume();
	}
	
	private void registerSensors(){
		sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
		
		// Check to see if the user has a gyroscope
		if (sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).size() > 0)
			hasGyroscope = true;
		else
			hasGyroscope = false;
		
		// Check to see if the user has a magnetometer
		if (sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0)
			hasMagnetometer = true;
		else
			hasMagnetometer = false;
		
		// The accelerometer is always registered; the gyroscope and magnetometer are registered
		// only if the device lists them.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		
		if (hasGyroscope)
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
		if (hasMagnetometer)
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
		
	}

	public void onDestroyView(){
		selectedCount = 0;

		if (events != null){
			events.removeAll(events);
		}

		adapter = null;

		super.onDestroyView();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();

        switch (event.sensor.getType()) {
        	// An accelerometer will always be present
            case Sensor.TYPE_ACCELEROMETER:
            	// Each sensor is limited to one reading per 50 ms, and skipped readings also skip
            	// the shake test.
            	if (now - lastAccelTime < 50)
            		return;
            	lastAccelTime = now;
            	// Once the gesture fires, gravity is frozen until the next resume.
            	if (!gestureFired){
                    for (int axis = 0; axis < 3; axis++) {
                        gravity[axis] = event.values[axis];
                    }
            	}
            	
            	// Orientation is recomputed only after both the accelerometer and the magnetometer
            	// have produced nonzero data.
            	if (geomagnetic[0] != 0)
            		orientationPending = true;
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
            	if (now - lastMagTime < 50)
            		return;
            	lastMagTime = now;
                for (int axis = 0; axis < 3; axis++) {
                    geomagnetic[axis] = event.values[axis];
                }
            	if (gravity[2] != 0)
            		orientationPending = true;
                break;

            case Sensor.TYPE_GYROSCOPE:
            	if (now - lastGyroTime < 50)
            		return;
            	lastGyroTime = now;
            	tiltX = event.values[0];
            	tiltY = event.values[1];
                break;
        }
        
        // getRotationMatrix returns false when the readings cannot give an orientation, such as
        // near free fall.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                gravity, geomagnetic)) {
            if (orientationPending) {
            	SensorManager.getOrientation(rotationMatrix, orientation);
            	
            	// Keep the azimuth in the 0..360 degree range
                if (Math.toDegrees(orientation[0]) >= 0)
                	azimuth = (float) Math.toDegrees(orientation[0]);
                else
                	azimuth = (float) Math.toDegrees(orientation[0]) + 360;

                orientationPending = false;
            }
        }
        
        // Check for shake
        float accelerationSquareRoot = (float) Math.round(Math.sqrt(Math.pow(gravity[0], 2) 
        		+ Math.pow(gravity[1], 2) + Math.pow(gravity[2], 2)));
		
        // A shake counts only when x acceleration is within ±5 and either z is above 6 or y is
        // below 9.
        if (accelerationSquareRoot > 12 && (gravity[0] > -5 && gravity[0] < 5) && gestureFired == false && (gravity[2] > 6 || gravity[1] < 9)){
        	
        	if (hasGyroscope){
        		// The gyroscope reports rad/s, and the shake counts only while turning about the x
        		// axis faster than 0.3.
        		if (tiltX > .3 && !gestureFired){  // device is rotating about its x axis
            		gestureFired = true;
                	openTabAt(azimuth);
        		}
        	} else {
        		if (!gestureFired){
        			gestureFired = true;
            		openTabAt(azimuth);
        		}
        	}
        }
	}
	
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

	private void openTabAt(float az){
		Main.sessionFlag = true;
		// The azimuth is handed over in Main.azimuth before switching to tab 2.
		Main.azimuth = az;
		((TabActivity)getActivity().getParent()).getTabHost().setCurrentTab(2);
	}

}
