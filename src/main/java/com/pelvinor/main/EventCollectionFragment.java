/*
 * Shows a grid of items related to one event, loading them page by page from the server and hiding
 * the title bar and tab bar while the user scrolls down. onCreate starts an EventLoadTask for the
 * first page with the paging value in AppState.relatedImagesAfter reset to empty; reaching the
 * bottom starts another task, and the refresh button clears the grid and reloads the first page on
 * a plain thread. The loading flag blocks further page loads and stays set after a short page;
 * refreshing blocks a second refresh. The recommend argument chooses between fetching related
 * shares and related images.
 */
package com.pelvinor.main;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.model.Item;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.LoopingRotation;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.RecommendAdapter;

import java.util.ArrayList;

public class EventCollectionFragment extends Fragment {
    private final String tag = "EventCollection";
    private View footerView;
    private GridView eventGrid;
    private RelativeLayout titleBar;
    /**
     * The items shown in the grid; the adapter is built over this list and entries are also added
     * to the adapter one by one.
     */
    private ArrayList<Item> events = null;
    /**
     * Passed to the fetch calls and replaced by what they return.
     */
    private ArrayList<Item> newEvents = null;
    private RecommendAdapter eventAdapter;
    /**
     * Result of getNetworkType; loads only fetch when it is 2.
     */
    private int networkState;
    /**
     * Number of items asked for per request; a reply shorter than this marks the last page.
     */
    private final int pageSize = 16;
    private final int maxCount = 100;    
    private int lastFirstVisible;
    /**
     * True while a load or refresh runs; a refresh click is ignored meanwhile.
     */
    private boolean refreshing;
    /**
     * While true, reaching the bottom of the grid starts no new page load; it stays true after a
     * short page.
     */
    private boolean loading;
    private EventLoadTask loadTask;
    private final int delayMs = 200;
    private String screenName = tag;
    private String group;
    private String eventName;
    private String eventType;
    private String eventId;
    private TextView eventTitle;
    private boolean recommend = false;
    private boolean paused = false;    
    /**
     * Last visible position from the previous scroll callback, compared with the current one to
     * tell scrolling down from scrolling up; 90 is the start value, restored by resetScrollState.
     */
    private int scrollThreshold = 90;
    private boolean titleHidden = false;
    /**
     * Counts the first scroll callbacks, which are skipped before the title bar logic applies.
     */
    private int scrollCount = 0;
    private Button refreshEventButton;
    private LoopingRotation animationHelper;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiHelper.clearImageCache();
        
        loading = true;
        Bundle args = getArguments();
        group = args.getString("group");
        eventName = args.getString("event");
        eventType = args.getString("type");
        eventId = args.getString("eventId");
        recommend = args.getBoolean("recommend", false);
        
        // A missing event id is sent as an empty string rather than null.
        if (eventId == null) {
            eventId = "";
        }
        
