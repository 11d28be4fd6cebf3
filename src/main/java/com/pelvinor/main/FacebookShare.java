/*
 * Shows a photo with an editable message and posts the message, with a link, to the signed-in
 * user's Facebook feed through the Graph API "me/feed" endpoint. onCreate reads the photo, link
 * and message from the launching intent and opens or reopens the active session. UiLifecycleHelper
 * routes session changes to onSessionStateChanged. A post click records a pending action. It runs
 * at once if the session already holds publish_actions; otherwise it runs after a
 * publish-permission request updates the token. The pending action survives recreation through the
 * saved-instance bundle, and the post button is enabled only while the active session is open.
 */
package com.pelvinor.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.BaseActivity;
import com.pelvinor.utility.UiHelper;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

public class FacebookShare extends BaseActivity {
	/**
	 * Set to this activity in onCreate and onResume, and reset to null in onDestroy.
	 */
	public static FacebookShare current = null;

	/**
	 * The action to carry out once publish permission is held; NONE means nothing is waiting.
	 */
	private static enum PendingAction {
		NONE, POST_PHOTO
	}

	private String photoId;
	private String bigUrl;
	private String link;
	private String comments;

	private FacebookDialog.Callback dialogCallback;

	private UiLifecycleHelper uiHelper;
	private ProgressBar progressBar;
	private Button postButton;
	private ImageView imageView;
	private EditText commentsField;
	/**
	 * Bundle key under which onSaveInstanceState stores the pending action's name and onCreate
	 * reads it back.
	 */
	private final String pendingKey = "com.facebook.samples.hellofacebook:PendingAction";
	private PendingAction pendingAction = PendingAction.NONE;
	/**
	 * sessionCallback is handed to uiHelper and forwards every state change to
	 * onSessionStateChanged; silentCallback ignores changes and is only passed when the session is
	 * opened in onCreate.
	 */
	private Session.StatusCallback sessionCallback, silentCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		current = this;

