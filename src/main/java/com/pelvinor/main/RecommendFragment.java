/*
 * Shows a three-tab recommendation screen that switches between an item grid, a people list and an
 * event list, chosen by the mode field (0, 1 or 2). Each tab has four parts: a displayed list, a
 * pending list filled on a worker thread, a loading flag that gates paging, and a page size. A
 * first load replaces the displayed list. Scrolling to the end starts a load task whose done task,
 * posted to the UI thread, appends the next page. The shared busy flag blocks the refresh button
 * during a load, and paused stops worker threads from posting results after onPause, while per-tab
 * scroll counters and thresholds hide or restore the navigation bar and tab bar.
 */
package com.pelvinor.main;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.base.Application;
import com.pelvinor.main.profile.ProfileFragment;
import com.pelvinor.model.EventItem;
import com.pelvinor.model.Item;
import com.pelvinor.model.UserItem;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.ResizeAnimation;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.LoopingRotation;
import com.pelvinor.view.RoundedAvatar;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.EventAdapter;
import com.pelvinor.view.adapter.RecommendAdapter;
import com.pelvinor.view.adapter.RecommendUserAdapter;

import java.util.ArrayList;

/**
 * Must be hosted by an activity whose parent is Main, because setupLists and onResume cast
 * getActivity().getParent() to Main.
 */
public class RecommendFragment extends Fragment {

	public RecommendFragment() {

	}

	/**
	 * True while an item page is loading, or after paging has stopped; the grid's onScroll starts
	 * recLoadTask only while this is false.
	 */
	public boolean loading;
	/**
	 * Set by every first load and paging task while it runs; the refresh button ignores clicks
	 * while it is set, and onPause clears it.
	 */
	private boolean busy;
	/**
	 * Written by whichever thread last called SocialApi.getNetworkType and read later by the
	 * UI-thread done tasks; fetches run only when it equals 2.
	 */
	private int networkStatus;
	/**
	 * 0 is the item grid, 1 the people list, 2 the event list; onCreateView switches on it to
	 * choose which tab to show and load.
	 */
	private int mode = 0;
	private Button refreshButton, imageButton, peopleButton, eventButton, searchButton, profileButton, frequencyButton;
	private RoundedAvatar profileAvatar;
	private ImageView pyramidIcon;
	private ImageView imageIcon;
	private ImageView eventIcon;
	private ImageView peopleIcon;
	private TextView imageText, eventText, peopleText;
	private LoopingRotation refreshHelper;

	private RelativeLayout navBar;
	private Main mainActivity;
	private TabHost tabHost;
	private GridView recList;
	private RecommendAdapter recAdapter;
	private final String title = "Recommend";
	/**
	 * Backs the grid's adapter; pendingRecItems holds the latest fetch result until the UI thread
	 * copies it in.
	 */
	private ArrayList<Item> recItems = null;
	private ArrayList<Item> pendingRecItems = null;
	/**
	 * Paging requests and the first-load cutoff both use this size, although the first combined
	 * load asks for 50 items.
	 */
	private final int pageSize = 30;
	private String userId;
	private int firstVisible;
	private final int largeLimit = 100;
	private final int hugeLimit = 200;
	private String group = "A";

	private ListView peopleList;
	private RecommendUserAdapter peopleAdapter;
	/**
	 * Same displayed/pending pair as the item lists, for the people list; peopleLoading gates its
	 * paging the way loading does for the grid.
	 */
	private ArrayList<UserItem> peopleItems = null;
	private ArrayList<UserItem> pendingPeople = null;
	private final int peoplePageSize = 10;
	private boolean peopleLoading;

	private ListView eventList;
	private EventAdapter eventAdapter;
	/**
	 * Same displayed/pending pair for the event list; eventLoading gates its paging.
	 */
	private ArrayList<EventItem> eventItems = null;
	private ArrayList<EventItem> pendingEvents = null;
	private final int eventPageSize = 10;
	private boolean eventLoading;