        // On a new instance loadTask is null, so the first page starts here, before any view
        // exists; the paging value is reset so the request begins at the first page.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            events = new ArrayList<Item>();
            newEvents = new ArrayList<Item>();
            AppState.relatedImagesAfter = "";
            loadTask = new EventLoadTask();
            loadTask.execute(AppState.relatedImagesAfter);
        }     
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_collection, container, false);
        ((Main) getActivity().getParent()).getTabWidget().setVisibility(View.VISIBLE);
        animationHelper = new LoopingRotation(getActivity());
        // Order matters: the refresh button must be bound before its click handler is set, and the
        // grid and title bar must exist before the scroll listener uses them.
        setupTitle(view);
        bindRefreshButton(view);
        setupGrid(view);
        setupRefreshClick();
        setupScrollListener();
        return view;
    }
    
    private void setupTitle(View view) {
        eventTitle = (TextView) view.findViewById(R.id.event_view);           
        if (eventName != null && eventName.length() > 0) {
            eventTitle.setText(eventName);
        }
    }
    
    private void bindRefreshButton(View view) {
        refreshEventButton = (Button) view.findViewById(R.id.refresh_event);
    }
    
    private void setupGrid(View view) {
        titleBar=(RelativeLayout) view.findViewById(R.id.title);
        eventGrid = (GridView) view.findViewById(R.id.list_event);        
        eventAdapter = new RecommendAdapter(getActivity(), eventGrid, R.layout.listitem2, events, "recommend", group);
        eventGrid.setAdapter(eventAdapter); 
                
        LayoutInflater lInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = lInflater.inflate(R.layout.listfooter, null, false);
    }
    
    private void setupRefreshClick() {
        refreshEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing both lists and notifying the adapter empties the grid at once, before
                // refreshEvents fetches the first page again.
                if (!refreshing) {
                    if (events != null && !events.isEmpty()) {
                        events.clear();
                    }

                    if (newEvents != null && !newEvents.isEmpty()) {
                        newEvents.clear();
                    }
                    
                    eventAdapter.notifyDataSetChanged();                    
                    refreshEvents();
                }
            }
        });
    }   

    private void setupScrollListener() {
        eventGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                final int currentLast = firstVisible + visibleCount;

                // The first four callbacks, including those from initial layout, only count up, so
                // the bars are not toggled before the user scrolls.
                if (scrollCount > 3) {
                    // Compares with the previous callback's last visible position: for example 20
                    // then 22 hides the bars and disables refresh, and a later 21 shows them
                    // again; an equal value changes nothing. The animations only run when the
                    // hidden state actually changes.
                    if (currentLast > scrollThreshold) {
                        if (!titleHidden) {
                            titleBar.startAnimation(UiHelper.slideOutTopAnim);
                            refreshEventButton.setEnabled(false);
                            TabBarVisibility.setTabBarVisible(false);
                        }
                        
                        titleHidden = true;
                    } else if (currentLast < scrollThreshold) {
                        if (titleHidden) {
                            titleBar.startAnimation(UiHelper.slideInTopAnim);
                            refreshEventButton.setEnabled(true);
                            TabBarVisibility.setTabBarVisible(true);
                        }
                        
                        titleHidden = false;
                    }       
                    
                    // After each comparison the threshold follows the current position.
                    scrollThreshold = currentLast;
                } else {                    
                    scrollCount++;
                }                
                
                // The last item is visible. A new page task starts only if nothing is loading and
                // the previous task has finished, and it passes the current paging value.
                if (currentLast == totalCount) {
                    if (loading != true) {
                        loading = true;

                        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                            loadTask = new EventLoadTask();
                            loadTask.execute(AppState.relatedImagesAfter);
                        }
                    }
                }
                lastFirstVisible = firstVisible;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });        
    }
    
    private void refreshEvents() {
        // Brings back the bars hidden by scrolling, since the scroll state is reset just after.
        if (titleHidden) {
            titleBar.startAnimation(UiHelper.slideInTopAnim);
            TabBarVisibility.setTabBarVisible(true);
        }
        
        resetScrollState();
        
        refreshEventButton.startAnimation(animationHelper.rotateAnimation);
        AppState.relatedImagesAfter = "";
        loading = true;
        refreshing = true;
        
        new Thread() {
            @Override
            public void run() {
                // Gives this worker thread a Looper, which any code creating handlers on it
                // requires.
                Looper.prepare();
                networkState = SocialApi.getNetworkType();
                
                // The fetch uses an empty paging value and one page size, so it asks for the first
                // page. With any other network type nothing is fetched and newEvents stays the
                // emptied list, so the grid is left empty and loading stays true.
                if (networkState == 2) {
                    clearList(events);
                    clearList(newEvents);
                    
                    if (newEvents == null) {
                        newEvents = new ArrayList<Item>();
                    }
                    
                    if (recommend) {
                        newEvents = SocialApi.fetchRelatedShares(newEvents, eventId, "", pageSize);
                    } else {
                        newEvents = SocialApi.fetchRelatedImages(newEvents, eventId, "", pageSize);
                    }
                }
                
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (networkState != 2) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                                }
                            }
                            
                            // A null reply means the fetch failed; the grid then stays as cleared
                            // by the click.
                            if (newEvents == null) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // After the clear the adapter count is 0, so the loop below adds
                                // every item in events.
                                if (eventAdapter != null && !eventAdapter.isEmpty()) {
                                    eventAdapter.clear();
                                }

                                events.addAll(newEvents);
                                
                                for (int i = eventAdapter.getCount(); i < events.size(); i++) { 
                                    eventAdapter.add(events.get(i));
                                }
                                
                                eventAdapter.notifyDataSetChanged();
                                loading = false;

                                // A first page of fewer than 16 items is the last one: loading
                                // stays true so reaching the bottom loads nothing more. A full
                                // page of 16 leaves it false.
                                if (newEvents.size() < pageSize) {
                                    loading = true;                                    
                                }
                            }  
                            
                            refreshing = false;
                            animationHelper.looping = false;
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onPause() {
    	paused = true;
    	
    	// Restores the bars and the refresh button and resets the scroll state, so the view is
    	// fully shown and the skip count restarts when the user returns.
    	if (titleHidden) {
            titleBar.startAnimation(UiHelper.slideInTopAnim);
            refreshEventButton.setEnabled(true);
            TabBarVisibility.setTabBarVisible(true);
        }
    	
    	resetScrollState();
    	
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	paused = false;    	
    	super.onResume();
    }
    
    /**
     * Loads one page in the background and merges it into the grid on the UI thread. onPreExecute
     * runs on the thread that calls execute, so the first run from onCreate finds no refresh
     * button yet and only sets the flags.
     */
    class EventLoadTask extends AsyncTask<String, Void, ArrayList<Item>> {
        @Override
        protected ArrayList<Item> doInBackground(String... param) {
            return loadEvents(param);
        }
        
        @Override
        protected void onPostExecute(ArrayList<Item> result) {
            showEvents(result);
        }
        
        @Override
        protected void onPreExecute() {
            if (refreshEventButton != null) {
                refreshEventButton.startAnimation(animationHelper.rotateAnimation);
            }
            // The network type is read here on the UI thread and then used by both loadEvents and
            // showEvents.
            networkState = SocialApi.getNetworkType();
            loading = true;
            refreshing = true;
        }

        protected ArrayList<Item> loadEvents(String... param) {
            // Logs an analytics event named after the tag, with the recommend flag, on every load.
            com.analytics.tracker.EventTracker.logEvent(tag + "_Recommend", recommend);
            
            if (networkState == 2) {
                if (recommend) {
                    // param[0] is the paging value passed to execute.
                    return SocialApi.fetchRelatedShares(newEvents, eventId, param[0], pageSize);
                } else {
                    return SocialApi.fetchRelatedImages(newEvents, eventId, param[0], pageSize);
                }
            } else {
                // With no fetch the null result makes showEvents show the no-server toast as well
                // as the no-network one.
                return null;
            }
        }
        
        protected void showEvents(ArrayList<Item> result) { 
            if (networkState != 2) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                }
            }
            // On failure the grid keeps its items and loading is cleared, so reaching the bottom
            // can try again.
            if (result == null) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
                }
                loading = false;
                refreshing = false;
                animationHelper.looping = false;
            } else {
                // result holds every page loaded so far, so the new page is what it adds to the
                // items shown before.
                int shownCount = events.size();
                if (eventAdapter != null && !eventAdapter.isEmpty()) {
                    eventAdapter.clear();
                }

                events.addAll(result);
                
                for (int i = eventAdapter.getCount(); i < events.size(); i++) { 
                    eventAdapter.add(events.get(i));
                }
                
                eventAdapter.notifyDataSetChanged(); 
                loading = false;

                // For the first page shownCount is 0, so 16 items leave loading false while 10
                // items set it true and stop further page loads.
                if (result.size() - shownCount < pageSize) {
                    loading = true;                                    
                }
                
                refreshing = false;
                animationHelper.looping = false;
            }
        }
    }

    /**
     * Empties a list in place, doing nothing for null or empty.
     */
    private void clearList(ArrayList<Item> list) {
        if (list != null && !list.isEmpty()) {
            list.clear();
        }
    }
    
    /**
     * Restores the scroll fields to their start values so the skip count and threshold begin
     * again.
     */
    private void resetScrollState() {
        scrollThreshold = 90;
        titleHidden = false;
        scrollCount = 0;
    }
    
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loading = true;
            refreshing = true;
            Looper.prepare();
            networkState = SocialApi.getNetworkType();
            
            if (networkState == 2) {
                clearList(newEvents);
                
                if (newEvents == null) {
                    newEvents = new ArrayList<Item>();
                }
                
                if (recommend) {
                    newEvents = SocialApi.fetchRelatedShares(newEvents, eventId, AppState.relatedImagesAfter, pageSize);
                } else {
                    newEvents = SocialApi.fetchRelatedImages(newEvents, eventId, AppState.relatedImagesAfter, pageSize);
                }
            }
            
            if (!paused) {
                getActivity().runOnUiThread(updateUiRunnable);
            }
        }
    };
    
    private Runnable updateUiRunnable = new Runnable() {
        @Override
        public void run() {
            if (networkState != 2) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                }
            }

            if (newEvents != null && newEvents.size() > 0) {
                events.addAll(newEvents);

                for (int i = eventAdapter.getCount(); i < events.size(); i++) {
                    eventAdapter.add(events.get(i));
                }

                eventAdapter.notifyDataSetChanged();
            } else if (newEvents == null) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
                }
            }

            loading = false;
            refreshing = false;

            if (newEvents != null && newEvents.size() < 1) {
                if (getActivity() != null) {
                    loading = true;
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_more), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };    
}
