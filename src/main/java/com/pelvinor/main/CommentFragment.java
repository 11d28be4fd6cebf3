/*
 * Shows the comments of one share or event in a list, loading the newest page first and older
 * pages when the user scrolls to the top, and lets the user post a new comment. loadComments
 * fetches the last page on a worker thread and appends it on the UI thread; the scroll listener
 * starts loadMoreTask, whose result refreshTask puts in front of the existing comments. The fields
 * newComments, offset, savedOffset and networkStatus are written on worker threads and read on the
 * UI thread. isLoading guards against overlapping page loads, and isDestroyed stops results being
 * posted after the view is torn down.
 */
package com.pelvinor.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.main.profile.ProfileFragment;
import com.pelvinor.model.CommentItem;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.TabBarVisibility;
import com.pelvinor.view.adapter.CommentAdapter;

import java.util.ArrayList;

public class CommentFragment extends Fragment {
	private Main mainActivity;
	private RelativeLayout navbar;
	/**
	 * Backing list of the adapter, oldest comment first; pages are prepended to it or appended to
	 * it, never replaced by a new list.
	 */
	private ArrayList<CommentItem> comments;
	/**
	 * Batch returned by the latest fetch; SocialApi.loadComments may return null, which the UI
	 * callbacks treat as a server failure.
	 */
	private ArrayList<CommentItem> newComments;
	private Button postButton;
	private ProgressBar progressBar;
	private EditText inputEdit;
	private String shareId;
	private String eventId;
	private String imageId;
	private String commentNum;
	private View headerView;
	/**
	 * Total number of comments on the server; paging stops once the list holds this many.
	 */
	private int commentCount;
	private ListView listView;
	private CommentAdapter commentAdapter;
	private String groupId;
	private int position;
	private boolean softInputOnOpen;
	/**
	 * While true, the scroll listener starts no new page load; it is left true for good once every
	 * comment is loaded.
	 */
	private boolean isLoading;
	/**
	 * Index of the oldest loaded comment on the server; savedOffset keeps the previous value so a
	 * failed load can be rolled back.
	 */
	private int offset;
	private int savedOffset;
	private AlertDialog dialog;
	private int networkStatus;
	private String postResponse;
	private final String commentTag = "Comment";
	private final int maxComments = 200;
	private final int pageSize = 10;
	/**
	 * Checked by worker threads before they post back, so callbacks do not run after
	 * onDestroyView.
	 */
	private boolean isDestroyed = false;
	/**
	 * Blocks a second post until the response to the first has been handled.
	 */
	private boolean isPosting = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.comment, container, false);

		Bundle data = getArguments();
		groupId = data.getString("group");
		shareId = data.getString("shareid");
		eventId = data.getString("eventId");
		imageId = data.getString("imageid");
		commentNum = data.getString("commentnum");
		position = data.getInt("position", -1);
		softInputOnOpen = data.getBoolean("softInput", true);

		// An empty count string means no comments; any other value must be a parsable integer.
		if (commentNum.length() > 0)
			commentCount = Integer.parseInt(commentNum);
		else
			commentCount = 0;

		// Main is the parent of the hosting activity; its tab widget stays hidden while this
		// screen is shown and is restored in onPause.
		mainActivity = (Main) getActivity().getParent();
		mainActivity.getTabWidget().setVisibility(View.GONE);

		dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.setTitle(getResources().getString(R.string.comment));

		// Set before the list exists so the scroll listener cannot start an older-page load before
		// the first page arrives.
		isLoading = true;
		isDestroyed = false;

		bindViews(view);
		setupPostButton();

		loadComments();

		// set soft input mode
		getActivity().getParent().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// hide main tab bar
		TabBarVisibility.setTabBarVisible(false);

		return view;
	}

	private void bindViews(View v) {
		navbar = (RelativeLayout) v.findViewById(R.id.navbar);
		postButton = (Button) v.findViewById(R.id.post_comment);
		listView = (ListView) v.findViewById(R.id.list_comment);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar_comment);
		comments = new ArrayList<CommentItem>();

		inputEdit = (EditText) v.findViewById(R.id.input_comment);

		headerView = ((LayoutInflater) getActivity().getSystemService("layout_inflater")).inflate(R.layout.cmt_header,
				null, false);

		// Opening the keyboard at once is controlled by the "softInput" argument, which defaults
		// to true.
		if (softInputOnOpen) {
			// show soft input if needed
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the header row, so the header count is subtracted to index
				// comments; with one header, position 3 maps to comments index 2.
				int offset = listView.getHeaderViewsCount();
				// the header row holds no comment
				if (position < offset)
					return;
				Bundle data = new Bundle();
				data.putString("group", groupId);
				data.putString("userIdTarget", comments.get(position - offset).getId());
				ProfileFragment fragment = new ProfileFragment();
				fragment.setArguments(data);
				UiHelper.notifyFragmentTab(fragment, groupId);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// what is the bottom item that is visible
				int lastInScreen = firstVisibleItem + visibleItemCount;

				// load older comments once the top is reached and not already loading
				if ((firstVisibleItem == 0) && (!isLoading)) {
					isLoading = true;

					Thread thread = new Thread(null, loadMoreTask);
					thread.start();
				}
			}
		});

		commentAdapter = new CommentAdapter(getActivity(), R.layout.listitem_comment, comments);

		listView.addHeaderView(headerView);
		listView.setAdapter(commentAdapter);
	}

	/**
	 * Moves offset back by one page and fetches it. With 25 comments the first page starts at 15;
	 * this task then asks for offset 5 limit 10, then offset -5 is clamped to 0 and the limit
	 * becomes the saved 5, so no comment is fetched twice.
	 */
	private Runnable loadMoreTask = new Runnable() {

		public void run() {
			isLoading = true;

			Looper.prepare();
			networkStatus = SocialApi.getNetworkType();
			// Without a network the stale batch is emptied so refreshTask adds nothing and offset
			// stays unchanged.
			if (networkStatus != 2 && newComments != null)
				newComments.clear();
			if (networkStatus == 2) {
				savedOffset = offset;
				offset = offset - pageSize;
				int limit = pageSize;

				if (offset < 0) {
					offset = 0;
					limit = savedOffset;
				}

				if (newComments != null && !newComments.isEmpty())
					newComments.clear();

				if (newComments == null)
					newComments = new ArrayList<CommentItem>();
				newComments = SocialApi.loadComments(getActivity(), newComments, shareId, eventId, "", offset, limit);
			}
			// refreshTask always runs on the UI thread, even when no request was made, so it can
			// show the error and clear isLoading.
			if (!isDestroyed)
				getActivity().runOnUiThread(refreshTask);
		}
	};

	private Runnable refreshTask = new Runnable() {

		public void run() {
			if (networkStatus != 2) {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			}
			if (newComments != null && newComments.size() > 0) {
				int count = newComments.size();
				// The new batch goes first, then the current comments, to keep the list oldest
				// first.
				newComments.addAll(comments);
				comments.clear();
				comments.addAll(newComments);
				commentAdapter.notifyDataSetChanged();
				// Position count + 1 skips the header and the count new rows, so the comment that
				// was on top before stays in view.
				listView.setSelection(count + 1);
			} else if (newComments == null) {
				// A null batch means the request failed, so offset returns to its previous value
				// and the same page is requested next time.
				offset = savedOffset;
				Toast.makeText(getActivity(), getResources().getString(R.string.no_server), Toast.LENGTH_LONG).show();
			}
			isLoading = false;

			// Once every comment is loaded, isLoading stays true and the header is removed, which
			// ends further paging.
			if (comments == null || comments.size() >= commentCount) {
				isLoading = true;
				listView.removeHeaderView(headerView);
			}
		}
	};

	private String getInputText() {
		return inputEdit.getText().toString();
	}

	/**
	 * Loads the newest page, starting at commentCount minus pageSize; with 25 comments it asks for
	 * offset 15, limit 10.
	 */
	private void loadComments() {
		isLoading = true;
		progressBar.setVisibility(View.VISIBLE);

		// With more than three comments the navbar is hidden to leave room for the list.
		if (commentCount > 3)
			navbar.setVisibility(View.GONE);

		Thread thread = new Thread() {

			public void run() {
				try {
					sleep(150);
				} catch (InterruptedException e) {
				}

				Looper.prepare();
				networkStatus = SocialApi.getNetworkType();
				if (networkStatus == 2) {
					newComments = new ArrayList<CommentItem>();
					offset = commentCount - pageSize;
					if (offset < 0)
						offset = 0;

					newComments = SocialApi.loadComments(getActivity(), newComments, shareId, eventId, "", offset,
							pageSize);
				}
				if (!isDestroyed) {
					getActivity().runOnUiThread(new Runnable() {

						public void run() {
							if (networkStatus != 2) {
								Toast.makeText(getActivity(), getResources().getString(R.string.no_network),
										Toast.LENGTH_LONG).show();
								listView.removeHeaderView(headerView);
							}
							if (newComments == null) {
								Toast.makeText(getActivity(), getResources().getString(R.string.no_server),
										Toast.LENGTH_LONG).show();
								listView.removeHeaderView(headerView);
							} else if (newComments != null) {
								comments.addAll(newComments);

								commentAdapter.notifyDataSetChanged();

								listView.setSelection(commentAdapter.getCount() - 1);
								isLoading = false;

								// A first page shorter than pageSize, or one that already holds
								// every comment, means there is nothing older to load.
								if ((comments.size() < pageSize) || (comments.size() == commentCount)) {
									isLoading = true;
									listView.removeHeaderView(headerView);
								}

							}
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		};
		thread.start();
	}

	public void setupPostButton() {
		postButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Posting needs no request in flight, getNetworkType() returning 2 and non-empty
				// input text.
				if (!isPosting)
					if (SocialApi.getNetworkType() == 2) {
						if (getInputText().length() > 0) {
							isPosting = true;
							listView.setVisibility(View.INVISIBLE);
							progressBar.setVisibility(View.VISIBLE);

							Thread thread = new Thread() {
								public void run() {
									postResponse = SocialApi.addComment(shareId, eventId, imageId, getInputText());
									if (!isDestroyed) {
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												listView.setVisibility(View.VISIBLE);
												progressBar.setVisibility(View.GONE);
												if (!postResponse.startsWith("Error:")) {
													if (postResponse.length() > 0) {
														// The reply is semicolon-separated: code "0" means
														// success with the new total in the third field,
														// "401" an expired session, and any other code
														// carries a message in the second field.
														String[] tokens = postResponse.split(";");
														if (tokens[0].equals("0")) {
															// After a successful post the list is cleared and
															// the last page reloaded using the total the server
															// returned.
															comments.removeAll(comments);
															commentCount = Integer.parseInt(tokens[2]);
															loadComments();

															inputEdit.getEditableText().clear();

															listView.requestFocusFromTouch();
															listView.setSelection(commentAdapter.getCount() - 1);
															inputEdit.requestFocusFromTouch();

														} else if (tokens[0].equals("401")) {
															UiHelper.handleSessionExpired(getActivity().getParent());
														} else
															UiHelper.showDialogWithText(getResources(), dialog,
																	tokens[1]);
													} else
														Toast.makeText(getActivity(),
																getResources().getString(R.string.no_server),
																Toast.LENGTH_SHORT).show();
												} else
													UiHelper.showErrorToast(getActivity().getParent(),
															"Write image comment", postResponse);
												// Reset after every outcome so the user can post
												// again.
												isPosting = false;
											}
										});
									}
								}
							};
							thread.start();
						}
					} else
						UiHelper.showDialogWithResId(getResources(), dialog, R.string.no_network);
			}
		});
	}

	public void onPause() {
		super.onPause();

		// show main tab bar
		mainActivity.getTabWidget().setVisibility(View.VISIBLE);

		// hide soft input
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
	}

	public void onResume() {
		super.onResume();

		// hide main tab bar
		mainActivity.getTabWidget().setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {
		// Set before the superclass call so worker threads that finish afterwards skip their UI
		// callbacks.
		isDestroyed = true;
		super.onDestroyView();
	}
}
