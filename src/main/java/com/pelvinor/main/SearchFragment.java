/*
 * Runs a live search over items, users and events, showing one tab at a time, driven by the text
 * typed into a search box. Each text change clears all three result sets. Once the query has two
 * or more characters, search() starts a SearchTask that fetches the first page for the visible tab
 * and shows it in onPostExecute. Scrolling a list to its end starts a thread running that tab's
 * fetcher Runnable, which loads the next page and posts its updater to the UI thread to append it.
 * The loading, loaded and searchStopped flags are shared by these paths: a true loading flag
 * blocks further page fetches, and searchStopped keeps fetcher results from being posted.
 */
package com.pelvinor.main;

import android.content.Context;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.model.EventItem;
import com.pelvinor.model.Item;
import com.pelvinor.model.UserItem;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.EventAdapter;
import com.pelvinor.view.adapter.FollowListAdapter;
import com.pelvinor.view.adapter.RecommendAdapter;
import com.pelvinor.main.profile.ProfileFragment;

import java.util.ArrayList;

/**
 * Reads the arguments "group" and "mode"; mode picks the starting tab (0 items, 1 users, 2
 * events).
 */
public class SearchFragment extends Fragment {
	
	/**
	 * The first-page request in flight. A new search or a too-short query cancels it if
	 * unfinished, so a superseded request never reaches onPostExecute.
	 */
	private SearchTask searchTask;
	private Button itemButton, userButton, eventButton;
	private ImageView itemIcon, userIcon, eventIcon, searchBigIcon;
	private EditText searchInput;
	private RelativeLayout topBar;
	private TextView itemText, userText, eventText;
	private GridView itemGrid;
	private ListView userList, eventList;
	/**
	 * The host activity's parent, read in onCreateView; onResume and onPause use it to hide and
	 * show its tab widget.
	 */
	private Main main;
	private ProgressBar progressBar;
	/**
	 * Passed to the item adapter, into each fragment opened from a result, and to
	 * UiHelper.notifyFragmentTab.
	 */
	private String group;
	/**
	 * While a flag is true, reaching the end of that tab's list starts no page fetch. It is
	 * cleared only after a page arrives and more may follow, so a short or empty page leaves it
	 * true and ends paging for the query.
	 */
	private boolean itemLoading, userLoading, eventLoading;
	private RecommendAdapter itemAdapter;
	private FollowListAdapter userAdapter;
	private EventAdapter eventAdapter;
	private final String searchingLabel = "Searching";
	/**
	 * Results per request. A first page shorter than this means no more pages follow: for example,
	 * 7 results leave the loading flag true.
	 */
	private final int pageSize = 10;
	/**
	 * mode is the visible tab: 0 items, 1 users, 2 events. networkState is written by search() on
	 * the UI thread and by the fetchers on their own threads; a request runs only when it equals
	 * 2.
	 */
	private int mode = 0, networkState;
	/**
	 * For each tab, the full list holds what has been shown for the current query, and the page
	 * list receives each server response before it is appended. The first-page task and the
	 * fetcher both write the same page list; users and events follow the same pattern.
	 */
	private ArrayList<Item> items = null, itemPage = null;
	/**
	 * Set true once a first-page result for the current query has been handled, whatever its
	 * outcome, so that selectTab does not search again. A text change resets it.
	 */
	private boolean itemsLoaded = false;
	private ArrayList<UserItem> users = null, userPage = null;
	private boolean usersLoaded = false;
	private ArrayList<EventItem> events = null, eventPage = null;
	private boolean eventsLoaded = false;
	/**
	 * Latest text of the search box; fetcher threads read it when they request a page.
	 */
	private String query = "";
	/**
	 * When true, fetchers drop their result instead of posting the updater, which leaves that
	 * tab's loading flag true. It is set by a too-short query, onPause and onDestroyView, and
	 * cleared by search() and by onResume when the query has two or more characters.
	 */
	private boolean searchStopped = false;
	/**
	 * Header scroll state shared by all three lists and reset by resetScrollState. The first four
	 * onScroll calls after a reset only count; each later call compares the last visible position
	 * with the previous one, kept in scrollThreshold.
	 */
	private int scrollThreshold = 90;
	private boolean headerHidden = false;
	private int scrollCount = 0;
	
