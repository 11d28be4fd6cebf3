package com.pelvinor.main.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.base.Application;
import com.pelvinor.main.Main;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;

/**
 * <p>
 * Change Password page
 * 
 */
@Deprecated
public class ChangePswd extends Activity
{
    /**
     * Static handle to the live page. It is set in onCreate and onResume and cleared in onDestroy,
     * so it is null whenever no instance exists.
     */
    public static ChangePswd instance = null;
    private Button changeButton;
    private EditText oldPswd;
    private EditText newPswd;
    private EditText retypePswd;
    private String groupName;
    private ProgressBar progressBar;
    private String pswdExtra;
    private String statusCode;
    private AlertDialog dialog;
    private int networkState;
    /**
     * The worker thread writes this and the UI thread reads it. It starts empty so that a read
     * before any reply sees zero length.
     */
    private String serverResponse = "";
    /**
     * Set in onPause and cleared in onResume. The UI callback checks it before handling the
     * result, so a reply that arrives while paused is kept and handled in onResume.
     */
    private boolean paused = false;
    /** Result callback that arrived while paused; run and cleared in onResume. */
    private Runnable pendingResult = null;
    /** True while a change password request is running. Only used on the UI thread. */
    private boolean changing = false;

    /*
     * Change password page destroy activity
     */
    @Override
    public void onDestroy()
    {
        // Cleared first so the static handle never points at a page that is being destroyed.
        instance = null;
        if (Application.getInstance() != null) {
            Application.currentActivity = null;
        }
        super.onDestroy();
    }

