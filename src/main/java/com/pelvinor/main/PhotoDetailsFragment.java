/*
 * Shows a swipeable gallery of large images and, for the image at the current position, its
 * description, comment and like counts, event link, sharing users and contact links, all fetched
 * through SocialApi. Selecting a gallery item stores the new position and starts a DetailsLoader,
 * which fetches the shared details map in the background, parses it into the string fields and
 * then fills the views on the UI thread. A result is discarded if the selection has moved on in
 * the meantime. Four parallel arrays (share ids, image ids, event ids, big URLs) are indexed by
 * that position, and ShareListLoader can append to all of them when an event list nears its end.
 * The isPaused and reloadOnResume flags let background work skip the UI while the fragment is
 * paused, and the load is run again on resume.
 */
package com.pelvinor.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.main.profile.ProfileFragment;
import com.pelvinor.model.Item;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.DragBar;
import com.pelvinor.view.RoundedAvatar;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.ZoomingGallery;
import com.pelvinor.view.adapter.ZoomingGalleryAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment's activity must be a child of a Main activity, because getActivity().getParent() is
 * cast to Main and used to hide and show its tab widget.
 */
public class PhotoDetailsFragment extends Fragment {
    private static String TAG = "PhotoDetails";

    /**
     * Holds the most recent details task; each new selection or resume replaces it and cancels the
     * previous one.
     */
    private DetailsLoader detailsLoader;
    private ShareListLoader shareListLoader;
    /**
     * Raw key/value map returned by SocialApi.fetchImageDetail; most string values still carry
     * surrounding double quotes, which parseDetails strips with replace.
     */
    private HashMap<String, String> details;

    private String desc = "";
    /**
     * Index into shareIds, imageIds, eventIds and bigUrls for the image now shown; it is -1 when
     * the "position" argument is absent.
     */
    private int position;
    private String event = "", eventId = "";
    private String users = "";
    private String info = "", gpsLat = "", gpsLong = "";
    private String url = "", bigUrl = "";
    /**
     * Parallel arrays: one index refers to the same image in each of them, so ShareListLoader
     * extends all four together through concatArrays.
     */
    private String[] shareIds, bigUrls, imageIds, eventIds;
    private String likeResult;
    private String commentNum = "";
    private String collectCount = "";
    /**
     * shareMode "02" makes the share button show a message instead of opening the Share screen.
     */
    private String type, group, shareId, shareMode = "";
    private String tel = "", sms = "", location = "", relLink = "";
    /**
     * isPaused is set by onPause, onDestroy and onDestroyView and cleared by onCreateView and
     * onResume; background work checks it before touching views. reloadOnResume marks a fetch that
     * finished while paused.
     */
    private boolean liked, fromEvent, isPaused, reloadOnResume;