	/**
	 * Indexed by pyramid position rather than mode: 0 for items, 1 for events, 2 for people.
	 */
	int pyramidWidths[] = new int[3];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reset before super so each newly created fragment starts on the item grid.
		mode = 0;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.recommend, container, false);
		UiHelper.clearImageCache();
		UiHelper.applyLocale(UiHelper.getLocaleCode());
		// All three flags start true, so no scroll-triggered paging begins before a tab's first
		// page has arrived; each first load clears its own flag on success.
		loading = true;
		peopleLoading = true;
		eventLoading = true;

		refreshHelper = new LoopingRotation(this.getActivity());

		// bindViews must run before setupLists, which reads the pyramid image's layout params.
		// setupLists creates the lists that setScrollListeners and the show methods use.
		bindViews(v);
		setupLists(v);
		setClickListeners();
		setScrollListeners();
		// Shows the tab held in mode; each show method also loads that tab's first page.
		switch (mode) {
		case 0:
			showRecommend();
			break;
		case 1:
			showPeople();
			break;
		case 2:
			showEvents();
			break;
		}
		return v;
	}

	private void bindViews(View v) {
		refreshButton = (Button) v.findViewById(R.id.refresh_rec);
		imageButton = (Button) v.findViewById(R.id.image_rec);
		peopleButton = (Button) v.findViewById(R.id.ppl_rec);
		eventButton = (Button) v.findViewById(R.id.event_rec);
		profileButton = (Button) v.findViewById(R.id.profile);
		profileAvatar = (RoundedAvatar) v.findViewById(R.id.profile2);

		// A stored profile image URL of length zero shows the plain profile button. Otherwise the
		// avatar is loaded and shown in its place, and onResume repeats this check.
		String imgURL = PreferenceUtils.getProfileInfo("profileImgURL");

		if (imgURL.length() == 0) {
			profileButton.setVisibility(View.VISIBLE);
			profileButton.setEnabled(true);
			profileAvatar.setVisibility(View.GONE);
			profileAvatar.setEnabled(false);

		} else {
			profileButton.setVisibility(View.GONE);
			profileButton.setEnabled(false);
			UiHelper.loadImage(true, imgURL, profileAvatar, "");
			profileAvatar.setBorderWidth(1);
			profileAvatar.setVisibility(View.VISIBLE);
			profileAvatar.setEnabled(true);
		}

		searchButton = (Button) v.findViewById(R.id.search);
		frequencyButton = (Button) v.findViewById(R.id.frequencyset);

		// hidden BLE scan period setting
		frequencyButton.setVisibility(View.GONE);
		// The listener stays attached while the button is GONE, so it only fires once the button
		// is made visible.
		frequencyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(RecommendFragment.this.getActivity());
				dialog.setContentView(R.layout.frequency_set);
				Button okBtn = (Button) dialog.findViewById(R.id.frequency_ok);
				okBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EditText editText = (EditText) dialog.findViewById(R.id.frequency_et);
						String text = editText.getText().toString();
						// Only non-empty text is accepted. It is parsed into
						// Application.defaultDelayMs and beacon scanning is stopped; empty text
						// keeps the dialog open and shows a toast.
						if (text != null && text.length() > 0) {
							Application.defaultDelayMs = Integer.parseInt(text);
							Application.getInstance().stopBeaconScanning();
							Toast.makeText(RecommendFragment.this.getActivity(), "Ble scan period set to " + text, Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						} else {
							Toast.makeText(RecommendFragment.this.getActivity(), "Invalid ble scan period", Toast.LENGTH_SHORT).show();
						}

					}
				});
				Button cancelBtn = (Button) dialog.findViewById(R.id.frequency_cancel);
				cancelBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Toast.makeText(RecommendFragment.this.getActivity(), "Set ble scan period cancelled", Toast.LENGTH_SHORT).show();
					}
				});

				dialog.show();

			}
		});
		imageIcon = (ImageView) v.findViewById(R.id.image_icon);
		eventIcon = (ImageView) v.findViewById(R.id.event_icon);
		peopleIcon = (ImageView) v.findViewById(R.id.ppl_icon);
		pyramidIcon = (ImageView) v.findViewById(R.id.pyramid);
		imageText = (TextView) v.findViewById(R.id.image_text);
		eventText = (TextView) v.findViewById(R.id.event_text);
		peopleText = (TextView) v.findViewById(R.id.ppl_text);
		imageButton.setSelected(true);
	}

	/**
	 * Animates the pyramid image from its current width to pyramidWidths[position], keeping its
	 * height.
	 */
	private void animatePyramid(final int position) {

		final ViewGroup.LayoutParams lp = pyramidIcon.getLayoutParams();
		ResizeAnimation resizeAnim = new ResizeAnimation(pyramidIcon, lp.width, lp.height, pyramidWidths[position], lp.height);
		resizeAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Writing the target width into the layout params keeps the image at that width
				// once the animation is over.
				final ViewGroup.LayoutParams lp = pyramidIcon.getLayoutParams();
				lp.width = pyramidWidths[position];
				pyramidIcon.setLayoutParams(lp);
			}
		});
		pyramidIcon.startAnimation(resizeAnim);
	}

	private void setupLists(View v) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Widths are fractions of the screen width; for a 1080-pixel screen they are 360, 1080 and
		// 1800.
		pyramidWidths[0] = displayMetrics.widthPixels * 1 / 3;
		pyramidWidths[1] = displayMetrics.widthPixels * 1;
		pyramidWidths[2] = displayMetrics.widthPixels * 5 / 3;

		navBar = (RelativeLayout) v.findViewById(R.id.navbar);

		recList = (GridView) v.findViewById(R.id.list_rec);
		recItems = new ArrayList<Item>();
		pendingRecItems = new ArrayList<Item>();
		recAdapter = new RecommendAdapter(this.getActivity(), recList, R.layout.listitem, recItems, "recommend", group);
		recList.setAdapter(recAdapter);

		peopleList = (ListView) v.findViewById(R.id.ppl_list_rec);
		// The header becomes row 0 of the people list, so item click positions are one ahead of
		// peopleItems indices.
		View headerView = this.getActivity().getLayoutInflater().inflate(R.layout.look_up_friends, null);
		peopleList.addHeaderView(headerView);
		peopleItems = new ArrayList<UserItem>();
		pendingPeople = new ArrayList<UserItem>();
		peopleAdapter = new RecommendUserAdapter(this.getActivity(), R.layout.listitem, peopleItems);
		peopleList.setAdapter(peopleAdapter);
		peopleList.setSelector(R.drawable.list_selector);

		eventList = (ListView) v.findViewById(R.id.event_list_rec);
		eventItems = new ArrayList<EventItem>();
		pendingEvents = new ArrayList<EventItem>();
		eventAdapter = new EventAdapter(this.getActivity(), R.layout.listitem, eventItems);
		eventList.setAdapter(eventAdapter);
		eventList.setSelector(R.drawable.list_selector);

		// Sets the starting width without animation: mode 2 uses index 1, mode 1 uses index 2, and
		// anything else uses index 0.
		ViewGroup.LayoutParams lp = pyramidIcon.getLayoutParams();
		int position = 0;
		if (mode == 2)
			position = 1;
		else if (mode == 1)
			position = 2;
		lp.width = pyramidWidths[position];
		pyramidIcon.setLayoutParams(lp);

		// The parent activity supplies the TabHost; the cast fails if the parent is not a Main.
		mainActivity = (Main) this.getActivity().getParent();
		tabHost = mainActivity.getTabHost();

	}

	private void setClickListeners() {
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each mode clears its displayed and pending lists and notifies the adapter before
				// reloading, so old rows disappear at once.
				if (!busy) {
					if (mode == 0) {
						clearList(recItems);
						clearList(pendingRecItems);
						recAdapter.notifyDataSetChanged();
						reloadRecommend();
					} else if (mode == 1) {
						// A people refresh needs a user session; without one only a no-server
						// toast appears.
						if (Main.hasUserSession()) {
							clearList(peopleItems);
							clearList(pendingPeople);
							peopleAdapter.notifyDataSetChanged();
							loadPeople();
						} else {
							UiHelper.showNoServerToast(RecommendFragment.this.getActivity().getParent());
						}
					} else if (mode == 2) {
						clearList(eventItems);
						clearList(pendingEvents);
						eventAdapter.notifyDataSetChanged();
						loadEvents();
					}
				}
			}
		});

		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching tabs resets the target list's scroll state, shows and loads it, then
				// animates the pyramid to that tab's index (people 2, events 1).
				if (mode != 0) {
					resetRecScroll();
					showRecommend();
					animatePyramid(0);
				}
			}
		});
		peopleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode != 1) {
					resetPeopleScroll();
					showPeople();
					animatePyramid(2);
				}
			}
		});
		eventButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode != 2) {
					resetEventScroll();
					showEvents();
					animatePyramid(1);
				}
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens SearchFragment with the group and current mode, but only when a user
				// session exists.
				if (Main.hasUserSession()) {
					Bundle bundle = new Bundle();
					bundle.putString("group", group);
					bundle.putInt("mode", mode);
					SearchFragment searchFragment = new SearchFragment();
					searchFragment.setArguments(bundle);
					UiHelper.notifyFragmentTab(searchFragment, group);
				} else {
					UiHelper.showNoServerToast(RecommendFragment.this.getActivity().getParent());
				}
			}
		});
		// Both the profile button and the avatar switch to tab 4; only one of them is visible and
		// enabled at a time.
		profileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Main activity = Main.getInstance();
				if (activity != null) {
					TabHost tabHost = activity.getTabHost();
					if (tabHost != null) {
						tabHost.setCurrentTab(4);
					}
				}
			}
		});
		profileAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Main activity = Main.getInstance();
				if (activity != null) {
					TabHost tabHost = activity.getTabHost();
					if (tabHost != null) {
						tabHost.setCurrentTab(4);
					}
				}
			}
		});
	}

	/**
	 * Clears paused so the worker thread is allowed to post its result, then starts the refresh
	 * spin before fetching.
	 */
	private void reloadRecommend() {
		paused = false;
		refreshButton.startAnimation(refreshHelper.rotateAnimation);
		showRecommendFromServer();
	}

	/**
	 * Each show method makes its own list the only visible one and marks its button, icon and
	 * label as selected before loading.
	 */
	private void showRecommend() {

		eventList.setVisibility(View.GONE);
		peopleList.setVisibility(View.GONE);
		recList.setVisibility(View.VISIBLE);
		imageButton.setSelected(true);
		peopleButton.setSelected(false);
		eventButton.setSelected(false);
		imageIcon.setImageResource(R.drawable.rec_itemsb);
		eventIcon.setImageResource(R.drawable.rec_event);
		peopleIcon.setImageResource(R.drawable.rec_ppl);
		imageText.setTextColor(getResources().getColor(R.color.cyphy_purple));
		eventText.setTextColor(getResources().getColor(R.color.profile_gray));
		peopleText.setTextColor(getResources().getColor(R.color.profile_gray));

		reloadRecommend();
		mode = 0;
	}

	private void showPeople() {

		eventList.setVisibility(View.GONE);
		peopleList.setVisibility(View.VISIBLE);
		recList.setVisibility(View.GONE);
		imageButton.setSelected(false);
		peopleButton.setSelected(true);
		eventButton.setSelected(false);
		imageIcon.setImageResource(R.drawable.rec_items);
		eventIcon.setImageResource(R.drawable.rec_event);
		peopleIcon.setImageResource(R.drawable.rec_pplb);
		imageText.setTextColor(getResources().getColor(R.color.profile_gray));
		eventText.setTextColor(getResources().getColor(R.color.profile_gray));
		peopleText.setTextColor(getResources().getColor(R.color.cyphy_purple));
		// Sets the item grid's flag, not peopleLoading, which halts grid paging until an item
		// reload clears it again; loadPeople sets peopleLoading itself.
		loading = true;
		if (Main.hasUserSession()) {
			loadPeople();
		} else {
			UiHelper.showNoServerToast(RecommendFragment.this.getActivity().getParent());
		}
		mode = 1;
	}

	private void showEvents() {
		eventList.setVisibility(View.VISIBLE);
		peopleList.setVisibility(View.GONE);
		recList.setVisibility(View.GONE);
		imageButton.setSelected(false);
		peopleButton.setSelected(false);
		eventButton.setSelected(true);
		imageIcon.setImageResource(R.drawable.rec_items);
		eventIcon.setImageResource(R.drawable.rec_eventb);
		peopleIcon.setImageResource(R.drawable.rec_ppl);
		imageText.setTextColor(getResources().getColor(R.color.profile_gray));
		eventText.setTextColor(getResources().getColor(R.color.cyphy_purple));
		peopleText.setTextColor(getResources().getColor(R.color.profile_gray));

		loadEvents();
		mode = 2;
	}

	/**
	 * The three scroll listeners share one scheme: hide or restore the nav bar by comparing the
	 * last visible position with the previous one, and page when the end is reached.
	 */
	private void setScrollListeners() {

		recList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				firstVisible = firstVisibleItem;
				int lastVisibleItem = firstVisibleItem + visibleItemCount;

				// After a reset, the first four onScroll calls (counter 0 to 3) only increment the
				// counter and never toggle the bar.
				if (recScrollCount > 3) {

					// With the threshold reset to 90, a last visible position of 95 hides the bar
					// and stores 95. A later 93 is below 95 and brings the bar back, and an equal
					// value changes nothing.
					if (lastVisibleItem > recScrollThreshold) {

						if (!recNavHidden) {
							navBar.startAnimation(UiHelper.slideOutTopAnim);
							imageButton.setEnabled(false);
							peopleButton.setEnabled(false);
							eventButton.setEnabled(false);
							searchButton.setEnabled(false);
							TabBarVisibility.setTabBarVisible(false);
						}

						recNavHidden = true;

					} else if (lastVisibleItem < recScrollThreshold) {

						if (recNavHidden) {
							navBar.startAnimation(UiHelper.slideInTopAnim);
							imageButton.setEnabled(true);
							peopleButton.setEnabled(true);
							eventButton.setEnabled(true);
							searchButton.setEnabled(true);
							TabBarVisibility.setTabBarVisible(true);
						}

						recNavHidden = false;
					}

					recScrollThreshold = lastVisibleItem;

				} else {
					recScrollCount++;
				}

				// Reaching the end starts recLoadTask on a new thread. Setting loading first stops
				// the next onScroll call from starting a second thread.
				if (lastVisibleItem == totalItemCount) {
					if (!loading) {
						loading = true;
						Thread thread = new Thread(null, recLoadTask);
						thread.start();
					}
				}
				firstVisible = firstVisibleItem;
			}
		});

		peopleList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// totalItemCount includes the header row, so the end check counts it too.
				int lastVisibleItem = firstVisibleItem + visibleItemCount;

				if (peopleScrollCount > 3) {

					if (lastVisibleItem > peopleScrollThreshold) {

						if (!peopleNavHidden) {
							navBar.startAnimation(UiHelper.slideOutTopAnim);
							imageButton.setEnabled(false);
							peopleButton.setEnabled(false);
							eventButton.setEnabled(false);
							searchButton.setEnabled(false);
							TabBarVisibility.setTabBarVisible(false);
						}

						peopleNavHidden = true;

					} else if (lastVisibleItem < peopleScrollThreshold) {

						if (peopleNavHidden) {
							navBar.startAnimation(UiHelper.slideInTopAnim);
							imageButton.setEnabled(true);
							peopleButton.setEnabled(true);
							eventButton.setEnabled(true);
							searchButton.setEnabled(true);
							TabBarVisibility.setTabBarVisible(true);
						}

						peopleNavHidden = false;
					}
					peopleScrollThreshold = lastVisibleItem;
				} else {
					peopleScrollCount++;
				}

				// Paging for people starts peopleLoadTask under its own flag, independent of the
				// item grid's flag.
				if (lastVisibleItem == totalItemCount) {
					if (!peopleLoading) {
						peopleLoading = true;
						Thread thread = new Thread(null, peopleLoadTask);
						thread.start();
					}
				}

				firstVisible = firstVisibleItem;
			}
		});

		eventList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				int lastVisibleItem = firstVisibleItem + visibleItemCount;

				if (eventScrollCount > 3) {

					if (lastVisibleItem > eventScrollThreshold) {

						if (!eventNavHidden) {
							navBar.startAnimation(UiHelper.slideOutTopAnim);
							imageButton.setEnabled(false);
							peopleButton.setEnabled(false);
							eventButton.setEnabled(false);
							searchButton.setEnabled(false);
							TabBarVisibility.setTabBarVisible(false);
						}

						eventNavHidden = true;

					} else if (lastVisibleItem < eventScrollThreshold) {

						if (eventNavHidden) {
							navBar.startAnimation(UiHelper.slideInTopAnim);
							imageButton.setEnabled(true);
							peopleButton.setEnabled(true);
							eventButton.setEnabled(true);
							searchButton.setEnabled(true);
							TabBarVisibility.setTabBarVisible(true);
						}

						eventNavHidden = false;
					}
					eventScrollThreshold = lastVisibleItem;
				} else {
					eventScrollCount++;
				}

				if (lastVisibleItem == totalItemCount) {
					if (!eventLoading) {
						eventLoading = true;
						Thread thread = new Thread(null, eventLoadTask);
						thread.start();
					}
				}
				firstVisible = firstVisibleItem;
			}
		});

		peopleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 is the look-up-friends header, which opens ContactsMatchFragment when a
				// session exists.
				if (position == 0) {
					if (Main.hasUserSession()) {
						Bundle bundle = new Bundle();
						bundle.putString("group", group);
						ContactsMatchFragment contactsMatchFragment = new ContactsMatchFragment();
						contactsMatchFragment.setArguments(bundle);
						UiHelper.notifyFragmentTab(contactsMatchFragment, group);
					} else {
						UiHelper.showNoServerToast(RecommendFragment.this.getActivity().getParent());
					}
				}

				if (position > 0) {
					Bundle bundle = new Bundle();
					// Subtracts one to skip the header; for example, row 3 shows
					// peopleItems.get(2).
					bundle.putString("userIdTarget", peopleItems.get(position - 1).getUserid());
					bundle.putString("group", group);
					ProfileFragment profileFragment = new ProfileFragment();
					profileFragment.setArguments(bundle);
					UiHelper.notifyFragmentTab(profileFragment, group);
				}
			}
		});

		eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				// The event list has no header, so the click position indexes eventItems directly.
				bundle.putString("eventId", eventItems.get(position).getEventId());
				bundle.putString("event", eventItems.get(position).getEvent());
				bundle.putString("group", group);
				bundle.putBoolean("recommend", true);

				EventCollectionFragment eventCollectionFragment = new EventCollectionFragment();
				eventCollectionFragment.setArguments(bundle);
				UiHelper.notifyFragmentTab(eventCollectionFragment, group);
			}
		});
	}

	/**
	 * Restores the starting scroll state: threshold 90, bar shown, and the counter at zero so the
	 * first four callbacks are skipped again.
	 */
	private void resetEventScroll() {
		eventScrollThreshold = 90;
		eventNavHidden = false;
		eventScrollCount = 0;
	}

	private void resetPeopleScroll() {
		peopleScrollThreshold = 90;
		peopleNavHidden = false;
		peopleScrollCount = 0;
	}

	private void resetRecScroll() {
		recScrollThreshold = 90;
		recNavHidden = false;
		recScrollCount = 0;
	}

	/**
	 * Resets AppState.recommendAfter, then fetches up to 50 combined items on a worker thread. The
	 * result is posted only if the fragment is not paused, still has an activity, and mode is
	 * still 0.
	 */
	private void showRecommendFromServer() {
		AppState.recommendAfter = "";
		TabBarVisibility.setTabBarVisible(true);
		loading = true;
		busy = true;
		new Thread() {

			@Override
			public void run() {
				// Gives the worker thread a Looper, which Android requires before any Handler is
				// created on that thread. Each new thread prepares it once.
				Looper.prepare();
				networkStatus = SocialApi.getNetworkType();

				if (networkStatus == 2) {
					// Reuses the pending list: it is cleared, created if null, and then replaced
					// by whatever fetchCombinedItems returns, which the UI side checks for null.
					clearList(pendingRecItems);
					if (pendingRecItems == null) {
						pendingRecItems = new ArrayList<Item>();
					}
					pendingRecItems = SocialApi.fetchCombinedItems(pendingRecItems, RecommendFragment.this.getActivity(), "", 50);
				}

				if (!paused && RecommendFragment.this.getActivity() != null && mode == 0) {
					RecommendFragment.this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Without network 2 only a toast is shown and the grid keeps its
							// current rows.
							if (networkStatus != 2) {
								Toast.makeText(RecommendFragment.this.getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
							} else {
								if (pendingRecItems != null) {
									// Replaces the grid's contents. After adapter.clear() the
									// adapter count is 0, so the loop adds every entry of
									// recItems.
									clearList(recItems);
									if (recAdapter != null && !recAdapter.isEmpty()) {
										recAdapter.clear();
									}
									recItems.addAll(pendingRecItems);
									for (int i = recAdapter.getCount(); i < recItems.size(); i++) {
										recAdapter.add(recItems.get(i));
									}
									recAdapter.notifyDataSetChanged();
									// If 20 items arrive, 20 < 30 keeps loading true and the grid
									// never pages. At 30 or more, loading is cleared and paging
									// can begin.
									loading = false;
									if (pendingRecItems.size() < pageSize) {
										loading = true;
									}
								}
							}
							// busy and the refresh spin are cleared whether or not the fetch
							// succeeded.
							busy = false;
							refreshHelper.looping = false;
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Needs a user session. It first creates the follow and friend cache tables for the current
	 * user, then fetches the first page of peoplePageSize users on a worker thread.
	 */
	private void loadPeople() {
		paused = false;
		TabBarVisibility.setTabBarVisible(true);
		refreshButton.startAnimation(refreshHelper.rotateAnimation);
		AppState.userRecommendAfter = "";
		peopleLoading = true;
		userId = PreferenceUtils.getUserId();
		if (Main.hasUserSession()) {
			CacheDbHelper cdbh = new CacheDbHelper(this.getActivity());
			cdbh.createFollowTable(userId, "followers");
			cdbh.createFollowTable(userId, "following");
			cdbh.createFriendTable(userId);
			networkStatus = SocialApi.getNetworkType();
			if (networkStatus == 2) {
				busy = true;
				clearList(peopleItems);
				peopleAdapter.notifyDataSetChanged();
				new Thread() {
					@Override
					public void run() {
						clearList(pendingPeople);
						if (pendingPeople == null) {
							pendingPeople = new ArrayList<UserItem>();
						}
						pendingPeople = SocialApi.fetchRecommendedUsers(RecommendFragment.this.getActivity(), pendingPeople, "", peoplePageSize, true);
						// The result is posted only if the fragment is not paused, still has an
						// activity, and mode is still 1; otherwise the thread just clears busy.
						if (!paused && RecommendFragment.this.getActivity() != null && mode == 1) {
							RecommendFragment.this.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (pendingPeople == null) {
										Toast.makeText(RecommendFragment.this.getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
									} else if (pendingPeople.size() == 1 && pendingPeople.get(0).getUserid().equals("401")) {
										UiHelper.handleSessionExpired(RecommendFragment.this.getActivity().getParent());
									} else {
										clearList(peopleItems);
										if (peopleAdapter != null && !peopleAdapter.isEmpty()) {
											peopleAdapter.clear();
										}
										peopleItems.addAll(pendingPeople);
										for (int i = peopleAdapter.getCount(); i < peopleItems.size(); i++) {
											peopleAdapter.add(peopleItems.get(i));
										}
										peopleAdapter.notifyDataSetChanged();
										peopleLoading = false;
										// If 7 users arrive, 7 < 10 keeps peopleLoading true and
										// the list does not page.
										if (pendingPeople.size() < peoplePageSize) {
											peopleLoading = true;
										}
									}
									busy = false;
									refreshHelper.looping = false;
								}
							});
						} else {
							busy = false;
						}
					}
				}.start();
			} else {
				// Without network 2 only the spin stops; peopleLoading stays true, so paging stays
				// off until a later load.
				refreshHelper.looping = false;
				Toast.makeText(this.getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Works like loadPeople for events, but without the session check or cache-table setup, and it
	 * posts only while mode is 2.
	 */
	private void loadEvents() {
		paused = false;
		TabBarVisibility.setTabBarVisible(true);
		refreshButton.startAnimation(refreshHelper.rotateAnimation);
		AppState.eventRecommendAfter = "";
		eventLoading = true;
		networkStatus = SocialApi.getNetworkType();
		if (networkStatus == 2) {
			busy = true;
			clearList(eventItems);
			eventAdapter.notifyDataSetChanged();
			new Thread() {
				@Override
				public void run() {
					clearList(pendingEvents);
					if (pendingEvents == null) {
						pendingEvents = new ArrayList<EventItem>();
					}
					pendingEvents = SocialApi.fetchRecommendedEvents(RecommendFragment.this.getActivity(), pendingEvents, "", eventPageSize, true);
					if (!paused && RecommendFragment.this.getActivity() != null && mode == 2) {
						RecommendFragment.this.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (pendingEvents == null) {
									Toast.makeText(RecommendFragment.this.getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
								} else if (pendingEvents.size() == 1 && pendingEvents.get(0).getEventId().equals("401")) {
									UiHelper.handleSessionExpired(RecommendFragment.this.getActivity().getParent());
								} else {
									clearList(eventItems);
									if (eventAdapter != null && !eventAdapter.isEmpty()) {
										eventAdapter.clear();
									}
									eventItems.addAll(pendingEvents);
									for (int i = eventAdapter.getCount(); i < eventItems.size(); i++) {
										eventAdapter.add(eventItems.get(i));
									}
									eventAdapter.notifyDataSetChanged();
									eventLoading = false;
									// If fewer than eventPageSize (10) events arrive, eventLoading
									// stays true and the event list does not page.
									if (pendingEvents.size() < eventPageSize) {
										eventLoading = true;
									}
								}
								busy = false;
								refreshHelper.looping = false;
							}
						});
					} else {
						busy = false;
					}
				}
			}.start();
		} else {
			refreshHelper.looping = false;
			Toast.makeText(this.getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On return this shows the tab widget again, recreates the cache tables, and refreshes the
	 * profile button or avatar. It also restores the nav bar if any list had hidden it and resets
	 * all three scroll states.
	 */
	@Override
	public void onResume() {
		((Main) this.getActivity().getParent()).getTabWidget().setVisibility(View.VISIBLE);
		userId = PreferenceUtils.getUserId();
		if (Main.hasUserSession()) {
			CacheDbHelper cdbh = new CacheDbHelper(this.getActivity());
			cdbh.createFollowTable(userId, "followers");
			cdbh.createFollowTable(userId, "following");
			cdbh.createFriendTable(userId);
		}

		String imgURL = PreferenceUtils.getProfileInfo("profileImgURL");
		if (imgURL.length() == 0) {
			profileButton.setVisibility(View.VISIBLE);
			profileButton.setEnabled(true);
			profileAvatar.setVisibility(View.GONE);
			profileAvatar.setEnabled(false);
		} else {
			profileButton.setVisibility(View.GONE);
			profileButton.setEnabled(false);
			UiHelper.loadImage(true, imgURL, profileAvatar, "");
			profileAvatar.setBorderWidth(1);
			profileAvatar.setVisibility(View.VISIBLE);
			profileAvatar.setEnabled(true);
		}

		// One slide-in covers all three lists, since they share the same nav bar and buttons.
		if (recNavHidden || eventNavHidden || peopleNavHidden) {
			navBar.startAnimation(UiHelper.slideInTopAnim);
			imageButton.setEnabled(true);
			peopleButton.setEnabled(true);
			eventButton.setEnabled(true);
			searchButton.setEnabled(true);
			TabBarVisibility.setTabBarVisible(true);
		}
		resetRecScroll();
		resetEventScroll();
		resetPeopleScroll();
		super.onResume();
	}

	/**
	 * paused stops worker threads from posting to the UI; busy and the spin are cleared so the
	 * refresh button works on return.
	 */
	@Override
	public void onPause() {
		paused = true;
		busy = false;
		refreshHelper.looping = false;
		super.onPause();
	}

	/**
	 * Accepts null and empty lists without doing anything.
	 */
	private <I> void clearList(ArrayList<I> items) {
		if (items != null && !items.isEmpty()) {
			items.clear();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Cleared by every reload or load method and set by onPause; worker threads read it before
	 * posting.
	 */
	private boolean paused = false;
	/**
	 * Per-list scroll state used by the onScroll listeners and restored by the reset methods.
	 */
	private int eventScrollThreshold = 90;
	private boolean eventNavHidden = false;
	private int eventScrollCount = 0;

	private int peopleScrollThreshold = 90;
	private boolean peopleNavHidden = false;
	private int peopleScrollCount = 0;

	private int recScrollThreshold = 90;
	private boolean recNavHidden = false;
	private int recScrollCount = 0;

	/**
	 * Runs on a thread started by the grid's onScroll. It fetches pageSize items starting from
	 * AppState.recommendAfter, which a reload sets to the empty string, and then posts
	 * recDoneTask.
	 */
	public Runnable recLoadTask = new Runnable() {
		@Override
		public void run() {
			loading = true;
			busy = true;
			Looper.prepare();
			networkStatus = SocialApi.getNetworkType();
			if (networkStatus == 2) {
				clearList(pendingRecItems);
				if (pendingRecItems == null) {
					pendingRecItems = new ArrayList<Item>();
				}
				pendingRecItems = SocialApi.fetchRecommendItems(pendingRecItems, RecommendFragment.this.getActivity(), AppState.recommendAfter, pageSize);
			}
			// The result is posted only if not paused and the fragment still has an activity, since
			// getActivity() returns null once it has been detached.
			final FragmentActivity activity = RecommendFragment.this.getActivity();
			if (!paused && activity != null) {
				activity.runOnUiThread(recDoneTask);
			}
		}
	};

	/**
	 * Appends a page only when the network check passed and at least one item arrived; the loop
	 * starts at the adapter's count so it adds only entries past what the adapter already reports.
	 */
	private Runnable recDoneTask = new Runnable() {
		@Override
		public void run() {
			if (networkStatus != 2) {
				Toast.makeText(RecommendFragment.this.getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
			if (networkStatus == 2 && pendingRecItems != null && pendingRecItems.size() > 0) {
				recItems.addAll(pendingRecItems);
				for (int i = recAdapter.getCount(); i < recItems.size(); i++) {
					recAdapter.add(recItems.get(i));
				}
				recAdapter.notifyDataSetChanged();
			} else if (pendingRecItems == null) {
				Toast.makeText(RecommendFragment.this.getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
			}
			loading = false;
			busy = false;
			// if not enough results, stop fetching until refresh
			if (pendingRecItems != null && pendingRecItems.size() < 1) {
				loading = true;
				Toast.makeText(RecommendFragment.this.getActivity(), getResources().getString(R.string.no_more), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Paging task for people, started from the people list's onScroll; it passes false where the
	 * first load passes true, and starts from AppState.userRecommendAfter.
	 */
	private Runnable peopleLoadTask = new Runnable() {
		@Override
		public void run() {
			peopleLoading = true;
			busy = true;
			Looper.prepare();
			networkStatus = SocialApi.getNetworkType();
			if (networkStatus == 2) {
				clearList(pendingPeople);
				if (pendingPeople == null) {
					pendingPeople = new ArrayList<UserItem>();
				}
				pendingPeople = SocialApi.fetchRecommendedUsers(RecommendFragment.this.getActivity(), pendingPeople, AppState.userRecommendAfter, peoplePageSize, false);
			}
			final FragmentActivity activity = RecommendFragment.this.getActivity();
			if (!paused && activity != null) {
				activity.runOnUiThread(peopleDoneTask);
			}
		}
	};

	/**
	 * Same rules as recDoneTask: append on a non-empty result, retry after a null one, and stop
	 * paging after an empty one.
	 */
	private Runnable peopleDoneTask = new Runnable() {
		@Override
		public void run() {
			if (networkStatus != 2) {
				Toast.makeText(RecommendFragment.this.getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
			if (networkStatus == 2 && pendingPeople != null && pendingPeople.size() > 0) {
				peopleItems.addAll(pendingPeople);
				for (int i = peopleAdapter.getCount(); i < peopleItems.size(); i++) {
					peopleAdapter.add(peopleItems.get(i));
				}
				peopleAdapter.notifyDataSetChanged();
			} else if (pendingPeople == null) {
				Toast.makeText(RecommendFragment.this.getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
			}
			peopleLoading = false;
			busy = false;
			// if not enough results, stop fetching until refresh
			if (pendingPeople != null && pendingPeople.size() < 1) {
				peopleLoading = true;
				Toast.makeText(RecommendFragment.this.getActivity(), getResources().getString(R.string.no_more_ppl), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Paging task for events, started from the event list's onScroll; it passes false where the
	 * first load passes true, and starts from AppState.eventRecommendAfter.
	 */
	private Runnable eventLoadTask = new Runnable() {
		@Override
		public void run() {
			eventLoading = true;
			busy = true;
			Looper.prepare();
			networkStatus = SocialApi.getNetworkType();
			if (networkStatus == 2) {
				clearList(pendingEvents);
				if (pendingEvents == null) {
					pendingEvents = new ArrayList<EventItem>();
				}
				pendingEvents = SocialApi.fetchRecommendedEvents(RecommendFragment.this.getActivity(), pendingEvents, AppState.eventRecommendAfter, eventPageSize, false);
			}
			final FragmentActivity activity = RecommendFragment.this.getActivity();
			if (!paused && activity != null) {
				activity.runOnUiThread(eventDoneTask);
			}
		}
	};

	/**
	 * Same rules as recDoneTask for events, with its own end-of-list toast.
	 */
	private Runnable eventDoneTask = new Runnable() {
		@Override
		public void run() {
			if (networkStatus != 2) {
				Toast.makeText(RecommendFragment.this.getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
			if (networkStatus == 2 && pendingEvents != null && pendingEvents.size() > 0) {
				eventItems.addAll(pendingEvents);
				for (int i = eventAdapter.getCount(); i < eventItems.size(); i++) {
					eventAdapter.add(eventItems.get(i));
				}
				eventAdapter.notifyDataSetChanged();
			} else if (pendingEvents == null) {
				Toast.makeText(RecommendFragment.this.getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
			}
			eventLoading = false;
			busy = false;
			// if not enough results, stop fetching until refresh
			if (pendingEvents != null && pendingEvents.size() < 1) {
				eventLoading = true;
				Toast.makeText(RecommendFragment.this.getActivity(), getResources().getString(R.string.no_more_event), Toast.LENGTH_SHORT).show();
			}
		}
	};

}
