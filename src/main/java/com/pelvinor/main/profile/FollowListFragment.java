/*
 * Shows a user's followers or followings in a list and opens a profile when a row is tapped.
 * onCreateView reads the arguments and wires the views. onResume then loads the first page on a
 * worker thread, from the local cache when the target is the signed-in user and from SocialApi
 * otherwise, and posts the result to the UI thread. For another user's list, reaching the bottom
 * starts loadTask on a new thread, which fetches the next page and hands it to updateUiTask to
 * append. The loading flag gates these page loads, and destroyed keeps late results off a
 * torn-down view.
 */
package com.pelvinor.main.profile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.main.Main;
import com.pelvinor.main.SearchFragment;
import com.pelvinor.model.UserItem;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.FollowListAdapter;

import java.util.ArrayList;

public class FollowListFragment extends Fragment
{
    /**
     * Tab group name, passed to UiHelper.notifyFragmentTab for both the profile and the search
     * screens opened from here.
     */
    private String group;
    private String userIdTarget;
    private String currentUserId;
    /**
     * Either "followers" or "following"; it picks the title, the cache table, the SocialApi query
     * and the empty-list message.
     */
    private String type;
    private ListView listView;
    /**
     * Rows currently shown: replaced by each onResume load, appended to by updateUiTask and nulled
     * in onDestroyView. It is written on worker threads and read on the UI thread.
     */
    private ArrayList<UserItem> userList = null;
    /**
     * Last page fetched by loadTask; null when the fetch was skipped or returned null.
     */
    private ArrayList<UserItem> newUsers = null;
    private FollowListAdapter adapter;
    /**
     * Total count from the "follow_no" argument, default 0; paging stops once userList reaches it.
     */
    private int followCount;
    /**
     * Last value from SocialApi.getNetworkType; only 2 lets a fetch run.
     */
    private int networkState;
    private final int pageSize = 10; // number of users requested per load
    /**
     * Also left true on purpose to stop paging: after a short first page, after a null page, or
     * once followCount is reached.
     */
    private boolean loading; // indicates if we are currently loading data
    /**
     * Set in onDestroyView and checked by loadTask and updateUiTask before they touch the UI.
     */
    private boolean destroyed = false;
    private CacheDbHelper userStore;
    private ProgressBar progressBar;
    private RelativeLayout navBar;
    private TabWidget tabWidget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.followlist, container, false);

        // set vars
        Bundle args     = getArguments();
        // The arguments bundle is required here; a null bundle throws before any view is set up.
        group           = args.getString("group");
        userIdTarget    = args.getString("userIdTarget");
        type            = args.getString("type");
        followCount     = args.getInt("follow_no", 0);
        userStore       = new CacheDbHelper(getActivity());
        progressBar     = (ProgressBar) rootView.findViewById(R.id.progressBar_follow);
        navBar          = (RelativeLayout) rootView.findViewById(R.id.navbar);
        // The hosting activity's parent must be a Main, or this cast throws.
        tabWidget       = ((Main) getActivity().getParent()).getTabWidget();
        currentUserId   = PreferenceUtils.getUserId();
        destroyed       = false;
        // Starts true so that no scroll-triggered page load runs until onResume's first result
        // clears it.
        loading         = true;

        setupViews(rootView);
        return rootView;
    }

    private void setupViews(View rootView)
    {
        TextView title = (TextView) rootView.findViewById(R.id.followlist_view);
        // Any other type value leaves the title as the layout set it.
        if (type.equals("followers"))
            title.setText(R.string.followers);
        else if (type.equals("following"))
            title.setText(R.string.following);

        listView = (ListView) rootView.findViewById(R.id.list_followlist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
             @Override
             public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
             {
                 Bundle profileBundle = new Bundle();
                 // The row is read from the adapter: a reload replaces userList on its worker thread
                 // before the new list is shown.
                 profileBundle.putString("userIdTarget", ((UserItem) adapterView.getItemAtPosition(i)).getUserid());
                 profileBundle.putString("group", group);
                 Fragment profileFragment = new ProfileFragment();
                 profileFragment.setArguments(profileBundle);
                 UiHelper.notifyFragmentTab(profileFragment, group);
             }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // The first direction check compares against 90, so a bottom position of 12 then
            // counts as scrolling up and leaves the bars shown.
            private int lastScrollPos = 90;
            private boolean hidden = false;
            private int scrollCount = 0;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int first, int vis, int total)
            {
                // Index one past the last visible row: first 5 with 8 visible gives 13.
                int bottomPos = first + vis;
                {
                    // The first four callbacks (scrollCount 0 to 3) only count. From the fifth on,
                    // the direction is judged against the previous bottom position.
                    if (scrollCount > 3)
                    {
                        if (bottomPos > lastScrollPos)
                        {
                            // hidden keeps the slide-out animation from replaying on every
                            // downward callback; only the first one animates.
                            if (!hidden)
                            {
                                navBar.startAnimation(UiHelper.slideOutTopAnim);
                                TabBarVisibility.setTabBarVisible(false);
                            }

                            hidden = true;
                        }
                        else if (bottomPos < lastScrollPos)
                        {
                            if (hidden)
                            {
                                navBar.startAnimation(UiHelper.slideInTopAnim);
                                TabBarVisibility.setTabBarVisible(true);
                            }
                            hidden = false;
                        }
                        // Equal positions change nothing but this stored value.
                        lastScrollPos = bottomPos;
                    }
                    else
                    {
                        scrollCount++;
                    }
                }

                // our handling of infinite scrolling
                if (!userIdTarget.equals(currentUserId) && bottomPos == total)
                {
                    if (!loading)
                    {
                        // Set before the thread starts so further bottom-of-list events cannot
                        // start a second load.
                        loading = true;
                        // A fresh thread per load, because loadTask calls Looper.prepare, which
                        // throws on a thread that already has a Looper.
                        Thread thread =  new Thread(null, loadTask);
                        thread.start();
                    }
                }
            }
        });

        Button button = (Button) rootView.findViewById(R.id.search);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle bundle = new Bundle();
                bundle.putString("group", "");
                Fragment fragment = new SearchFragment();
                fragment.setArguments(bundle);
                UiHelper.notifyFragmentTab(fragment, group);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // userIdTarget must be non-null here. Equal ids read the cached table; any other id
        // fetches from the server.
        if (userIdTarget.equals(currentUserId))
        {
            Thread t = new Thread()
            {
                public void run()
                {
                    userStore.createFollowTable(currentUserId, type);
                    userList = (ArrayList<UserItem>) userStore.getAllFollowUsers(currentUserId, type);
                    Activity activity = getActivity();
                    // Detached while the cache was read: nothing is posted.
                    if (activity == null)
                        return;
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Detached since the post: the list is dropped here too.
                            if (getActivity() == null) return;
                            adapter = new FollowListAdapter(getActivity(), R.layout.friendlistitem, userList);
                            listView.setAdapter(adapter);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            };
            t.start();
        }
        else
        {
            Thread t = new Thread()
            {
                public void run()
                {
                    // Each resume starts a new thread, so prepare runs once per thread as Looper
                    // requires.
                    Looper.prepare();
                    networkState = SocialApi.getNetworkType();
                    // With any value other than 2, no fetch runs and the UI thread shows the
                    // no-network toast.
                    if (networkState == 2)
                    {
                        userList = new ArrayList<UserItem>();
                        // Fetches up to pageSize users. The empty string is passed where loadTask
                        // passes AppState.followAfter. A null result leads to the no_server toast
                        // below.
                        userList = SocialApi.fetchFollowUsers(userList, getActivity(), type, userIdTarget, "", pageSize);
                    }

                    Activity activity = getActivity();
                    if (activity != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Detached since the post: the result is dropped here too.
                                if (getActivity() == null) return;
                                if (networkState != 2) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                                } else if (userList == null) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_LONG).show();
                                } else if (userList.size() == 0) {
                                    if (type.equals("followers")) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.no_followers), Toast.LENGTH_SHORT).show();
                                    } else if (type.equals("following")) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.no_followings), Toast.LENGTH_SHORT).show();
                                    }
                                } else if (userList != null) {
                                    // A single row whose user id is "401" is taken as an expired
                                    // session rather than as a user to list.
                                    if (userList.size() == 1 && userList.get(0).getUserid().equals("401")) {
                                        UiHelper.handleSessionExpired(getActivity().getParent());
                                    } else {
                                        // setup list
                                        adapter = new FollowListAdapter(getActivity(), R.layout.followlistitem, userList);
                                        listView.setAdapter(adapter);
                                        // Paging is enabled only after a full first page. With 7
                                        // rows, 7 < 10 keeps loading true, so no further page is
                                        // ever requested.
                                        loading = false;
                                        if (userList.size() < 10)
                                            loading = true;
                                    }
                                }
                                // Hidden on every outcome, including the toast cases.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            };
            t.start();
        }
    }

    // fetch server users for target user
    private Runnable loadTask = new Runnable()
    {
        public void run()
        {
            loading = true;
            Looper.prepare();
            newUsers = null;
            networkState = SocialApi.getNetworkType();
            if (networkState == 2)
            {
                newUsers = new ArrayList<UserItem>();
                // AppState.followAfter is the value passed for pages after the first; nothing in
                // this class sets it.
                newUsers = SocialApi.fetchFollowUsers(newUsers, getActivity(), type, userIdTarget, AppState.followAfter, pageSize);
            }
            if (!destroyed)
                getActivity().runOnUiThread(updateUiTask);
        }
    };

    /**
     * Runs on the UI thread after each loadTask. It appends the new page to userList, the list
     * object handed to the adapter in onResume, refreshes the adapter and decides whether paging
     * continues.
     */
    private Runnable updateUiTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Checked again because the view may be torn down between the post and this run.
            if (destroyed)
                return;
            // warn when there is no network connection
            if (networkState != 2)
                Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();

            if (newUsers != null && newUsers.size() > 0)
            {
                for (UserItem user : newUsers)
                    userList.add(user);
            }

            adapter.notifyDataSetChanged();
            loading = false;
            // Paging stops when the fetch produced null or the list reached followCount. With
            // followCount 25, pages of 10, 10 and 5 give 25 >= 25, so no fourth request is made.
            // An empty, non-null page below the count leaves paging on.
            if (newUsers == null || userList.size() >= followCount)
                loading = true;
        }
    };

    /**
     * Saves nothing; onCreateView rebuilds from the arguments and onResume reloads the list.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {

    }

    @Override
    public void onDestroyView()
    {
        // Set before the list is dropped so that pending tasks stop before reaching the view.
        destroyed = true;
        userList = null;
        super.onDestroyView();
    }
}