    private LinearLayout commentLayout, collectLayout, topBar, infoBar;
    private ZoomingGallery galleryView;
    private ZoomingGalleryAdapter galleryAdapter;
    private TextView eventView, descView, commentCountView, collectCountView, usernameView;
    private RoundedAvatar avatarView;
    private ImageView shareButton, plusIcon;
    private Button likeButton;
    private AlertDialog dialog;
    private Main mainActivity;
    private DragBar dragBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.details, container, false);
        isPaused = false;
        // Hides the host's tab bar for as long as the details screen is shown; onResume hides it
        // again.
        mainActivity = (Main) getActivity().getParent();
        mainActivity.getTabWidget().setVisibility(View.GONE);
        mainActivity.getTabWidget().clearAnimation();
        TabBarVisibility.setTabBarVisible(false);

        // Arguments are required: getArguments() must not be null, and the four arrays should have
        // equal length with position inside them.
        Bundle bundle = getArguments();
        group = bundle.getString("group");
        type = bundle.getString("type");
        position = bundle.getInt("position", -1);
        shareIds = bundle.getStringArray("shareid");
        imageIds = bundle.getStringArray("imageid");
        eventIds = bundle.getStringArray("eventId");
        bigUrls = bundle.getStringArray("bigurl");
        fromEvent = bundle.getBoolean("isFrmEvent");

        // DetailsLoader, which the gallery's selection callback starts, uses shareButton,
        // commentLayout, collectLayout and the text views. The binding calls below must therefore
        // finish before the gallery delivers its first selection.
        setupGallery(v);
        initDialog();
        bindViews(v);
        bindShareButton(v);
        bindActions(v);
        return v;
    }

    private void initDialog() {
        // Default dialog for load errors, built on the fragment's own activity; the click handlers
        // replace it with dialogs built on the parent activity.
        dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(getResources().getString(R.string.photo_details));
    }

    private void bindViews (View v) {
        likeButton = (Button) v.findViewById(R.id.like_details);
        descView = (TextView) v.findViewById(R.id.desc_details);
        commentCountView = (TextView) v.findViewById(R.id.cmtcount_details);
        collectCountView = (TextView) v.findViewById(R.id.collectcount_details);
        eventView = (TextView) v.findViewById(R.id.event);
        infoBar = (LinearLayout) v.findViewById(R.id.info_bar);
        topBar = (LinearLayout) v.findViewById(R.id.top);
        dragBar = (DragBar) v.findViewById(R.id.drag_bar);
        usernameView = (TextView) v.findViewById(R.id.username);
        avatarView = (RoundedAvatar) v.findViewById(R.id.profile);
        plusIcon = (ImageView) v.findViewById(R.id.plus);
    }

    /**
     * Opens the comment screen for the image at the current position, passing its ids and the
     * comment count last parsed. Without a user session it only shows the no-server toast. Quotes
     * are stripped from the event id just as they are in fetchDetails.
     */
    private void openComments(boolean softInput) {
        boolean isActiveUser = Main.hasUserSession();
        if (isActiveUser) {
            Bundle bundle = new Bundle();
            bundle.putString("group", group);
            bundle.putString("type", type);
            bundle.putString("shareid", shareIds[position]);
            bundle.putString("eventId", eventIds[position].replace("\"", ""));
            bundle.putString("imageid", imageIds[position]);
            bundle.putString("commentnum", commentNum);
            bundle.putInt("position", position);
            bundle.putBoolean("softInput", softInput);

            CommentFragment newFragment = new CommentFragment();
            newFragment.setArguments(bundle);
            UiHelper.notifyFragmentTab(newFragment, group);
        } else {
            UiHelper.showNoServerToast(getActivity());
        }
    }

    private void bindActions(View v) {
        commentLayout = (LinearLayout) v.findViewById(R.id.comment_details);
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openComments(true);
            }
        });
        ((TextView) v.findViewById(R.id.cmtcount_details)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openComments(true);
            }
        });

        // Sets the initial heart from whatever liked holds now; showDetails and the like handler
        // set it again once real data arrives.
        if (liked) {
            likeButton.setBackgroundResource(R.drawable.heart_down);
        } else {
            likeButton.setBackgroundResource(R.drawable.heart);
        }

        collectLayout = (LinearLayout) v.findViewById(R.id.collect_details);
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                boolean isActiveUser = Main.hasUserSession();
                if (isActiveUser) {
                    // The like request is sent only when getNetworkType returns 2; for any other
                    // value the no-network message is shown instead.
                    int state = SocialApi.getNetworkType();
                    dialog = new AlertDialog.Builder(getActivity().getParent()).create();
                    if (state == 2) {
                        // The button stays disabled until the UI runnable handles the response, so
                        // a second tap cannot send an overlapping like request.
                        v.setEnabled(false);
                        // The liked toast is shown at once, before the server answers, and only
                        // when moving from not-liked.
                        if (!liked) {
                            UiHelper.showLikedToast(getActivity().getParent());
                        }
                        new Thread () {
                            @Override
                            public void run() {
                                // Uses shareId and eventId parsed from the details, not the array
                                // entries; it runs off the UI thread and stores the raw reply in
                                // likeResult.
                                likeResult = SocialApi.likeImage(shareId, imageIds[position], eventId);
                                // While paused, the reply is dropped and no view is touched.
                                if (!isPaused) {
                                    getActivity().runOnUiThread(new Runnable () {
                                        @Override
                                        public void run() {
                                            // A reply starting with "Error:" shows an error toast,
                                            // and an empty reply shows no_server. Otherwise the
                                            // reply is split on ";" into code;count;message. For
                                            // example, "0;12" sets liked with count 12, "101;11"
                                            // clears liked with count 11, and "401" triggers
                                            // session handling. Any other code shows the third
                                            // part as a dialog message.
                                            if (!likeResult.startsWith("Error:")) {
                                                if (likeResult.length() > 0) {
                                                    String[] results = likeResult.split(";");
                                                    if (results[0].equals("0")) {
                                                        liked = true;
                                                        likeButton.setBackgroundResource(R.drawable.heart_down);
                                                        collectCount = results[1];
                                                        collectCountView.setText(collectCount);
                                                    } else if (results[0].equals("101")) {
                                                        liked = false;
                                                        likeButton.setBackgroundResource(R.drawable.heart);
                                                        collectCount = results[1];
                                                        collectCountView.setText(collectCount);
                                                    } else if (results[0].equals("401")) {
                                                        UiHelper.handleSessionExpired(getActivity().getParent());
                                                    } else {
                                                        dialog.setMessage(results[2]);
                                                        dialog.show();
                                                    }
                                                } else {
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                UiHelper.showErrorToast(getActivity(), TAG + " like", likeResult);
                                            }
                                            v.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        }.start();
                    } else {
                        dialog.setMessage(getResources().getString(R.string.no_network));
                        dialog.show();
                    }
                } else {
                    UiHelper.showNoServerToast(getActivity());
                }
            }
        });
    }

    @Override
    public void onResume() {
        // The tab widget may have been shown again while another screen was in front, so it is
        // hidden again here.
        super.onResume();
        mainActivity.getTabWidget().setVisibility(View.GONE);
        isPaused = false;
        // A load that finished while paused was not parsed, so it is run again now.
        if (reloadOnResume) {
            reloadOnResume = false;
            // Any earlier task is cancelled so that only the fresh load can update the views.
            if (detailsLoader != null) {
                detailsLoader.cancel(true);
            }
            detailsLoader = new DetailsLoader();
            detailsLoader.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the fragment as paused so that late background replies leave the views alone.
        isPaused = true;
    }

    private void bindShareButton(View v) {
        shareButton = (ImageView) v.findViewById(R.id.share_btn_details);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isActiveUser = Main.hasUserSession();
                if (isActiveUser) {
                  // A share mode of "02" shows the drag_private message; any other mode opens the
                  // Share activity with the current details.
                  if (shareMode.equals("02")) {
                      dialog = new AlertDialog.Builder(getActivity().getParent()).create();
                      UiHelper.showDialogWithResId(getActivity().getResources(), dialog, R.string.drag_private);
                  } else {
                      Intent i = new Intent(mainActivity, Share.class);
                      Bundle bundle = new Bundle();
                      bundle.putString("event", event);
                      bundle.putString("desc", desc);
                      bundle.putString("bigurl", bigUrl);
                      // The image id comes from the array at the current position, while the other
                      // extras come from the last parsed details.
                      bundle.putString("imageid", imageIds[position]);
                      bundle.putString("shareid", shareId);
                      i.putExtras(bundle);
                      startActivity(i);
                  }
                } else {
                    UiHelper.showNoServerToast(getActivity());
                }
            }
        });
    }

    /**
     * Clears every parsed field before a new load so that values from the previous image never mix
     * with the next one. The counts reset to "0" rather than "", so showDetails finds length > 0
     * and parseInt gives 0, which removes the like-list listener.
     */
    private void resetDetails() {
        desc = "";
        commentNum = "0";
        collectCount = "0";
        event = "";
        eventId = "";
        url = "";
        bigUrl = "";
        users = "";
        shareId = "";
        liked = false;
        tel = "";
        sms = "";
        info = "";
        location = "";
        gpsLat = "";
        gpsLong = "";
        relLink = "";
        shareMode = "";
        // Empties the shared map in place; fetchDetails later assigns a new map to the field.
        if (details != null) {
          details.clear();
        }
    }

    /**
     * Copies values from the details map into the fields, stripping double quotes; for example
     * "\"Sunset\"" becomes Sunset. The keys desc, commentNum, collectCount, event, eventId, url,
     * bigurl, users, shareid, tel and relLink must be present, or get returns null and the call
     * throws; fetchDetails catches that and sets loadFailed.
     */
    private void parseDetails() {
        if (!details.isEmpty()) {
            desc = details.get("desc").replace("\"", "");
            commentNum = details.get("commentNum").replace("\"", "");
            collectCount = details.get("collectCount").replace("\"", "");
            event = details.get("event").replace("\"", "");
            eventId = details.get("eventId").replace("\"", "");
            url = details.get("url").replace("\"", "");
            bigUrl = details.get("bigurl").replace("\"", "");
            // users is kept unchanged because showDetails parses it as a JSON array.
            users = details.get("users");
            shareId = details.get("shareid").replace("\"", "");
            if (details.containsKey("isLike")) {
                // The value is compared with true without stripping quotes, so only an unquoted
                // true sets liked.
                liked = details.get("isLike").equals("true");
            }
            tel = details.get("tel").replace("\"", "");
            if (details.containsKey("sms")) {
                sms = details.get("sms").replace("\"", "");
            }
            if (details.containsKey("info")) {
            	info = details.get("info").replace("\"", "");
            }
            // A "loc" value takes precedence; the GPS pair is used only when loc is missing and
            // both coordinates are present.
            if (details.containsKey("loc")) {
                location = details.get("loc").replace("\"", "");
            } else if (details.containsKey("gpsLat") && details.containsKey("gpsLong")) {
                gpsLat = details.get("gpsLat").replace("\"", "");
                gpsLong = details.get("gpsLong").replace("\"", "");
            }
            relLink = details.get("relLink").replace("\"", "");
            if (details.containsKey("shMode")) {
                shareMode = details.get("shMode").replace("\"", "");
            }
        }
    }

    /**
     * Fills the views from the parsed fields on the UI thread; it does nothing when details is
     * null or empty.
     */
    private void showDetails() {
        if (details != null && !details.isEmpty()) {
            // Html.fromHtml followed by toString drops markup and keeps only the plain text.
            descView.setText(Html.fromHtml(desc).toString());
            commentCountView.setText(commentNum);
            collectCountView.setText(collectCount);

            // The like count opens the like list only when it is a positive number; with "0" the
            // listener is removed. Integer.parseInt throws on non-numeric text.
            if (collectCount.length() > 0 && Integer.parseInt(collectCount) > 0) {
                collectCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isActiveUser = Main.hasUserSession();
                        if (isActiveUser) {
                            Bundle bundle = new Bundle();
                            bundle.putString("imageId", imageIds[position]);
                            bundle.putString("eventId", eventIds[position].replace("\"", ""));
                            bundle.putString("shareId", shareIds[position]);
                            bundle.putString("type", "photoLikeList");
                            bundle.putString("group", group);

                            FollowListFragment newFragment = new FollowListFragment();
                            newFragment.setArguments(bundle);
                            UiHelper.notifyFragmentTab(newFragment, group);
                        } else {
                            UiHelper.showNoServerToast(getActivity());
                        }
                    }
                });

            } else {
                collectCountView.setOnClickListener(null);
            }

            // The event name links to the event's collection, and the event view is hidden when
            // there is no event.
            if (event != null && event.length() > 0) {
                String eventFormatted = event;
                eventView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("eventId",eventId);
                        bundle.putString("event",event);
                        bundle.putString("group", group);

                        EventCollectionFragment newFragment = new EventCollectionFragment();
                        newFragment.setArguments(bundle);
                        UiHelper.notifyFragmentTab(newFragment, group);
                    }
                });
                eventView.setVisibility(View.VISIBLE);
                eventView.setText(Html.fromHtml(eventFormatted).toString());
            } else {
                eventView.setVisibility(View.GONE);
            }

            if (liked) {
                likeButton.setBackgroundResource(R.drawable.heart_down);
            } else {
                likeButton.setBackgroundResource(R.drawable.heart);
            }

            // The sharer strip is disabled by default and enabled below only when there are more
            // than three users.
            topBar.setEnabled(false);
            try {
                // The first user in the array fills the main avatar. Users 1 onward fill the
                // topBar children at the same index, from child 1 up to childCount - 2. For
                // example, with 5 children and 2 users, child 1 shows user 1 and children 2 and 3
                // become invisible.
                final JsonArray jsonArray = new JsonParser().parse(users).getAsJsonArray();
                if (jsonArray.size() > 0) {
                  final JsonObject obj = jsonArray.get(0).getAsJsonObject();
                  if (obj.has("profileImgURL") && obj.has("userid")) {
                    UiHelper.loadImage(true, obj.get("profileImgURL").getAsString(), avatarView, obj.get("userid").getAsString());
                    avatarView.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        boolean isActiveUser = Main.hasUserSession();
                          if (isActiveUser) {
                              Bundle bundle = new Bundle();
                              bundle.putString("group", group);
                              bundle.putString("userIdTarget", obj.get("userid").getAsString());

                              ProfileFragment newFragment = new ProfileFragment();
                              newFragment.setArguments(bundle);
                              UiHelper.notifyFragmentTab(newFragment, group);
                          } else {
                              UiHelper.showNoServerToast(getActivity());
                          }
                      }
                    });
                  }
                }

                for (int i = 1; i < topBar.getChildCount() - 1; i++) {
                    if (i < jsonArray.size()) {
                        RoundedAvatar mavatar = (RoundedAvatar) topBar.getChildAt(i);
                        mavatar.setVisibility(View.VISIBLE);
                        JsonObject objtmp = jsonArray.get(i).getAsJsonObject();
                        // getAsString on "userid" throws if the key is absent, which ends the
                        // avatar setup through the catch below.
                        final String userid = objtmp.get("userid").getAsString();

                        if (objtmp.has("profileImgURL")) {
                            UiHelper.loadImage(true, objtmp.get("profileImgURL").getAsString(), mavatar, userid);
                        }

                        mavatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isActiveUser = Main.hasUserSession();
                                if (isActiveUser) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("group", group);
                                    bundle.putString("userIdTarget", userid);

                                    ProfileFragment newFragment = new ProfileFragment();
                                    newFragment.setArguments(bundle);
                                    UiHelper.notifyFragmentTab(newFragment, group);
                                } else {
                                    UiHelper.showNoServerToast(getActivity());
                                }
                            }
                        });
                    } else {
                        RoundedAvatar mavatar = (RoundedAvatar) topBar.getChildAt(i);
                        mavatar.setVisibility(View.INVISIBLE);
                    }
                }

                // With 4 or more users the plus icon shows and the strip becomes clickable; with 3
                // or fewer both are turned off.
                if (jsonArray.size() > 3) {
                  plusIcon.setVisibility(View.VISIBLE);
                  topBar.setEnabled(true);
                } else {
                  plusIcon.setVisibility(View.INVISIBLE);
                  topBar.setEnabled(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Because a disabled view does not perform clicks, this listener fires only after the
            // check above has enabled topBar.
            topBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isActiveUser = Main.hasUserSession();
                    if (isActiveUser) {
                        Bundle bundle = new Bundle();
                        bundle.putString("imageId", imageIds[position]);
                        bundle.putString("eventId", eventIds[position].replace("\"", ""));
                        bundle.putString("shareId", shareIds[position]);
                        bundle.putString("type", "photoShareList");
                        bundle.putString("group", group);

                        FollowListFragment newFragment = new FollowListFragment();
                        newFragment.setArguments(bundle);
                        UiHelper.notifyFragmentTab(newFragment, group);
                    } else {
                        UiHelper.showNoServerToast(getActivity());
                    }
                }
            });

            // Re-enables the actions that DetailsLoader.onPreExecute disabled while the load was
            // running.
            shareButton.setEnabled(true);
            commentLayout.setEnabled(true);
            collectLayout.setEnabled(true);
            setupDragBar();
        }
    }

    @Override
    public void onDestroyView() {
        isPaused = true;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void setupDragBar() {
        dragBar.setTel(tel);
        // use the first link whose entry starts with "0" or "2"
        if (relLink.length() > 0) {
            String[] relLinkVector = relLink.split("\\|");
            for (int i = 0; i < relLinkVector.length; i++) {
                if (relLinkVector[i].startsWith("0")) {
                    relLink = relLinkVector[i].substring(relLinkVector[i].indexOf(':') + 1);
                    break;
                } else if (relLinkVector[i].startsWith("2")) {
                    relLink = relLinkVector[i].substring(relLinkVector[i].indexOf(':') + 1);
                    break;
                }
            }
        }

        dragBar.setRelLink(relLink);
        // When setGps returns false for the location text, the separate latitude and longitude are
        // passed instead; in the same way, sms is used when setInfo returns false.
        if (!dragBar.setGps(location)) {
            dragBar.setLatLng(gpsLat, gpsLong);
        }
        if (!dragBar.setInfo(info)) {
        	dragBar.setSms(sms);
        }
    }

    /**
     * A true value means the next single tap fades the bars out; false means it fades them back
     * in.
     */
    private boolean titleHidden = true;
    private void fadeOutViews() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        // setFillAfter keeps the views at the final alpha after the animation ends; they remain in
        // the layout and keep their listeners.
        anim.setFillAfter(true);
        topBar.startAnimation(anim);
        infoBar.startAnimation(anim);
    }

    private void fadeInViews() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        anim.setFillAfter(true);
        topBar.startAnimation(anim);
        infoBar.startAnimation(anim);
    }

    /**
     * The adapter shows bigUrls and the gallery starts at the requested position; selecting that
     * position triggers the first details load.
     */
    private void setupGallery(View v) {
        galleryView = (ZoomingGallery) v.findViewById(R.id.gallery);
        galleryView.setVerticalFadingEdgeEnabled(false);
        galleryAdapter = new ZoomingGalleryAdapter(getActivity());
        galleryAdapter.setImageUrls(bigUrls);
        galleryView.setSpacing(50);
        galleryView.setAdapter(galleryAdapter);
        galleryView.setSelection(position);

        galleryView.setOnItemSelectedListener(new GallerySelectionListener());
        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Counts taps within 250 ms, and each tap starts a thread that sleeps for that long.
            // With one tap, the first thread sees a count of 1 and toggles the bars. With two
            // quick taps, it sees 2 and resets the count to 0, so the second thread sees 0 as well
            // and neither toggles.
            int clickCount = 0;
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                // fade detail on 2nd thread for double click detection
                clickCount++;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(250);
                            // getActivity() is null once the fragment is detached, and then the
                            // toggle is skipped.
                            if (clickCount == 1 && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (titleHidden) {
                                            fadeOutViews();
                                            titleHidden = false;
                                        } else {
                                            fadeInViews();
                                            titleHidden = true;
                                        }
                                    }
                                });
                            }
                            clickCount = 0;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

    }

    /**
     * Loads details for every newly selected image, tells the user at the last image, and asks for
     * more images near the end of an event list.
     */
    private class GallerySelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Updating position first makes any task still running see a mismatch and drop its
            // result.
            position = pos;

            if (detailsLoader != null && detailsLoader.getStatus() != AsyncTask.Status.FINISHED) {
                detailsLoader.cancel(true);
            }
            detailsLoader = new DetailsLoader();
            detailsLoader.execute();

            // The no_more toast appears on the last image, but not when the list holds a single
            // image.
            if (shareIds.length != 1 && pos == shareIds.length - 1) {
                Toast.makeText(getActivity(), getResources().getString(R.string.no_more), Toast.LENGTH_SHORT).show();
            }
            // Loads more images only for event lists with at least 16 images, once the fifth image
            // from the end is selected and no load is running. For example, with 16 images it
            // fires at pos 11, and after 16 more are appended it fires at pos 27.
            if (fromEvent && imageIds.length >= 16 && pos == imageIds.length - 5 && (shareListLoader == null || shareListLoader.getStatus() != AsyncTask.Status.RUNNING)) {
                shareListLoader = new ShareListLoader();
                shareListLoader.execute();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    /**
     * Fetches details for one position, parses them off the UI thread and shows them only if that
     * position is still the selected one.
     */
    class DetailsLoader extends AsyncTask<Integer, Void, String> {
        // <Params, Progress, Result>, Params passed to doInBackground(), Progress passed to onProgressUpdate(), Returned by doInBackground()
        int position;
        /**
         * Set when the fetch or the parse throws, so that showResult can show the no-server toast.
         */
        boolean loadFailed;

        @Override
        protected String doInBackground(Integer... arg0) { return fetchDetails(arg0); }

        @Override
        protected void onPostExecute(String result) { showResult(result); }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch; it clears the old values and disables share,
            // comment and like until showDetails enables them again.
            resetDetails();
            showDetails();
            shareButton.setEnabled(false);
            commentLayout.setEnabled(false);
            collectLayout.setEnabled(false);
        }

        protected String fetchDetails(Integer... arg0) {
            position = PhotoDetailsFragment.this.position; // record the local position value since this value will be updated while the task is executing
            try {
                // Assigns the shared details field directly, with quotes stripped from the event
                // id just as in openComments.
                details = SocialApi.fetchImageDetail(shareIds[position], imageIds[position], eventIds[position].replace("\"", ""));
                boolean paused = isPaused;
                // A fetch that completes while paused is not parsed; onResume sees reloadOnResume
                // and starts a new task, and showResult returns early.
                if (paused) {
                    reloadOnResume = true;
                }
                // Success is the code value "0" still wrapped in quotes, and parsing happens only
                // if the selection has not moved during the fetch.
                if (!paused && details != null && !details.isEmpty() && details.get("code").equals("\"0\"")) {
                    if (position == PhotoDetailsFragment.this.position) {
                        parseDetails();
                    }
                }
            } catch (Exception e) {
                loadFailed = true;
                e.printStackTrace();
            }
            // The result value is unused; all output goes through the fragment's fields.
            return null;
        }

        protected void showResult(String result) {
            // A cancelled task gets onCancelled, which does nothing, instead of onPostExecute, so
            // this method runs only for tasks that finished.
            if (reloadOnResume) {
                return;
            }
            if (position == PhotoDetailsFragment.this.position && details != null && !details.isEmpty()) {
                if (details.get("code").equals("\"0\"")) {
                    showDetails();
                } else if (details.get("code").equals("\"444\"")) {
                    dialog.setCancelable(false);
                    UiHelper.showDialogThenBack(getActivity(), dialog, details.get("errMsg"));
                } else {
                    dialog.setMessage(details.get("errMsg"));
                    dialog.show();
                }
            } else if (position == PhotoDetailsFragment.this.position && loadFailed) {
                Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // for auto loading
    class ShareListLoader extends AsyncTask<Integer, Void, String> {
        // <Params, Progress, Result>, Params passed to doInBackground(), Progress passed to onProgressUpdate(), Returned by doInBackground()
        @Override
        protected String doInBackground(Integer... arg0) {
            return loadShares(arg0);
        }

        @Override
        protected void onPostExecute(String result) {
            refreshGallery(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Fetches further images for the current event and appends them to the parallel arrays off
         * the UI thread.
         */
        protected String loadShares(Integer... arg0) {
            try {
                // The batch size of 16 matches the minimum list size that onItemSelected needs
                // before it starts this loader.
                ArrayList<Item> data = SocialApi.fetchRelatedImages(new ArrayList<Item>(), eventId, AppState.relatedImagesAfter, 16);
                int sizenew = data.size();
                String[] shareIdsnew = new String[sizenew];
                String[] imageIdsnew = new String[sizenew];
                String[] eventIdsnew = new String[sizenew];
                String[] bigUrlsnew = new String[sizenew];
                for (int i = 0; i < sizenew; i++) {
                    Item item = data.get(i);
                    shareIdsnew[i] = item.getShareid();
                    imageIdsnew[i] = item.getImageid();
                    eventIdsnew[i] = item.getEventId();
                    bigUrlsnew[i] = item.getBigurl();
                }
                // Each array is replaced with a longer copy, so all four keep the same length and
                // existing indexes stay valid.
                shareIds = concatArrays(shareIds, shareIdsnew);
                imageIds = concatArrays(imageIds, imageIdsnew);
                eventIds = concatArrays(eventIds, eventIdsnew);
                bigUrls = concatArrays(bigUrls, bigUrlsnew);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // update the gallery adapter when selecting close to the end of the gallery
        protected void refreshGallery(String result) {
            // The gallery picks up the appended images only here, on the UI thread after the
            // background work is done.
            galleryAdapter.setImageUrls(bigUrls);
            galleryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns a new array with s1 followed by s2; for example, ["a","b"] and ["c"] give
     * ["a","b","c"]. Neither input is changed.
     */
    private String[] concatArrays(String[] s1, String[] s2) {
        String[] result = new String[s1.length + s2.length];
        for (int i = 0; i < s1.length; i++) {
            result[i] = s1[i];
        }
        for (int i = 0; i < s2.length; i++) {
            result[s1.length + i] = s2[i];
        }
        return result;
    }
}