		sessionCallback = new Session.StatusCallback() {
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChanged(session, state, exception);
			}
		};
		silentCallback = new Session.StatusCallback() {
			public void call(Session session, SessionState state, Exception exception) {
			}
		};

		// uiHelper must get each lifecycle call made below (create, resume, pause, save, activity
		// result, destroy) so its session tracking stays in step with this activity.
		uiHelper = new UiLifecycleHelper(this, sessionCallback);
		uiHelper.onCreate(savedInstanceState);

		// bigurl and id choose the preview image, comments pre-fills the message, and link is sent
		// with the post; any of them may be absent.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			bigUrl = bundle.getString("bigurl");
			photoId = bundle.getString("id");
			if (bundle.containsKey("comments"))
				comments = bundle.getString("comments");
			link = bundle.getString("link");
		}

		if (savedInstanceState != null) {
			// Restores the action that was waiting for permission before the activity was
			// recreated.
			pendingAction = PendingAction.valueOf(savedInstanceState.getString(pendingKey));
		}

		setContentView(R.layout.fb_share);

		Session session = Session.getActiveSession();
		// A session that is neither opened nor closed is opened for reading here; otherwise
		// openActiveSession is called with login UI allowed.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setCallback(silentCallback));
		} else {
			Session.openActiveSession(this, true, silentCallback);
		}

		postButton = (Button) findViewById(R.id.postPhotoButton);
		postButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onPostClicked();
			}
		});

		imageView = (ImageView) findViewById(R.id.image);
		// When both id and bigurl are given, both loads target the same ImageView and the bigurl
		// load is started second.
		if (photoId != null && !photoId.isEmpty()) {
			UiHelper.loadImage(false, photoId, imageView, "local");
		}
		if (bigUrl != null && !bigUrl.isEmpty()) {
			UiHelper.loadImage(false, bigUrl, imageView, "");
		}

		commentsField = (EditText) findViewById(R.id.comments);
		if (comments != null) {
			commentsField.setText(comments);
		}

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// uiHelper.onActivityResult passes native Facebook dialog results here; both outcomes are
		// ignored.
		dialogCallback = new FacebookDialog.Callback() {
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			}

			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();

		current = this;

		uiHelper.onResume();
		AppEventsLogger.activateApp(this);

		// Re-checks the session on each resume, since it may have opened or closed while the
		// screen was hidden.
		updatePostButton();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		uiHelper.onSaveInstanceState(bundle);

		bundle.putString(pendingKey, pendingAction.name());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		current = null;

		super.onDestroy();
		uiHelper.onDestroy();
	}

	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		// A cancelled or refused authorization while a post is waiting drops the post and tells
		// the user. A token update, which follows a granted publish-permission request, runs the
		// waiting action.
		if (pendingAction != PendingAction.NONE
				&& (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
			new AlertDialog.Builder(this).setTitle("Canceled").setMessage("Permission not granted")
					.setPositiveButton(R.string.ok, null).show();
			pendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			handlePendingAction();
		}

		updatePostButton();
	}

	private void updatePostButton() {
		Session session = Session.getActiveSession();
		boolean enableButtons = ((session != null) && session.isOpened());

		postButton.setEnabled(enableButtons);
	}

	private void handlePendingAction() {
		// The pending action is cleared before dispatching so that a repeated callback cannot post
		// twice, and so that postPhoto can park POST_PHOTO again if permission is still missing.
		PendingAction previouslyPendingAction = pendingAction;

		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
		case POST_PHOTO:
			postPhoto();
			break;
		case NONE:
			break;
		}
	}

	private void onPostClicked() {
		// Login UI is not allowed here, so when there is no active session the click does nothing.
		requestPostPermission(PendingAction.POST_PHOTO, false);
	}

	private void postPhoto() {
		// Without publish_actions the post is not sent; it is only parked as pending for the next
		// token update.
		if (hasPublishPermission()) {
			Bundle params = new Bundle();
			// The message comes from the text field, the description comes from share_msg, and the
			// link is taken from the intent extras as given.
			params.putString("message", commentsField.getText().toString());
			params.putString("caption", "https://play.google.com/store/apps/details?id=com.pelvinor");
			params.putString("description", getString(R.string.share_msg));
			params.putString("link", link);

			Request request = new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST,
					new Request.Callback() {
						// Success shows a toast and closes the screen. Failure keeps the screen
						// open and shows the Graph error message, so the user can try again.
						public void onCompleted(Response response) {
							if (response.getError() == null) {
								Toast.makeText(FacebookShare.this, getString(R.string.upload_success),
										Toast.LENGTH_SHORT).show();
								progressBar.setVisibility(View.GONE);
								finish();
							} else {
								progressBar.setVisibility(View.GONE);
								Toast.makeText(FacebookShare.this, response.getError().getErrorMessage(),
										Toast.LENGTH_SHORT).show();
							}
						}
					});

			// Progress is shown before the asynchronous send, and the callback hides it on both
			// paths.
			progressBar.setVisibility(View.VISIBLE);
			request.executeAsync();
		} else {
			pendingAction = PendingAction.POST_PHOTO;
		}
	}

	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		// True only when the active session's granted permission list contains publish_actions.
		return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * Records the action and runs it at once if publish_actions is already held. For an open
	 * session without it, requests the permission and leaves the action to onSessionStateChanged.
	 */
	private void requestPostPermission(PendingAction action, boolean allowLoginUI) {
		Session session = Session.getActiveSession();
		if (session != null) {
			pendingAction = action;
			if (hasPublishPermission()) {
				// We can do the action right away.
				handlePendingAction();
				return;
			}
			if (session.isOpened()) {
				// the session callback runs the pending action once the token is updated
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this,
						"publish_actions"));
				return;
			}
		}
		// Reached when the session is null, or present but neither open nor holding the
		// permission. With allowLoginUI the action is dispatched anyway, and postPhoto parks it
		// again if permission is still missing.
		if (allowLoginUI) {
			pendingAction = action;
			handlePendingAction();
		}
	}
}
