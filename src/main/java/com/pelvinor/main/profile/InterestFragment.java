/*
 * Lets the user pick interest tags from a grid and send the choice to the server as part of a
 * profile update. loadInterests builds one InterestItem per tag in the downloaded reference data,
 * in file order, and checks those whose code is in the saved comma-separated tag string. Clicks
 * then toggle items and edit selectedTags, the one string that the confirm button sends and saves.
 * The confirm handler runs the request on a worker thread and posts the result to the UI thread
 * only when the fragment is not paused. A scroll listener slides the title bar and tab bar out or
 * back in with the scroll direction.
 */
package com.pelvinor.main.profile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.model.InterestItem;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.InterestAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InterestFragment extends Fragment
{
    private GridView interestGrid;
    private InterestAdapter adapter;
    /**
     * Parallel to tagsArray: entry i is built from tag element i, which lets the click handler
     * look up a tag's code by grid position.
     */
    private ArrayList<InterestItem> interests;
    private Button confirmButton;
    private ProgressBar progressBar;
    private JsonObject tagsJson;
    private JsonArray tagsArray;
    /**
     * Comma-separated tag codes currently chosen, e.g. "3,7,12". It is seeded from the profile
     * preference, edited by each click and sent as it stands by the confirm button.
     */
    private String selectedTags;
    private AlertDialog dialog;
    private int networkState;
    private final String tag = "ChangeInterest";
    private String serverResponse = "";
    /**
     * Set in onPause and cleared in onResume and onCreateView. The worker thread reads it to
     * decide whether to post the result to the UI thread.
     */
    private boolean paused = false;
    private RelativeLayout titleLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.change_interest, container, false);

        paused = false;

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_change_interest);

        titleLayout = (RelativeLayout) rootView.findViewById(R.id.title_modify_interest);

        setupViews();

        loadInterests(rootView);
        initConfirmButton(rootView);
        // The host activity's parent must be a Main, or this cast throws. Its tab widget is
        // hidden, and TabBarVisibility is set to hidden, while this screen is shown.
        Main mainTab = (Main) getActivity().getParent();
        mainTab.getTabWidget().setVisibility(View.GONE);
        TabBarVisibility.setTabBarVisible(false);

        return rootView;
    }

    /**
     * Load interests from the reference data and mark the user's saved
     * choice of interests
     */
    private void loadInterests(View rootView)
    {
        interestGrid = (GridView) rootView.findViewById(R.id.list);
        interests = new ArrayList<InterestItem>();

        // Get saved tags
        selectedTags = PreferenceUtils.getProfileInfo("tags");
        // Locale code used as the key into each tag's name object, so each tag needs a name for
        // the current locale or parsing stops at that tag.
        String currLoc = UiHelper.getLocaleCode();

        // Read reference data text file
        String refStr = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "ref_data.txt");
        InterestItem interest;

        try {
            // Expects an object whose "tags" array holds objects with a name, a code and an
            // optional icon. If an entry fails, the items parsed before it stay in the list and
            // the later entries are skipped, leaving interests shorter than tagsArray.
            tagsJson = new JsonParser().parse(refStr).getAsJsonObject();
            tagsArray = tagsJson.get("tags").getAsJsonArray();

            for (JsonElement tagElem : tagsArray) {
                JsonObject tag = tagElem.getAsJsonObject();
                // name is an object keyed by locale code; icon is optional and falls back to an
                // empty string.
                String name = tag.get("name").getAsJsonObject().get(currLoc).getAsString();
                String image = (tag.has("icon") ? tag.get("icon").getAsString() : "");
                String code = tag.get("code").getAsString();
                boolean checked = false;
                // An item starts checked when its code is one of the saved comma-separated codes.
                if (Arrays.asList(selectedTags.split(",")).contains(code)) {
                    checked = true;
                }
                interest = new InterestItem(name, image, checked);
                interests.add(interest);
            }
        } catch (Exception e1) {
            // Malformed reference data is ignored
        }

        // Implement the item click
        interestGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                InterestItem interestItem = interests.get(position);
                // The code is read from tagsArray at the same position, which matches the clicked
                // item only while both lists line up as built above.
                String code = tagsArray.get(position).getAsJsonObject().get("code").getAsString();
                // Toggle clicked checkbox item and arrange tags accordingly
                if (!interestItem.isChecked()) {
                    interestItem.setChecked(true);
                    // Adding a code: with "3,7" selected, clicking code 12 gives "3,7,12"; with
                    // nothing selected it becomes just "12", so no leading comma appears.
                    if (selectedTags.length() > 0) {
                        selectedTags += "," + code;
                    } else {
                        selectedTags = code;
                    }
                } else {
                    interestItem.setChecked(false);
                    // Handling the removing of selected tags accordingly
                    if (selectedTags.contains(",")) {
                        // Only the whole code goes; "1" leaves "12" as it is.
                        List<String> codes = new ArrayList<String>(Arrays.asList(selectedTags.split(",")));
                        // Example: "1,12,3" splits to [1, 12, 3], removing "1" leaves [12, 3], and
                        // joining gives "12,3". List.remove(Object) drops only the first equal
                        // element.
                        codes.remove(code);
                        selectedTags = TextUtils.join(",", codes);
                    }
                    else {
                        // With no comma the string holds a single code, which is the one being
                        // unchecked, so the selection becomes empty.
                        selectedTags = "";
                    }
                }
                // The adapter was given this same interests list, so it redraws from the items'
                // changed checked state.
                adapter.notifyDataSetChanged();
            }
        });

        interestGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Starting boundary before any comparison. A first compared boundary below 90 counts
            // as an upward move, which changes nothing while the bar is shown.
            private int lastBoundary = 90;
            private boolean barHidden = false;
            // The first four onScroll calls only count up; direction tracking starts from the
            // fifth call.
            private int scrollCount = 0;
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount)
            {
                // Index just past the last visible row, used as the scroll position. Example:
                // first visible 10 with 12 visible gives 22; a later 24 counts as down and hides
                // the title and tab bar, and a later 20 counts as up and shows them again.
                int currentBoundary = firstVisibleItem + visibleItemCount;
                if (scrollCount > 3) {
                    if (currentBoundary > lastBoundary) {
                    	// Scrolling down
                        Logger.logError("a", "scrolling down...");
                        // barHidden keeps the slide animation from restarting on every call that
                        // moves in the same direction.
                        if (!barHidden) {
                            titleLayout.startAnimation(UiHelper.slideOutTopAnim);
                            TabBarVisibility.setTabBarVisible(false);
                        }
                        barHidden = true;
                    } else if (currentBoundary < lastBoundary) {
                    	// Scrolling up
                        if (barHidden) {
                            titleLayout.startAnimation(UiHelper.slideInTopAnim);
                            TabBarVisibility.setTabBarVisible(true);
                        }
                        barHidden = false;
                    }
                    lastBoundary = currentBoundary;
                } else {
                    scrollCount++;
                }
            }
        });

        // The adapter is created after interests is filled. The click listener set above only
        // reaches adapter when an item is clicked, by which time it is set.
        adapter = new InterestAdapter(getActivity(), R.layout.interestitem, interests, "setting");
        interestGrid.setAdapter(adapter);
    }

    /**
     * Save the latest correspondent tag(s) to profile preference method
     */
    private void saveTags()
    {
        // Save latest tag(s) to profile
        PreferenceUtils.saveProfileInfo("tags", selectedTags);
    }

    /**
     * Handle the actions taken on clicking the confirm button
     */
    private void initConfirmButton(View rootView)
    {
        confirmButton = (Button) rootView.findViewById(R.id.confirm_modify_interest);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Built on the host's parent activity and reused by every dialog outcome below.
                dialog = new AlertDialog.Builder(getActivity().getParent()).create();
                networkState = SocialApi.getNetworkType();
                // Only network type 2 starts the request; any other value shows the no-network
                // toast.
                if (networkState == 2) {
                    // An empty selection is refused with a dialog, so a request always carries at
                    // least one tag.
                    if (selectedTags.length() > 0) {
                        progressBar.setVisibility(View.VISIBLE);
                        /* Modify profile task */
                        Thread modify = new Thread() {
                            @Override
                            public void run()
                            {
                                //
                                // Social API Call
                                //
                                serverResponse = SocialApi.modifyProfile(
								        PreferenceUtils.getProfileInfo("username"),
								        PreferenceUtils.getProfileInfo("mobileNo"),
								        PreferenceUtils.getProfileInfo("countryCode"),
								        PreferenceUtils.getProfileInfo("organization"),
								        PreferenceUtils.getProfileInfo("title"),
								        PreferenceUtils.getProfileInfo("website"),
								        PreferenceUtils.getProfileInfo("email"), selectedTags);
								// Store selected tags in the profile updates preference
                                PreferenceUtils.setString("interest_tag", selectedTags,
                                        "ProfileUpdatesInfo");
                                // The pause state is read on the worker thread after the call
                                // returns. When paused, nothing is posted, so none of the outcomes
                                // below run for that reply and the progress bar is not reset. The
                                // interest_tag preference above is written either way.
                                if (!paused) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            // If API did not return an error
                                            if (!serverResponse.startsWith("Error:")) {
                                                // If returns valid response
                                                if (serverResponse.length() > 0) {
                                                    // Save modified tags
                                                    saveTags();

                                                    // Split serverResponse by
                                                    // delimiter then handle
                                                    // accordingly
                                                    String[] tmp = serverResponse.split(";");
                                                    // The reply is split on ';' and the first field is
                                                    // the status: "0" means success, "401" means the
                                                    // session expired, and any other status shows the
                                                    // second field as the message. saveTags has already
                                                    // run above for any non-empty reply that does not
                                                    // start with "Error:", whatever the status.
                                                    if (tmp[0].equals("0")) { // Success
                                                        UiHelper.showDialogResThenBack(
                                                                getActivity(), dialog,
                                                                R.string.saved_interest);
                                                    } else if (tmp[0].equals("401")) { // Session Expired
                                                        UiHelper.handleSessionExpired(getActivity()
                                                                .getParent());
                                                    } else { // Other Error
                                                        UiHelper.showDialogWithText(
                                                                getResources(), dialog, tmp[1]);
                                                    }
                                                } else {
                                                    Toast.makeText(getActivity(),
                                                            getResources()
                                                                    .getString(R.string.no_server),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            } else { // Error
                                                UiHelper.showErrorToast(getActivity().getParent(),
                                                        "Modify Profile", serverResponse);
                                            }
                                            // Reached for every outcome that was posted to the UI
                                            // thread.
                                            progressBar.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            }
                        };
                        modify.start();
                    } else {
                        UiHelper.showDialogWithResId(getResources(), dialog, R.string.no_interest);
                    }
                } else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.no_network), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    private void setupViews()
    {
    }

    @Override
    public void onPause()
    {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        paused = false;
        super.onResume();
    }
}