	/**
	 * The setup calls must stay in this order, because selectTab uses the views and lists that
	 * bindViews and initLists create. The query is still empty, so the search that selectTab
	 * triggers starts nothing. All loading flags begin true so that onScroll on an empty list,
	 * where 0 equals a total of 0, cannot fetch a page before a first page exists.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.searching, container, false);
		Bundle bundle = getArguments();
		// Bundle.getInt returns 0 when "mode" is absent, so the items tab is the default.
		if(bundle != null) { group = bundle.getString("group"); mode = bundle.getInt("mode"); }
		itemLoading = true; userLoading = true; eventLoading = true;
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		initSearchBox(view); bindViews(view); initLists(view); setTabClickListeners(); setScrollListeners();
		selectTab(mode); main = (Main)getActivity().getParent();
		return view;
	}
	
	private void initSearchBox(View view) {
    	searchInput = (EditText)view.findViewById(R.id.search);
    	searchInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
		    	// Hides the soft keyboard when the box loses focus.
		    	if(!hasFocus) {
		    		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		    	}
			}
    	});
    	
    	searchInput.addTextChangedListener(new TextWatcher() {
    	    public void afterTextChanged(Editable s) {}
    	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    	    // Every change, deletions included, starts from scratch. The loaded flags are cleared
    	    // so selectTab searches again, the loading flags go true to block paging over stale
    	    // results, and all three adapters and lists are emptied. Below two characters, any
    	    // running first-page task is cancelled, the big icon replaces the spinner, and
    	    // searchStopped stops pending fetchers from posting.
    	    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	    	itemsLoaded = false; usersLoaded = false; eventsLoaded = false;
    	    	itemLoading = true; userLoading = true; eventLoading = true;
    	    	// CLEAR PREVIOUS SAVED SEARCHES
    	    	if(itemAdapter != null && !itemAdapter.isEmpty()) itemAdapter.clear(); if(users != null) users.clear();
    	    	if(eventAdapter != null && !eventAdapter.isEmpty()) eventAdapter.clear(); if(events != null) events.clear();
    	    	if(userAdapter != null && !userAdapter.isEmpty()) userAdapter.clear(); if(items != null) items.clear();
    	    	// For example, typing "a" only clears the lists and shows the icon. Typing "ab"
    	    	// starts a task for the current tab alone; the other tabs search when they are
    	    	// selected.
    	    	query = s.toString(); resetScrollState(); search();
    	    	if(query.length() < 2) { // QUERY TOO SHORT TO SEARCH
    	    		if(searchTask != null && searchTask.getStatus() != Status.FINISHED) searchTask.cancel(true);
    	    		searchBigIcon.setVisibility(View.VISIBLE); progressBar.setVisibility(View.GONE); searchStopped = true;
    	    	}
    	    }
		});
	}
	
	private void bindViews(View view) {
    	itemButton = (Button)view.findViewById(R.id.item); userButton = (Button)view.findViewById(R.id.ppl); eventButton = (Button)view.findViewById(R.id.event); 
    	itemIcon = (ImageView)view.findViewById(R.id.item_icon); eventIcon = (ImageView)view.findViewById(R.id.event_icon); userIcon = (ImageView)view.findViewById(R.id.ppl_icon); 
    	itemText = (TextView)view.findViewById(R.id.item_text); eventText = (TextView)view.findViewById(R.id.event_text); userText = (TextView)view.findViewById(R.id.ppl_text);
    	topBar = (RelativeLayout)view.findViewById(R.id.top_bar);
    	itemButton.setSelected(true);
	}
	
	private void initLists(View view) {
		// ITEM_SEARCH_LIST CONTAINS ITEMS THAT MATCH THE SEARCHED STRING
    	itemGrid = (GridView)view.findViewById(R.id.item_search_list); items = new ArrayList<Item>(); itemPage = new ArrayList<Item>();
    	itemAdapter = new RecommendAdapter(getActivity(), itemGrid, R.layout.listitem, items, "", group); itemGrid.setAdapter(itemAdapter); 
		// PPL_SEARCH_LIST CONTAINS THE USERS THAT MATCH THE SEARCHED STRING
    	userList = (ListView)view.findViewById(R.id.ppl_search_list); users = new ArrayList<UserItem>(); userPage = new ArrayList<UserItem>();
    	userAdapter = new FollowListAdapter(getActivity(), R.layout.listitem, users); userList.setAdapter(userAdapter); userList.setSelector(R.drawable.list_selector);
		// EVENT_SEARCH_LIST CONTAINS EVENTS THAT MATCH THE SEARCHED STRING
    	eventList = (ListView)view.findViewById(R.id.event_search_list); events = new ArrayList<EventItem>(); eventPage = new ArrayList<EventItem>();
    	eventAdapter = new EventAdapter(getActivity(), R.layout.listitem, events); eventList.setAdapter(eventAdapter); eventList.setSelector(R.drawable.list_selector);
    	// ICON SHOWN WHEN THERE ARE NO SEARCH RESULTS
    	searchBigIcon = (ImageView)view.findViewById(R.id.search_big);
	}

    /**
     * Tapping the tab already shown does nothing, so it is not searched again.
     */
    private void setTabClickListeners() {
    	itemButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) { if(mode != 0) selectTab(0); }
    	});
    	
    	userButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) { if(mode != 1) selectTab(1); }
    	});
    	
    	eventButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) { if(mode != 2) selectTab(2); }
    	});
    }
    
    /**
     * Highlights the chosen tab's button, list, icon and label color and dims the others. It then
     * starts a first-page search if that tab has none for the current query, or otherwise shows
     * the big icon only when the tab's list is empty. A value outside 0 to 2 only resets the
     * scroll state.
     */
    private void selectTab(int tab) {
    	// Each list has its own scroll position, so header tracking restarts.
    	resetScrollState();
    	switch (tab) {
    	case 0: // ITEMS
    		itemButton.setSelected(true); userButton.setSelected(false); eventButton.setSelected(false);
    		itemGrid.setVisibility(View.VISIBLE); userList.setVisibility(View.GONE); eventList.setVisibility(View.GONE);
    		itemIcon.setImageResource(R.drawable.rec_itemsb); eventIcon.setImageResource(R.drawable.rec_event); userIcon.setImageResource(R.drawable.rec_ppl);
    		itemText.setTextColor(getResources().getColor(R.color.cyphy_purple)); eventText.setTextColor(getResources().getColor(R.color.profile_gray)); userText.setTextColor(getResources().getColor(R.color.profile_gray));
    		mode = 0;
    		// search() does nothing for a query under two characters, so itemLoading stays true
    		// until a real query arrives.
    		if(!itemsLoaded) { itemLoading = true; search(); }
    		else { if(items.isEmpty()) searchBigIcon.setVisibility(View.VISIBLE); else searchBigIcon.setVisibility(View.GONE); }
    		break;
    	case 1: // USERS
    		itemButton.setSelected(false); userButton.setSelected(true); eventButton.setSelected(false);
    		itemGrid.setVisibility(View.GONE); userList.setVisibility(View.VISIBLE); eventList.setVisibility(View.GONE);
    		itemIcon.setImageResource(R.drawable.rec_items); eventIcon.setImageResource(R.drawable.rec_event); userIcon.setImageResource(R.drawable.rec_pplb);
    		itemText.setTextColor(getResources().getColor(R.color.profile_gray)); eventText.setTextColor(getResources().getColor(R.color.profile_gray));userText.setTextColor(getResources().getColor(R.color.cyphy_purple));
    		mode = 1;
    		if(!usersLoaded) { userLoading = true; search(); }
    		else { if(users.isEmpty()) searchBigIcon.setVisibility(View.VISIBLE); else searchBigIcon.setVisibility(View.GONE); }
    		break;
    	case 2: // EVENTS
        	itemButton.setSelected(false); userButton.setSelected(false); eventButton.setSelected(true);
        	itemGrid.setVisibility(View.GONE); userList.setVisibility(View.GONE); eventList.setVisibility(View.VISIBLE);
        	itemIcon.setImageResource(R.drawable.rec_items); eventIcon.setImageResource(R.drawable.rec_eventb); userIcon.setImageResource(R.drawable.rec_ppl);
        	itemText.setTextColor(getResources().getColor(R.color.profile_gray)); eventText.setTextColor(getResources().getColor(R.color.cyphy_purple)); userText.setTextColor(getResources().getColor(R.color.profile_gray));
        	mode = 2;
        	if(!eventsLoaded) { eventLoading = true; search(); }
    		else { if(events.isEmpty()) searchBigIcon.setVisibility(View.VISIBLE); else searchBigIcon.setVisibility(View.GONE); }
    		break;
    	}
    }
    
    /**
     * The three scroll listeners share the same header and paging logic; they differ only in the
     * loading flag and the fetcher they use.
     */
    private void setScrollListeners() {
    	itemGrid.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A finger drag on the list hides the soft keyboard.
				if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
		    		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// One past the last visible position; it equals totalItemCount when the list's end
				// is on screen.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// Trace after a reset: calls 1 to 4 only count. On call 5 with lastInScreen 8, 8 <
				// 90, so the header stays and the threshold becomes 8. A later call at 9 exceeds
				// 8, so the top bar slides out, the tab buttons are disabled and the tab bar is
				// hidden. Scrolling back to 7 brings them back. An equal position changes nothing.
				if(scrollCount > 3) {
					if(lastInScreen > scrollThreshold) {
						// headerHidden is still false here, so the tab bar is made invisible; the
						// flag flips on the next line.
						if(headerHidden == false) { topBar.startAnimation(UiHelper.slideOutTopAnim); itemButton.setEnabled(false); userButton.setEnabled(false); eventButton.setEnabled(false); TabBarVisibility.setTabBarVisible(headerHidden); }
						headerHidden = true;
					}
					else if(lastInScreen < scrollThreshold) {
						// headerHidden is still true here, so the tab bar is made visible again.
						if(headerHidden == true) { topBar.startAnimation(UiHelper.slideInTopAnim); itemButton.setEnabled(true); userButton.setEnabled(true); eventButton.setEnabled(true); TabBarVisibility.setTabBarVisible(headerHidden); }
						headerHidden = false;
					}
					scrollThreshold = lastInScreen;
				} else scrollCount++;
				// The flag is set before the thread starts so that the repeated onScroll calls at
				// the end of the list start only one fetch.
				if(lastInScreen == totalItemCount) { if(!itemLoading) { itemLoading = true; new Thread(null, itemFetcher).start(); } }
			}
		});
		
		userList.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
		    		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if(scrollCount > 3) {
					if(lastInScreen > scrollThreshold) {
						if(headerHidden == false) { topBar.startAnimation(UiHelper.slideOutTopAnim); itemButton.setEnabled(false); userButton.setEnabled(false); eventButton.setEnabled(false); TabBarVisibility.setTabBarVisible(headerHidden); }
						headerHidden = true;
					}
					else if(lastInScreen < scrollThreshold) {
						if(headerHidden == true) { topBar.startAnimation(UiHelper.slideInTopAnim); itemButton.setEnabled(true); userButton.setEnabled(true); eventButton.setEnabled(true); TabBarVisibility.setTabBarVisible(headerHidden); }
						headerHidden = false;
					}
					scrollThreshold = lastInScreen;
				} else scrollCount++;
				if(lastInScreen == totalItemCount) { if(!userLoading) { userLoading = true; new Thread(null, userFetcher).start(); } }
			}
		});
		
		// position indexes users, so it must match the adapter's rows. Opens that user's profile
		// in the current group's tab.
		userList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
	        	Bundle bundle = new Bundle();
	        	bundle.putString("userIdTarget", users.get(position).getUserid());
	        	bundle.putString("group", group);
	      	  	Fragment fragment = new ProfileFragment();
	      	  	fragment.setArguments(bundle);
	      	  	UiHelper.notifyFragmentTab(fragment, group);
			}
		});
		
		eventList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if(scrollCount > 3) {
					if(lastInScreen > scrollThreshold) {
						if(headerHidden == false) { topBar.startAnimation(UiHelper.slideOutTopAnim); itemButton.setEnabled(false); userButton.setEnabled(false); eventButton.setEnabled(false); TabBarVisibility.setTabBarVisible(headerHidden); }
						headerHidden = true;
					}
					else if(lastInScreen < scrollThreshold) {
						if(headerHidden == true) { topBar.startAnimation(UiHelper.slideInTopAnim); itemButton.setEnabled(true); userButton.setEnabled(true); eventButton.setEnabled(true); TabBarVisibility.setTabBarVisible(headerHidden); }
						headerHidden = false;
					}
					scrollThreshold = lastInScreen;
				} else scrollCount++;
				if(lastInScreen == totalItemCount) { if(!eventLoading) { eventLoading = true; new Thread(null, eventFetcher).start(); } }
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
		    		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				}
			}
		});
		
		// Opens the tapped event's collection and flags it with "recommend" set to true.
		eventList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
	        	Bundle bundle = new Bundle();
	        	bundle.putString("eventId", events.get(position).getEventId());
	        	bundle.putString("event", events.get(position).getEvent());
				bundle.putString("group", group);
				bundle.putBoolean("recommend", true);
	        	Fragment fragment = new EventCollectionFragment();	
	        	fragment.setArguments(bundle);
	      	  	UiHelper.notifyFragmentTab(fragment, group);
			}
		});
    }
	
	/**
	 * Runs on a new thread started from onScroll. Looper.prepare gives that fresh thread a looper;
	 * each fetch gets a new Thread, so prepare never runs twice on one thread. The request
	 * continues from AppState.imageSearchAfter with false as the last argument, while the first
	 * page passes an empty cursor and true. If searchStopped is set, the updater is not posted and
	 * itemLoading stays true.
	 */
	private Runnable itemFetcher = new Runnable() {
		public void run() {
			itemLoading = true; Looper.prepare();
			networkState = SocialApi.getNetworkType();
			if(networkState == 2) {
				// The old page is emptied or created before the request. The return value then
				// replaces itemPage, and the updater treats a null return as a server failure.
				if(itemPage != null && !itemPage.isEmpty()) itemPage.clear();
				if(itemPage == null) itemPage = new ArrayList<Item>();
				itemPage = SocialApi.searchImages(itemPage, query, AppState.imageSearchAfter, pageSize, false);
			}
			if(!searchStopped) getActivity().runOnUiThread(itemUpdater);
		}
	};
	
	/**
	 * Runs on the UI thread. A non-empty page is appended to items, then entries from
	 * adapter.getCount() up to items.size() are added to the adapter: with 10 rows shown and 10
	 * new results, indices 10 to 19 are added. A null page shows the server toast and clears
	 * itemLoading, so the next scroll to the end retries. An empty page shows the no-more toast
	 * and sets itemLoading, which ends paging.
	 */
	private Runnable itemUpdater = new Runnable() {
		public void run() {
			// The offline toast is shown and the rest is skipped. With no network the page was
			// not refetched, so the previous itemPage contents must not be added again.
			if(networkState != 2) { Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show(); itemLoading = false; return; }
			if(itemPage != null && itemPage.size() > 0) {
				items.addAll(itemPage);
				for(int i = itemAdapter.getCount(); i < items.size(); i++) itemAdapter.add(items.get(i));
				itemAdapter.notifyDataSetChanged();
			} else if(itemPage == null) Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
			itemLoading = false;
			if(itemPage != null && itemPage.size() < 1) { itemLoading = true; Toast.makeText(getActivity(), getResources().getString(R.string.no_more), Toast.LENGTH_SHORT).show(); }
		}
	};
	
	/**
	 * Follows the same steps as itemFetcher for users, continuing from AppState.userSearchAfter;
	 * searchUsers also takes the activity.
	 */
	private Runnable userFetcher = new Runnable() {
		public void run() {
			userLoading = true; Looper.prepare();
			networkState = SocialApi.getNetworkType();
			if(networkState == 2) {
				if(userPage != null && !userPage.isEmpty()) userPage.clear();
				if(userPage == null) userPage = new ArrayList<UserItem>();
				userPage = SocialApi.searchUsers(getActivity(), userPage, query, AppState.userSearchAfter, pageSize, false);
			}
			if(!searchStopped) getActivity().runOnUiThread(userUpdater);
		}
	};
	
	/**
	 * Follows the same steps as itemUpdater over users and userAdapter; the end-of-results toast
	 * uses no_more_ppl.
	 */
	private Runnable userUpdater = new Runnable() {
    	public void run() {
    		if(networkState != 2) { Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show(); userLoading = false; return; }
        	if(userPage != null && userPage.size() > 0) {
        		users.addAll(userPage);
        		for(int i = userAdapter.getCount(); i < users.size(); i++) userAdapter.add(users.get(i));
        		userAdapter.notifyDataSetChanged();
        	}  else if(userPage == null) Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
        	userLoading = false;
        	if(userPage != null && userPage.size() < 1) { userLoading = true; Toast.makeText(getActivity(), getResources().getString(R.string.no_more_ppl), Toast.LENGTH_SHORT).show(); }
        };
    };
    
     /**
      * Follows the same steps as itemFetcher for events, continuing from
      * AppState.eventSearchAfter.
      */
     private Runnable eventFetcher = new Runnable() {
		public void run() {
			eventLoading = true; Looper.prepare();
			networkState = SocialApi.getNetworkType();
			if(networkState == 2) {
				if(eventPage != null && !eventPage.isEmpty()) eventPage.clear();
				if(eventPage == null) eventPage = new ArrayList<EventItem>();
				eventPage = SocialApi.searchEvents(eventPage, query, AppState.eventSearchAfter, pageSize, false);
			}
			if(!searchStopped) getActivity().runOnUiThread(eventUpdater);
		}
	};
	
	/**
	 * Follows the same steps as itemUpdater over events and eventAdapter; the end-of-results toast
	 * uses no_more_event.
	 */
	private Runnable eventUpdater = new Runnable() {
    	public void run() {
    		if(networkState != 2) { Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show(); eventLoading = false; return; }
        	if(eventPage != null && eventPage.size() > 0) {
        		events.addAll(eventPage);
        		for(int i = eventAdapter.getCount(); i < events.size(); i++) eventAdapter.add(events.get(i));
        		eventAdapter.notifyDataSetChanged();
        	} else if(eventPage == null) Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
        	eventLoading = false;
        	if(eventPage != null && eventPage.size() < 1) { eventLoading = true; Toast.makeText(getActivity(), getResources().getString(R.string.no_more_event), Toast.LENGTH_SHORT).show(); }
        };
    };
	
	/**
	 * Fetches the first page for the current mode in the background, with an empty cursor and true
	 * as the last argument; showResults then handles it on the UI thread. A cancelled task runs
	 * the empty onCancelled instead of onPostExecute, so its result is dropped.
	 */
	class SearchTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if(mode == 1) userPage = SocialApi.searchUsers(getActivity(), userPage, query, "", pageSize, true);
			else if(mode == 2) eventPage = SocialApi.searchEvents(eventPage, query, "", pageSize, true);
			else if(mode == 0) itemPage = SocialApi.searchImages(itemPage, query, "", pageSize, true);
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) { showResults(result); }

		@Override
		protected void onCancelled() {}

		/**
		 * A null page shows the server toast and an empty page shows the no-result toast, each
		 * with the big icon. A page of exactly one entry whose id equals "401" calls
		 * UiHelper.handleSessionExpired instead of being shown. Otherwise the adapter is emptied,
		 * the page is appended, and the loading flag is cleared unless the page is shorter than
		 * pageSize. The tab is marked loaded in every branch.
		 */
		protected void showResults(Void result) {
			if(mode == 1) {
	        	if(userPage == null) { Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_LONG).show(); searchBigIcon.setVisibility(View.VISIBLE); }
	        	else if(userPage.size() == 0) { Toast.makeText(getActivity(), getResources().getString(R.string.no_result), Toast.LENGTH_SHORT).show(); searchBigIcon.setVisibility(View.VISIBLE); }
	        	else if(userPage != null) {
	            	if(userPage.size() == 1 && userPage.get(0).getUserid().equals("401")) UiHelper.handleSessionExpired(getActivity());
	            	else {
		            	if(userAdapter != null && !userAdapter.isEmpty()) userAdapter.clear();
		            	if(users != null) users.addAll(userPage);
	            		userAdapter.notifyDataSetChanged();
	            		// For example, 10 results clear userLoading so scrolling can fetch more,
	            		// while 4 results leave it true.
	            		userLoading = false; if(userPage.size() < pageSize) userLoading = true;
	            	}
	        	}
				usersLoaded = true;
			} else if(mode == 2) {
	        	if(eventPage == null) { Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_LONG).show(); searchBigIcon.setVisibility(View.VISIBLE); }
	        	else if(eventPage.size() == 0) { Toast.makeText(getActivity(), getResources().getString(R.string.no_result), Toast.LENGTH_SHORT).show(); searchBigIcon.setVisibility(View.VISIBLE); }
	            else if(eventPage != null) {
	                if(eventPage.size() == 1 && eventPage.get(0).getEventId().equals("401")) UiHelper.handleSessionExpired(getActivity());
	                else {
	                	if(eventAdapter != null && !eventAdapter.isEmpty()) eventAdapter.clear();
	                	if(events != null) events.addAll(eventPage);
	            		eventAdapter.notifyDataSetChanged();
	            		eventLoading = false; if(eventPage.size() < pageSize) eventLoading = true;
	                }
	            }
				eventsLoaded = true;
			} else if(mode == 0) {
	        	if(itemPage == null) { Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_LONG).show(); searchBigIcon.setVisibility(View.VISIBLE); }
	        	else if(itemPage.size() == 0) { Toast.makeText(getActivity(), getResources().getString(R.string.no_result), Toast.LENGTH_SHORT).show(); searchBigIcon.setVisibility(View.VISIBLE); }
	            else if(itemPage != null) {
	                if(itemPage.size() == 1 && itemPage.get(0).getShareid().equals("401")) UiHelper.handleSessionExpired(getActivity());
	                else {
						if(itemAdapter != null && !itemAdapter.isEmpty()) itemAdapter.clear();
	                	if(items != null) items.addAll(itemPage);
	                	itemAdapter.notifyDataSetChanged();
	                	itemLoading = false; if(itemPage.size() < pageSize) itemLoading = true;
	                }
	            }
				itemsLoaded = true;
			}
			// Runs in every branch, so the spinner shown by search() goes away once an uncancelled
			// task completes.
			progressBar.setVisibility(View.GONE);
		}
	}
    
    // STARTS A NEW SEARCH FOR THE CURRENT TAB ONCE THE QUERY HAS AT LEAST TWO CHARACTERS
    public void search() {
    	// A query of zero or one character starts nothing here; the text watcher handles that
    	// case.
    	if(query.length() > 1) {
        	searchStopped = false;
        	networkState = SocialApi.getNetworkType();
        	// Otherwise only a toast is shown, and the spinner and icon keep their current state.
        	if(networkState == 2) {
        		searchBigIcon.setVisibility(View.GONE);
        		progressBar.setVisibility(View.VISIBLE);
    			// Cancelling an unfinished earlier task stops its onPostExecute, so an older
    			// query's page cannot land after this one.
    			if(searchTask != null && searchTask.getStatus() != Status.FINISHED) searchTask.cancel(true);
	        	searchTask = new SearchTask(); 
	        	searchTask.execute();
        	} else Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
    	}
    }
    
	@Override
    public void onResume() { 
		main.getTabWidget().setVisibility(View.GONE); 
		resetScrollState(); 
		if(query.length() > 1) searchStopped = false;
		super.onResume(); 
	}
	
	@Override
	public void onPause() { 
		searchStopped = true; 
		main.getTabWidget().setVisibility(View.VISIBLE); 
		super.onPause(); 
	}
	
	@Override
	public void onDestroyView() {
		searchStopped = true;
		users = null; userPage = null; events = null; eventPage = null; items = null; itemPage = null;
		super.onDestroyView();
	}
	
	/**
	 * Restores header tracking to its start: threshold 90, header marked shown, and four onScroll
	 * calls to skip.
	 */
	private void resetScrollState() { scrollThreshold = 90; headerHidden = false; scrollCount = 0; }
}
