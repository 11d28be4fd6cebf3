/*
 * Shows a user's friends in a list and opens that friend's profile on tap. onCreateView reads the
 * target user and tab group from the arguments and wires the list. onResume loads the list in one
 * call on a worker thread, from the local cache when the target is the signed-in user and from
 * SocialApi.loadFriendList otherwise, then builds the adapter on the UI thread. Scrolling only
 * slides the nav bar and tab bar out and back in; unlike FollowListFragment, no further pages are
 * fetched.
 */
package com.pelvinor.main.profile;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.model.FriendListItem;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.FriendListAdapter;

import java.util.ArrayList;

public class FriendListFragment extends Fragment
{
    /**
     * Tab group name; passed on to each profile opened from this list so it opens in the same tab
     * group.
     */
    private String group;
    private String userIdTarget;
    private String currentUserId;
    private ListView listView;
    /**
     * Replaced on each onResume load and nulled in onDestroyView. It is written on a worker thread
     * and read on the UI thread.
     */
    private ArrayList<FriendListItem> friends = null;
    private FriendListAdapter adapter;
    private int friendNo;
    /**
     * Last value from SocialApi.getNetworkType; only 2 lets the server fetch run.
     */
    private int networkState;
    private final int pageSize = 10; // number of friends requested per load
    private boolean loading; // indicates if we are currently loading data
    private CacheDbHelper userStore;
    private ProgressBar progressBar;
    private RelativeLayout navBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.friendlist, container, false);

        // set vars
        Bundle args = this.getArguments();
        // Without arguments, the target and group stay null and the count stays 0. A null
        // userIdTarget sends onResume to the server branch.
        if (args != null)
        {
            userIdTarget = args.getString("userIdTarget");
            group = args.getString("group");
            friendNo = args.getInt("friend_no");
        }


        userStore = new CacheDbHelper(getActivity().getApplicationContext());
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_friend);
        navBar = (RelativeLayout) rootView.findViewById(R.id.navbar);

        // Current User
        currentUserId = PreferenceUtils.getUserId();
        loading = true;

        setupViews(rootView);
        return rootView;
    }

    private void setupViews(View rootView)
    {
        listView = (ListView) rootView.findViewById(R.id.list_friendlist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
             @Override
             public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
             {
                 Bundle profileBundle = new Bundle();
                 profileBundle.putString("group", group);
                 // The row is read from the adapter: a reload replaces friends on its worker thread
                 // before the new list is shown.
                 profileBundle.putString("userIdTarget", ((FriendListItem) adapterView.getItemAtPosition(i)).getUserid());
                 ProfileFragment friendFrag = new ProfileFragment();
                 friendFrag.setArguments(profileBundle);
                 UiHelper.notifyFragmentTab(friendFrag, group);
             }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // Same hide-on-scroll logic as in FollowListFragment. The first direction check
            // compares against 90, so a bottom position of 12 then counts as scrolling up.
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
                // Index one past the last visible row: first 2 with 9 visible gives 11.
                int bottomPos = first + vis;
                // The first four callbacks (scrollCount 0 to 3) only count; direction checks start
                // on the fifth.
                if (scrollCount > 3)
                {
                    if (bottomPos > lastScrollPos)
                    {
                        Logger.logError("a", "scrolling down...");
                        // hidden keeps the slide-out animation from replaying while the user keeps
                        // scrolling down.
                        if (!hidden)
                        {
                            navBar.startAnimation(UiHelper.slideOutTopAnim);
                            TabBarVisibility.setTabBarVisible(false);
                        }

                        hidden = true;
                    }
                    else if (bottomPos < lastScrollPos)
                    {
                        // Only the first upward callback after hiding slides the bars back in.
                        if (hidden)
                        {
                            navBar.startAnimation(UiHelper.slideInTopAnim);
                            TabBarVisibility.setTabBarVisible(true);
                        }
                        hidden = false;
                    }
                    // Stored on every counted callback, so each one is compared with the one
                    // before it.
                    lastScrollPos = bottomPos;
                }
                else
                {
                    scrollCount++;
                }
            }
        });

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Null-checked comparison: if either id is missing, the server branch runs instead of the
        // cache.
        if (userIdTarget != null && currentUserId != null && userIdTarget.equals(currentUserId))
        {
            Thread t = new Thread()
            {
                public void run()
                {
                    // The friend table for this user is created before it is read on every resume.
                    userStore.createFriendTable(currentUserId);
                    friends = (ArrayList<FriendListItem>) userStore.getAllFriends(currentUserId);
                    // Nothing is posted if the fragment was detached while the cache was read.
                    if (getActivity() != null) getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Detached since the post: the list is dropped here too.
                            if (getActivity() == null) return;
                            adapter = new FriendListAdapter(getActivity(), R.layout.friendlistitem, friends);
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
                    // A new thread per resume, so prepare runs once on it as Looper requires.
                    Looper.prepare();
                    networkState = SocialApi.getNetworkType();
                    // With any value other than 2, nothing is fetched and the UI thread shows the
                    // no-network toast.
                    if (networkState == 2)
                    {
                        friends = new ArrayList<FriendListItem>();
                        // A null result leads to the no_server toast; an empty list leads to the
                        // no_fd toast.
                        friends = SocialApi.loadFriendList(getActivity(), friends, userIdTarget);
                    }

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Detached since the post: the result is dropped here too.
                                if (getActivity() == null) return;
                                if (networkState != 2) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                                } else if (friends == null) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_LONG).show();
                                } else if (friends.size() == 0) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.no_fd), Toast.LENGTH_SHORT).show();
                                } else if (friends != null) {
                                    // A single row whose user id is "401" is treated as an expired
                                    // session instead of being listed.
                                    if (friends.size() == 1 && friends.get(0).getUserid().equals("401")) {
                                        UiHelper.handleSessionExpired(getActivity().getParent());
                                    } else {
                                        adapter = new FriendListAdapter(getActivity(), R.layout.friendlistitem, friends);
                                        listView.setAdapter(adapter);
                                        loading = false;
                                        if (friends.size() < 10)
                                            loading = true;
                                    }
                                }
                                // Hidden on every outcome, including each toast case.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Saves nothing; the list is reloaded from the cache or server in onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {

    }

    @Override
    public void onDestroyView()
    {
        // Drops the list; a worker thread finishing later checks getActivity before it posts or
        // touches views.
        friends = null;
        super.onDestroyView();
    }
}
