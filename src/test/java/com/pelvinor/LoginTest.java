/*
 * Drives the sign-in page and the forced password change against the stub server. LoginActivity is
 * opened from the Intent that AccountAuthenticator.addAccount returns, the email and password
 * fields are filled and the sign-in button is clicked. Results are read back from the next started
 * activity, saved preferences, error dialogs, the table file and the server's sessions and users.
 * The seeded accounts behave differently: alice signs in, carol is sent to ChangePswd with code
 * "100", and bob's wrong password fails. The refusal tests compare server state before and after
 * to show no request changed it.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.main.profile.ChangePswd;
import com.pelvinor.utility.AccountAuthenticator;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** LoginActivity as the account authenticator's add-account opens it; the forced password change. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    @Test
    public void addAccountOpensLoginAndSigningInOpensMain() throws Exception {
        // startApp calls startServer again, which returns this same server because it is kept once
        // created.
        StubServer server = Host.startServer();
        Host.startApp();
        LoginActivity login = openLogin();
        signIn(login, "alice@example.com", "alice-pass");
        Host.screenshot(login, "login");
        Intent next = Host.waitForStartedActivity(20000);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertEquals(server.userId("alice@example.com"), PreferenceUtils.getUserId());
        // The token kept on the device must be a live server session that maps to the same user
        // id.
        assertEquals(PreferenceUtils.getUserId(), server.state().sessions.get(PreferenceUtils.getToken()));
        // the sign-in thread starts Main, then finishes the page
        assertTrue(Host.idleUntil(5000, login::isFinishing));
    }

    @Test
    public void serverAskingForANewPasswordOpensChangePswdThenMain() throws Exception {
        StubServer server = Host.startServer();
        Host.startApp();
        signIn(openLogin(), "carol@example.com", "carol-pass");
        Intent change = Host.waitForStartedActivity(20000);
        assertEquals(ChangePswd.class.getName(), change.getComponent().getClassName());
        assertEquals("100", change.getStringExtra("code"));
        // ChangePswd is built from the very Intent LoginActivity started, so it gets the typed
        // password and the code as extras.
        ChangePswd page = Robolectric.buildActivity(ChangePswd.class, change).setup().get();
        assertEquals("carol-pass", ((EditText) page.findViewById(R.id.oldPswd)).getText().toString());
        ((EditText) page.findViewById(R.id.newPswd)).setText("carol-new-pass");
        ((EditText) page.findViewById(R.id.retypePswd)).setText("carol-new-pass");
        Host.screenshot(page, "login-change-password");
        page.findViewById(R.id.change_pswd).performClick();
        Intent next = Host.waitForStartedActivity(20000);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // the new password now signs in plainly
        signIn(openLogin(), "carol@example.com", "carol-new-pass");
        // Going straight to Main, with no ChangePswd this time, shows the server kept the new
        // password.
        assertEquals(Main.class.getName(), Host.waitForStartedActivity(20000).getComponent().getClassName());
        assertEquals(server.userId("carol@example.com"), PreferenceUtils.getUserId());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndCountsTheFailure() throws Exception {
        Host.startServer();
        // bob signed in on this phone before, on server list 1
        AppFileUtil.saveUserLocation("bob@example.com", "1");
        LoginActivity login = openLogin();
        signIn(login, "bob@example.com", "not-bobs-pass");
        assertTrue(Host.idleUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.login_error), shadowOf(dialog).getMessage().toString());
        // One wrong password leaves failCount at 1 in the table file, and then half a second
        // passes with no activity started.
        assertTrue(AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "table").contains("\"failCount\":1"));
        assertNull(Host.waitForStartedActivity(500));
    }

    @Test
    public void badEmailOrShortPasswordIsRefusedBeforeAnyRequest() throws Exception {
        StubServer server = Host.startServer();
        // The session count is taken first, so a request made by either refused attempt would show
        // up as a new session.
        int sessions = server.state().sessions.size();
        LoginActivity login = openLogin();
        signIn(login, "alice.example.com", "alice-pass");
        // The dialog is checked right after the click with no idling, so the email check runs on
        // the click itself.
        assertEquals(login.getString(R.string.invalid_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        signIn(login, "alice@example.com", "12345");
        assertEquals(login.getString(R.string.invalid_pswd), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Idling gives any stray background sign-in time to reach the server before the count is
        // compared.
        Host.idle(1000);
        assertEquals(sessions, server.state().sessions.size());
    }

    @Test
    public void changePswdRefusesADifferentRetypeBeforeAnyRequest() throws Exception {
        StubServer server = Host.startServer();
        // as LoginActivity opens it for code 100
        Intent change = new Intent(RuntimeEnvironment.getApplication(), ChangePswd.class).putExtra("pswd", "carol-pass").putExtra("code", "100");
        ChangePswd page = Robolectric.buildActivity(ChangePswd.class, change).setup().get();
        ((EditText) page.findViewById(R.id.newPswd)).setText("carol-new-pass");
        ((EditText) page.findViewById(R.id.retypePswd)).setText("carol-other-pass");
        page.findViewById(R.id.change_pswd).performClick();
        assertEquals(page.getString(R.string.invalid_same_pswd), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.idle(500);
        // The user's mustChangePwd flag still being true shows that no change request reached the
        // server.
        assertTrue(server.state().users.get(server.userId("carol@example.com")).mustChangePwd);
        assertNull(Host.waitForStartedActivity(500));
    }

    /** The host's part (after the app has started once): the system's "Add account" asks the authenticator and starts the Intent it returns. */
    static LoginActivity openLogin() throws Exception {
        // Only the account type is passed; the response, token type, features and options are all
        // null.
        Bundle result = new AccountAuthenticator(RuntimeEnvironment.getApplication()).addAccount(null, "com.pelvinor", null, null, null);
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.user_entry)).setText(email);
        ((EditText) login.findViewById(R.id.pswd_entry)).setText(password);
        login.findViewById(R.id.signin_entry).performClick();
    }
}
