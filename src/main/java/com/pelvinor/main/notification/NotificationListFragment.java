/*
 * Lists the current user's notifications inside a NotificationTabsFragment parent, whose edit,
 * confirm and back buttons and top bar this fragment drives directly. Items come from a background
 * load through the parent's getNotifications(0) or from setNotifications, and each time the list
 * is rebound a SenderInfoLoadTask fills in missing sender names and avatars and writes them back
 * to the per-user store. A left swipe menu deletes one row at a time. In edit mode, taps toggle
 * check marks and the parent's confirm button deletes all checked rows. Scrolling hides or
 * restores the top bar and the tab bar.
 */
package com.pelvinor.main.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.model.UserItem;
import com.pelvinor.utility.NotificationDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.NotificationAdapter2;

import java.util.ArrayList;

/**
 * list view of notifications
 */

public class NotificationListFragment extends Fragment {
    private SwipeMenuListView swipeListView;

    private NotificationAdapter2 adapter;

    private ProgressBar progressBar;

    /**
     * The list bound to the adapter; it is null until a load finishes and again after the view is
     * destroyed, and onResume uses that to decide whether to load.
     */
    private ArrayList<NotificationItem> notificationItems;

    /**
     * Per-user notification store; every call passes currentUserId, whose table is created in
     * initViews before any other use.
     */
    private NotificationDbHelper dataStore;

    /**
     * The host activity's parent, cast to Main; used as the dialog context and for the tab widget.
     */
    private Main mainActivity;

    private String currentUserId = "";

    /**
     * Read by NotificationFA's back key handling, which calls setEditMode(false) when it is set.
     */
    protected boolean		editMode	= false;

    private RelativeLayout deleteBackground;

    /**
     * Number of rows checked in edit mode; a change from 0 to 1 shows the parent's confirm button
     * and a return to 0 hides it.
     */
    private int checkedCount = 0;

    /**
     * last scroll position seen, used to detect the scroll direction
     */
    private int scrollThreshold = 90;

    /**
     * True once a forward scroll has hidden the bars; onResume uses it to bring them back.
     */
    private boolean bottomBarHidden = false;