    /*
     * Change password page create activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if (Application.getInstance() != null) {
            Application.currentActivity = this;
        }
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        instance = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set Layout
        setContentView(R.layout.change_pswd);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_change_pswd);
        initButton();
        initEditTexts();

        // Get intent extra and status code if any
        Intent intent = getIntent();
        groupName = intent.getStringExtra("group");
        pswdExtra = intent.getStringExtra("pswd");
        statusCode = intent.getStringExtra("code");
        initButtonListener();

        // Pre-fill old password when opened with status code 100
        if (statusCode != null && statusCode.equals("100")) {
            // Open keyboard to new password field
            newPswd.requestFocus();
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly; submitChange
            // hides it again before sending the request.
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            // Only the code "100" flow pre-fills the old password from the "pswd" extra; otherwise
            // the user types it.
            oldPswd.setText(pswdExtra); // pre-filled old password field
        }
    }

    private void initButton()
    {
        changeButton = (Button) findViewById(R.id.change_pswd);
    }

    private void initEditTexts()
    {
        oldPswd = (EditText) findViewById(R.id.oldPswd);
        newPswd = (EditText) findViewById(R.id.newPswd);
        retypePswd = (EditText) findViewById(R.id.retypePswd);
        // Done on the last field submits the same way as the button. Other actions return false
        // and keep their default handling.
        retypePswd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitChange();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private String getOldPswd()
    {
        return oldPswd.getText().toString();
    }

    private String getNewPswd()
    {
        return newPswd.getText().toString();
    }

    private String getRetypePswd()
    {
        return retypePswd.getText().toString();
    }

    /*
     * Button on click listener
     */
    private void initButtonListener()
    {
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView)
            {
                submitChange();
            }
        });
    }

    /*
     * Override OS Back key press
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is swallowed only when the page was opened with code "100". Returning true consumes
        // the key, so Back cannot leave the page in that flow.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Disable OS back key when opened with status code 100
            if (statusCode == null || !statusCode.equals("100")) {
                return super.onKeyDown(keyCode, event);
            } else {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * <p>
     * On pause, mark paused as true. The UI callback of the running
     * thread is then deferred until the activity resumes.
     * </p>
     */
    @Override
    protected void onPause()
    {
        paused = true;
        if (Application.getInstance() != null) {
            Application.getInstance().setCurrentActivity(null);
        }
        super.onPause();
    }

    /**
     * <p>
     * On resume, clear the paused flag and handle a reply that came while paused.
     * </p>
     */
    @Override
    protected void onResume()
    {
        paused = false;
        instance = this;
        if (Application.getInstance() != null) {
            Application.getInstance().setCurrentActivity(this);
        }
        super.onResume();
        if (pendingResult != null) {
            Runnable result = pendingResult;
            pendingResult = null;
            result.run();
        }
    }

    private void submitChange()
    {
        if (changing) {
            return;
        }
        // In the code "100" flow the dialog is owned by this activity. Otherwise it is built on
        // the parent activity returned by getParent().
        if (statusCode != null && statusCode.equals("100")) {
            dialog = new AlertDialog.Builder(ChangePswd.this).create();
        } else {
            dialog = new AlertDialog.Builder(this.getParent()).create();
        }
        dialog.setTitle(getResources().getString(R.string.changePswd));

        // Check Network Connection
        networkState = SocialApi.getNetworkType();
        // Only network type 2 proceeds. Any other value shows the no-network toast and sends
        // nothing.
        if (networkState == 2) {
            // Old and new password validation
            if (getOldPswd().length() > 5
                    && getNewPswd().length() > 5) {
                // Retype password validation
                if (getRetypePswd().length() > 5) {
                    // New and retyped password must match
                    if (getNewPswd().equals(getRetypePswd())) {
                        // The keyboard is hidden for all three fields because any of them may hold
                        // focus.
                        progressBar.setVisibility(View.VISIBLE);
                        changing = true;
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(oldPswd.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(newPswd.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(retypePswd.getWindowToken(), 0);

                        /* Change password task */
                        Thread change = new Thread() {
                            @Override
                            public void run()
                            {
							    //
                                // Social API Call
                                //
							    serverResponse = SocialApi.changePassword(ChangePswd.this,
							            getOldPswd(), getNewPswd());
	                            // The request runs on the worker thread and reads the fields from
	                            // there. If the page is paused when the reply arrives, the result
	                            // is kept and handled in onResume.
	                            {
	                                runOnUiThread(new Runnable() {
	                                    @Override
	                                    public void run()
	                                    {
	                                        if (paused) {
	                                            pendingResult = this;
	                                            return;
	                                        }
	                                        // If API did not return an error
	                                        if (!serverResponse.startsWith("Error:")) {
	                                            // If returns valid response
	                                            if (serverResponse.length() > 0) {
	                                                // Split serverResponse by delimiter
	                                                // then handle accordingly
	                                                String[] tmp = serverResponse.split(";");
	                                                // The reply is ';'-separated with a status first:
	                                                // "0" is success, "401" is session expired, and
	                                                // anything else shows the second field as the
	                                                // message.
	                                                if (tmp[0].equals("0")) { // Success
	                                                    // On success, the code "100" flow moves on to Main
	                                                    // and finishes this page; the normal flow shows a
	                                                    // dialog and then goes back.
	                                                    if (statusCode != null
	                                                            && statusCode.equals("100")) {
	                                                        Toast.makeText(
	                                                                ChangePswd.this,
	                                                                getResources()
	                                                                        .getString(
	                                                                                R.string.saved_password),
	                                                                Toast.LENGTH_SHORT).show();
	                                                        // Proceed to main page
	                                                        Intent intent = new Intent(
	                                                                ChangePswd.this, Main.class);
	                                                        // overridePendingTransition must come right after
	                                                        // startActivity for the fade to apply to this
	                                                        // transition.
	                                                        startActivity(intent);
	                                                        overridePendingTransition(
	                                                                R.anim.fade_in, R.anim.fade_out);
	                                                        finish();
	                                                    } else {
	                                                        UiHelper.showDialogResThenBack(
	                                                                ChangePswd.this, dialog,
	                                                                R.string.saved_password);
	                                                    }
	                                                } else if (tmp[0].equals("401")) { // Session Expired
	                                                    // Session expiry is handled on this page in the code
	                                                    // "100" flow, otherwise on the parent activity.
	                                                    if (statusCode != null
	                                                            && statusCode.equals("100")) {
	                                                        UiHelper.handleSessionExpired(ChangePswd.this);
	                                                    } else {
	                                                        UiHelper.handleSessionExpired(getParent());
	                                                    }
	                                                } else { // Other Error
	                                                    UiHelper.showDialogWithText(
	                                                            getResources(), dialog, tmp[1]);
	                                                }
	                                            } else {
	                                                // An empty reply without the "Error:" prefix is
	                                                // reported as no server response.
	                                                Toast.makeText(ChangePswd.this,
	                                                        getResources().getString(
	                                                                R.string.no_server),
	                                                        Toast.LENGTH_SHORT).show();
	                                            }
	                                        } else { // Error
	                                            // Replies starting with "Error:" are shown as they
	                                            // are, on this page or the parent depending on the
	                                            // flow.
	                                            if (statusCode != null
	                                                    && statusCode.equals("100")) {
	                                                UiHelper.showErrorToast(ChangePswd.this,
	                                                        "Change Password", serverResponse);
	                                            } else {
	                                                UiHelper.showErrorToast(getParent(),
	                                                        "Change Password", serverResponse);
	                                            }
	                                        }
	                                        // Reached for every reply outcome; a reply that came
	                                        // while paused gets here on resume.
	                                        progressBar.setVisibility(View.INVISIBLE);
	                                        changing = false;
	                                    }
	                                });
	                            }
                            }
                        };
                        change.start();
                    } else { // If New Password != Retype Password
                        // Set Invalid Text and Prompt Dialog
                        UiHelper.showDialogWithResId(getResources(), dialog,
                                R.string.invalid_same_pswd);
                    }
                } else { // If Retype Password invalid
                    // Set Invalid Text and Prompt Dialog
                    UiHelper.showDialogWithResId(getResources(), dialog, R.string.invalid_pswd);
                }
            } else { // If Old or New Password invalid
                // Set Invalid Text and Prompt Dialog
                UiHelper.showDialogWithResId(getResources(), dialog, R.string.invalid_pswd);
            }
        } else {
            // Without a network nothing is sent and the progress bar is not shown.
            Toast.makeText(ChangePswd.this,
                    getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }
    }

}