    /**
     * Counts skipped scroll callbacks: the first four only increment it, so direction checks begin
     * with the fifth.
     */
    private int scrollEventCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification, container, false);
        mainActivity = (Main) getActivity().getParent();
        // The tab widget is made visible each time the view is created.
        mainActivity.getTabWidget().setVisibility(View.VISIBLE);

        initViews(view);

        return view;
    }

    /**
     * Converts density-independent pixels with the display density and truncates the result; at
     * density 2.0, 90 dp gives 180 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private void initViews(View view) {

        dataStore = new NotificationDbHelper(getActivity().getApplicationContext());
        currentUserId = PreferenceUtils.getUserId();
        // Creates this user's table so the reads and writes below have a place to go.
        dataStore.createTable(currentUserId);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        swipeListView = (SwipeMenuListView) view.findViewById(R.id.list);

        // Each row's menu gets exactly one item, so the index passed to the click listener is 0
        // for delete.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity()
                        .getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(253, 59, 47)));
                deleteItem.setWidth(dpToPx(90));
                deleteItem.setIcon((Drawable) null);
                deleteItem.setTitle("Delete");
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitleSize(18);
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        swipeListView.setMenuCreator(creator);

        // set SwipeListener
        swipeListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final int i, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        final AlertDialog alertDialog = new AlertDialog.Builder(
                                mainActivity).create();
                        // The count in the message is fixed at 1 because a swipe acts on a single
                        // row.
                        alertDialog.setMessage(getResources().getString(R.string.del_multi_confirm)
                                + "1" +
                                getResources()
                                        .getString(R.string.del_multi_confirm2));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                                .getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        NotificationItem item = (NotificationItem) adapter.getItem(i);
                                        // Rows of type "2" are removed for every notification from
                                        // that sender, any other type by its own id; the item is
                                        // also removed from the in-memory list so the rows match
                                        // the store after the refresh.
                                        if (item.getType().equals("2")) {
                                            dataStore.deleteBySender(item.getSenderId(),
                                                    currentUserId);
                                        } else {
                                            dataStore.deleteById(item.getId(), currentUserId);
                                        }
                                        notificationItems.remove(item);

                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity()
                                .getResources()
                                .getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

        // set swipe direction
        swipeListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        // swipe
        swipeListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });

        // click to open or close menu
        swipeListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {

            @Override
            public void onMenuOpen(int position) {
            }

            @Override
            public void onMenuClose(int position) {
            }
        });

        // Starts with an empty list so the view has an adapter before any load; loadNotifications
        // and setNotifications later replace it with one bound to notificationItems.
        adapter = new NotificationAdapter2(getActivity(),
                R.layout.notification_item,
                new ArrayList<NotificationItem>());
        swipeListView.setAdapter(adapter);

        deleteBackground = (RelativeLayout) view.findViewById(R.id.del_bg);

        swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editMode) {
                    // Rows before friendCount cannot be checked; with friendCount 2, taps on
                    // positions 0 and 1 do nothing in edit mode.
                    if (position >= NotificationTabsFragment.friendCount) {
                        NotificationItem item = notificationItems.get(position);
                        item.setChecked(!item.isChecked());
                        adapter.notifyDataSetChanged();

                        // The count follows the new checked state; e.g. checking two rows and then
                        // unchecking one leaves 1, and the confirm button, shown when the first
                        // was checked, stays visible.
                        if (item.isChecked()) {
                            checkedCount++;
                        } else {
                            checkedCount--;
                        }
                        if (checkedCount == 0) {
                            ((NotificationTabsFragment) getParentFragment()).confirmButton
                                    .setVisibility(View.GONE);
                        } else if (checkedCount == 1) {
                            ((NotificationTabsFragment) getParentFragment()).confirmButton
                                    .setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    NotificationItem item = (NotificationItem) notificationItems.get(position);
                    // Types "1" and "2" mark the sender's rows read and open a
                    // NotificationFragment for that sender in tab "B"; any other type is handed to
                    // UiHelper, and the item is then saved back to the store.
                    if (item.getType().equals("1") || item.getType().equals("2")) {
                        dataStore.markRead(currentUserId, item.getSenderId());
                        Bundle bundle = new Bundle();
                        bundle.putString("senderId", item.getSenderId());
                        NotificationFragment notificationFragment = new NotificationFragment();
                        notificationFragment.setArguments(bundle);
                        UiHelper.notifyFragmentTab(notificationFragment, "B");
                    } else {
                        UiHelper.handleNotification(NotificationListFragment.this, item);
                        dataStore.updateNotification(item, currentUserId);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        swipeListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // The index just past the last visible row, e.g. 18 when row 10 is first and 8
                // rows are visible; it is compared with the value stored by the previous callback.
                int scrollPos = firstVisibleItem + visibleItemCount;

                if (scrollEventCount > 3) {
                    // A larger value than last time slides the top bar out and hides the tab bar;
                    // bottomBarHidden is still false when passed, so setTabBarVisible receives
                    // false, and only the first move in a direction animates.
                    if (scrollPos > scrollThreshold) {// up
                        if (!bottomBarHidden) {
                            ((NotificationTabsFragment) getParentFragment()).getTopBar().startAnimation(
                                    UiHelper.slideOutTopAnim);
                            TabBarVisibility.setTabBarVisible(bottomBarHidden);
                        }
                        bottomBarHidden = true;
                    } else if (scrollPos < scrollThreshold) {// down
                        // A smaller value brings both back; bottomBarHidden is still true here, so
                        // the tab bar is shown, and equal values change nothing. On the first
                        // counted callback the comparison is against the starting 90, so e.g. 18
                        // takes this branch without animating because nothing is hidden yet.
                        if (bottomBarHidden) {
                            ((NotificationTabsFragment) getParentFragment()).getTopBar().startAnimation(
                                    UiHelper.slideInTopAnim);
                            TabBarVisibility.setTabBarVisible(bottomBarHidden);
                        }
                        bottomBarHidden = false;
                    }
                    // Stored for the next callback whichever branch ran.
                    scrollThreshold = scrollPos;
                } else {
                    scrollEventCount++;
                }
            }
        });

        // the edit button of the parent toggles the edit mode
        ((NotificationTabsFragment) getParentFragment()).deleteButton.setVisibility(View.GONE);
        ((NotificationTabsFragment) getParentFragment()).deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is flipped first and then passed in, and setEditMode stores the same
                // value again.
                editMode = !editMode;
                setEditMode(editMode);
            }
        });
        // confirmButton button in notification tabsfragment is the button to confirm deletion
        ((NotificationTabsFragment) getParentFragment()).confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens while no row is checked.
                if (checkedCount > 0) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).create();
                    alertDialog.setMessage(getResources().getString(R.string.del_multi_confirm) +
                            checkedCount +
                            getResources().getString(R.string.del_multi_confirm2));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                            .getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    NotificationItem item;
                                    // After a removal i steps back so the row that shifted into
                                    // slot i is checked too; with [a checked, b checked, c],
                                    // removing a at 0 moves b to 0, and i returns to 0 to reach
                                    // it.
                                    for (int i = 0; i < notificationItems.size(); i++) {
                                        item = notificationItems.get(i);
                                        if (item.isChecked()) {
                                            if (item.getType().equals("2")) {
                                                dataStore.deleteBySender(item.getSenderId(),
                                                        currentUserId);
                                            } else {
                                                dataStore.deleteById(item.getId(), currentUserId);
                                            }
                                            notificationItems.remove(item);
                                            i--;
                                        }
                                    }
                                    // Leaving edit mode resets the count, hides the confirm button
                                    // and refreshes the adapter, which shows the removals.
                                    setEditMode(false);
                                }
                            });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity()
                            .getResources()
                            .getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        });
    }

    protected void setEditMode(boolean editMode) {
        // Entering resets the count to 0 because nothing is checked yet and shows the delete
        // background; the parent's buttons change only when a parent is attached.
        if (editMode) {
            if (getParentFragment() != null) {
                ((NotificationTabsFragment) getParentFragment()).deleteButton
                        .setText(R.string.cancel);
                ((NotificationTabsFragment) getParentFragment()).backButton
                        .setVisibility(View.GONE);
            }
            deleteBackground.setVisibility(View.VISIBLE);
            checkedCount = 0;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // Leaving clears every check mark, so the next edit session starts with nothing
            // selected, and restores the edit label and the back button.
            if (getParentFragment() != null) {
                ((NotificationTabsFragment) getParentFragment()).confirmButton
                        .setVisibility(View.GONE);
                ((NotificationTabsFragment) getParentFragment()).deleteButton
                        .setText(R.string.edit);
                ((NotificationTabsFragment) getParentFragment()).backButton
                        .setVisibility(View.VISIBLE);
            }
            deleteBackground.setVisibility(View.GONE);

            if (notificationItems != null) {
                for (NotificationItem item : notificationItems) {
                    if (item.isChecked()) {
                        item.setChecked(false);
                    }
                }
            }

            checkedCount = 0;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // Stored after the views are updated, whichever mode was requested; the parent's delete
        // button ends up hidden in both modes.
        this.editMode = editMode;
        ((NotificationTabsFragment) getParentFragment()).deleteButton.setVisibility(View.GONE);
    }

    public void loadNotifications() {
        // getNotifications runs on a new thread so the main thread is not blocked; the adapter and
        // views are touched only inside runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                notificationItems = ((NotificationTabsFragment) getParentFragment()).getNotifications(0);
                // The sender lookup starts as soon as the list is set, before it is bound to the
                // adapter; its own refresh runs when it finishes.
                new SenderInfoLoadTask().execute();

                // If the fragment has been detached meanwhile, the list is kept but nothing is
                // shown.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null result leaves the empty starting adapter in place; the
                            // progress bar is hidden either way.
                            if (notificationItems != null) {
                                adapter = new NotificationAdapter2(getActivity(),
                                        R.layout.notification_item,
                                        notificationItems);
                                swipeListView.setAdapter(adapter);

                                if (notificationItems != null
                                    && notificationItems.size() <=
                                    NotificationTabsFragment.friendCount) {
                                    // no notification
                                    ((NotificationTabsFragment) getParentFragment()).deleteButton
                                            .setVisibility(View.GONE);
                                } else {
                                    // has notifications
                                    ((NotificationTabsFragment) getParentFragment()).deleteButton
                                            .setVisibility(View.GONE);
                                }
                            }
                            progressBar.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onResume() {
        // A load starts only when no list exists and the parent is not already loading; otherwise
        // the current list is kept.
        if (notificationItems == null && ! ((NotificationTabsFragment) getParentFragment()).loading) {
            loadNotifications();
        }

        // Bars hidden by scrolling before leaving are brought back, and the scroll state is reset
        // so detection again waits four callbacks and compares with 90.
        if (bottomBarHidden) {
            ((NotificationTabsFragment) getParentFragment()).getTopBar().startAnimation(UiHelper.slideInTopAnim);
            mainActivity.getTabWidget().setVisibility(View.VISIBLE);
            TabBarVisibility.setTabBarVisible(true);
        }

        resetScrollState();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Edit mode is left on every pause, so coming back shows the normal list with no rows
        // checked.
        setEditMode(false);
    }

    @Override
    public void onDestroyView() {
        // Dropping the list makes the next onResume with a new view load again.
        notificationItems = null;
        super.onDestroyView();
    }

    private void resetScrollState() {
        scrollThreshold = 90;
        bottomBarHidden = false;
        scrollEventCount = 0;
    }

    protected void setNotifications(ArrayList<NotificationItem> notifications) {
        // Assigned on the calling thread; the sender lookup and the rebinding run on the main
        // thread.
        notificationItems = notifications;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new SenderInfoLoadTask().execute();

                    // Checked again because the activity may be gone by the time the posted
                    // runnable runs.
                    if (notificationItems != null && getActivity() != null) {
                        adapter = new NotificationAdapter2(getActivity(),
                                R.layout.notification_item,
                                notificationItems);
                        swipeListView.setAdapter(adapter);

                        if (notificationItems != null
                            && notificationItems.size() <= NotificationTabsFragment.friendCount) {
                            // no notification
                            ((NotificationTabsFragment) getParentFragment()).deleteButton
                                    .setVisibility(View.GONE);
                        } else {
                            // has
                            ((NotificationTabsFragment) getParentFragment()).deleteButton
                                    .setVisibility(View.GONE);
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    public void refreshList() {
        // Relies on initViews having set the adapter.
        adapter.notifyDataSetChanged();
    }

    /**
     * Async task to load sender's avatar and name if not provided
     */
    private class SenderInfoLoadTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            return fetchSenderInfo(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyResult(result);
        }

        /**
         * Gathers rows of type "2" that lack an avatar URL or a sender name, then fetches those
         * senders in one call. The sender ids go into userIds and the rows' list positions into
         * itemIds, comma-separated and in the same order; e.g. rows 1 and 4 from senders s1 and s4
         * give "s1,s4" and "1,4".
         */
        protected Boolean fetchSenderInfo(Integer[] params) {
            if (notificationItems != null) {
                int length = notificationItems.size();
                NotificationItem notificationItem;
                String userIds = "";
                String itemIds = "";
                ArrayList<NotificationItem> pendingItems = new ArrayList<NotificationItem>();
                for (int i = 0; i < length; i++) {
                    notificationItem = notificationItems.get(i);
                    if (notificationItem.getType().equals("2")
                        && (notificationItem.getProfileImgURL() == null
                        || notificationItem.getProfileImgURL().isEmpty()
                        || notificationItem.getSenderName() == null || notificationItem.getSenderName()
                            .isEmpty())) {
                        if (userIds.isEmpty()) {
                            userIds = notificationItem.getSenderId();
                            itemIds = i + "";
                        } else {
                            userIds += "," + notificationItem.getSenderId();
                            itemIds += "," + i;
                        }
                        pendingItems.add(notificationItem);
                    }
                }
                if (!userIds.isEmpty()) {
                    // The returned array is keyed by list position, matching the itemIds sent.
                    SparseArray<UserItem> userInfos = SocialApi.loadUsersInfo(userIds, itemIds);
                    if (userInfos.size() > 0) {
                        String[] itemIdArray = itemIds.split(",");
                        for (int i = 0; i < itemIdArray.length; i++) {
                            // The i-th position pairs with the i-th pending item because both were
                            // collected in the same loop; name and avatar are copied only when the
                            // returned user id matches the sender.
                            int notificationIndex = Integer.parseInt(itemIdArray[i]);
                            UserItem userInfo = userInfos.get(notificationIndex);

                            notificationItem = pendingItems.get(i);
                            if (userInfo.getUserid().equals(notificationItem.getSenderId())) {
                                notificationItem.setSenderName(userInfo.getUsername());
                                notificationItem.setProfileImgURL(userInfo.getUrl());
                            }

                            // Each pending item is written back whether or not it was updated.
                            dataStore.updateNotification(
                                    notificationItem, currentUserId);
                        }
                        // True means at least one user came back; an empty result or no pending
                        // rows returns false and skips the refresh.
                        return true;
                    }
                }
            }
            return false;
        }

        protected void applyResult(Boolean result) {
            // Runs on the main thread after the background pass and refreshes the rows only when
            // something was fetched.
            if (adapter != null && result) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
