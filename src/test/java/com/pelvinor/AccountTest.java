/*
 * Robolectric tests of the account flows, each run against a stub server. They cover
 * forgot-password for a known user, an unknown user and no server; an expired session; retrieving
 * an account with a mailed code or a wrong one; and trial mode started by an intent extra. Each
 * test starts the server, when it uses one, before Host.startApp, so the app's first requests
 * reach it. Assertions read what the app stored through PreferenceUtils and what the server
 * recorded in its mails, codes, users and device accounts. The helpers ask, openCodeStep and
 * okWarning wrap repeated UI steps, and okWarning must follow a click that has just shown the
 * retrieve warning.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvinor.main.Main;
import com.pelvinor.main.RecommendFA;
import com.pelvinor.main.profile.MeFA;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 6, 8, 9, 10: forgot password, session expired, retrieve an account, guest (trial) mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    @Test
    public void forgotPasswordMailsATemporaryPasswordAndGoesBack() throws Exception {
        StubServer server = Host.startServer();
        Host.startApp();
        // The login screen comes from LoginTest's helper, so the forgot-password entry is reached
        // the way a user reaches it.
        LoginActivity login = LoginTest.openLogin();
        login.findViewById(R.id.forgetpswd_entry).performClick();
        // The Intent the login screen started is taken from Host and used to build
        // ForgetPswdActivity, so the activity gets the same extras it would get on a device.
        ForgetPswdActivity forgot = Robolectric.buildActivity(ForgetPswdActivity.class, Host.waitForStartedActivity(1000)).setup().get();
        AlertDialog sent = ask(forgot, "alice@example.com");
        assertEquals(forgot.getString(R.string.email_sent), shadowOf(sent).getMessage().toString());
        // The server keeps the mail it was asked to send, so the test can check that a temporary
        // password went to that address.
        assertTrue(server.lastMail("alice@example.com").contains("temporary password"));
        Host.screenshot(sent, "account-forgot-sent");
        // Pressing OK on the "sent" dialog should close the screen; the short idle lets the
        // click's work run before isFinishing is checked.
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordForAnUnknownUser() throws Exception {
        Host.startServer();
        Host.startApp();
        // No login screen is needed here, since only the server's answer for an address it doesn't
        // know is being checked.
        ForgetPswdActivity forgot = Robolectric.buildActivity(ForgetPswdActivity.class).setup().get();
        AlertDialog answer = ask(forgot, "nobody@example.com");
        assertEquals(forgot.getString(R.string.user_not_exist), shadowOf(answer).getMessage().toString());
    }

    @Test
    public void forgotPasswordWithNoServer() throws Exception {
        Host.startApp();
        // The server is stopped and Host's reference cleared so the request cannot be answered;
        // this failure shows a toast, not a dialog.
        Host.server.stop();
        Host.server = null;
        ForgetPswdActivity forgot = Robolectric.buildActivity(ForgetPswdActivity.class).setup().get();
        ((EditText) forgot.findViewById(R.id.email_forgetPswd)).setText("alice@example.com");
        forgot.findViewById(R.id.getPswd_forgetPswd).performClick();
        // The request has to fail first, so the test waits until any toast has appeared and only
        // then compares its text.
        assertTrue(Host.idleUntil(20000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(forgot.getString(R.string.no_server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredSessionShowsTheDialogClearsTheSessionAndRestarts() throws Exception {
        StubServer server = Host.startServer();
        Main main = Host.startApp();
        // A guest logon stores a non-empty user id; the session can only be expired once that id
        // exists.
        assertTrue(Host.idleUntil(20000, () -> !PreferenceUtils.getUserId().isEmpty()));
        // From here on the server answers this user's requests as having an expired session.
        server.expireSessions(PreferenceUtils.getUserId());
        Host.waitForStartedActivity(100); // nothing else pending before the restart below
        // Opening recommendations sends a request that now gets the expired-session answer and
        // shows the dialog.
        RecommendFA.current.findViewById(R.id.ppl_rec).performClick();
        assertTrue(Host.idleUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.token_expired), shadowOf(expired).getMessage().toString());
        Host.screenshot(expired, "account-session-expired");
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // The stored user id must be empty after OK, so the next start logs on afresh.
        assertEquals("", PreferenceUtils.getString("userId", "ProfileConstantsInfo"));
        assertTrue(main.isFinishing());
        // After Main finishes, the app restarts at CyPhySocial, which is the next activity Host
        // reports as started.
        assertEquals(CyPhySocial.class.getName(), Host.waitForStartedActivity(1000).getComponent().getClassName());
    }

    @Test
    public void retrieveAnAccountWithTheMailedCode() throws Exception {
        StubServer server = Host.startServer();
        Host.startApp();
        assertTrue(Host.idleUntil(20000, () -> !PreferenceUtils.getUserId().isEmpty()));
        // The guest id is kept so the test can show that retrieval replaced it with the account's
        // id.
        String guest = PreferenceUtils.getUserId();
        MeFA me = openCodeStep("alice@example.com");
        ((EditText) me.findViewById(R.id.code)).setText(server.retrieveCode("alice@example.com"));
        Host.screenshot(me, "account-retrieve-code");
        me.findViewById(R.id.confirm).performClick();
        // Confirming the code shows the retrieve warning again, and it must be accepted before the
        // switch happens.
        okWarning();
        String alice = server.userId("alice@example.com");
        // The switch is asynchronous, so the test waits until the stored id equals the server's id
        // for that account.
        assertTrue(Host.idleUntil(20000, () -> alice.equals(PreferenceUtils.getUserId())));
        assertNotEquals(guest, alice);
        // back on the profile, which shows the retrieved account
        assertTrue(Host.idleUntil(20000, () -> me.findViewById(R.id.name_me) != null
                && "Alice".equals(((TextView) me.findViewById(R.id.name_me)).getText().toString())));
        Host.screenshot(me, "account-retrieved-profile");
    }

    @Test
    public void aWrongRetrieveCodeIsRefused() throws Exception {
        Host.startServer();
        Host.startApp();
        assertTrue(Host.idleUntil(20000, () -> !PreferenceUtils.getUserId().isEmpty()));
        String guest = PreferenceUtils.getUserId();
        MeFA me = openCodeStep("bob@example.com");
        ((EditText) me.findViewById(R.id.code)).setText("000000");
        me.findViewById(R.id.confirm).performClick();
        okWarning();
        assertTrue(Host.idleUntil(20000, () -> me.getString(R.string.retrieve_code_invalid).equals(ShadowToast.getTextOfLatestToast())));
        // A refused code leaves the guest's stored id untouched.
        assertEquals(guest, PreferenceUtils.getUserId());
    }

    /** Main's profile button, settings, "retrieve account", the warning, the e-mail step: the code step is shown. */
    private static MeFA openCodeStep(String email) throws Exception {
        RecommendFA.current.findViewById(R.id.profile).performClick();
        assertTrue(Host.idleUntil(10000, () -> MeFA.current != null));
        MeFA me = MeFA.current;
        // The profile needs time to load before its settings button responds.
        Host.idle(1000);
        me.findViewById(R.id.setting).performClick();
        Host.idle(500);
        me.findViewById(R.id.retrieve).performClick();
        Host.idle(500);
        // Choosing "retrieve" first shows the warning; the e-mail field is usable only after OK.
        okWarning();
        ((EditText) me.findViewById(R.id.email)).setText(email);
        me.findViewById(R.id.confirm).performClick();
        // The code step has been reached once a view with id code exists and is an EditText.
        assertTrue(Host.idleUntil(20000, () -> me.findViewById(R.id.code) instanceof EditText));
        return me;
    }

    @Test
    public void trialModeLogsOnWithTheServersLocationAndShowsTrialTabs() throws Exception {
        StubServer server = Host.startServer();
        Host.startApp();
        assertTrue(Host.idleUntil(20000, () -> !PreferenceUtils.getUserId().isEmpty()));
        String before = PreferenceUtils.getUserId();
        // The server's state is read and changed on other threads, so it is locked while the
        // device accounts are cleared.
        synchronized (server.state()) {
            server.state().deviceAccounts.clear(); // a device the server has not seen yet
        }
        // The "trial" extra is what makes Main start in trial mode.
        Intent trial = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("trial", true);
        Main main = Robolectric.buildActivity(Main.class, trial).setup().get();
        assertTrue(main.trialMode);
        // logged on as a new guest with the location code SocialApi.fetchCountryCode gives ("105": not China)
        assertNotEquals(before, PreferenceUtils.getUserId());
        // The new guest was registered with the location code the app fetched, which the test
        // expects to be "105".
        assertEquals("105", server.state().users.get(PreferenceUtils.getUserId()).location);
        Main.tabHost.setCurrentTab(1);
        Host.idle(500);
        // Switching to tab 1 creates the Trial screen, which then sets the static instance.
        assertTrue(Trial.instance != null);
        assertEquals(main.getString(R.string.notice), ((TextView) Trial.instance.findViewById(R.id.trial_view)).getText().toString());
        assertEquals("v1.0", ((TextView) Trial.instance.findViewById(R.id.ver_details)).getText().toString());
        Host.screenshot(main, "account-trial");
    }

    /** Types the e-mail into ForgetPswdActivity, sends it and waits for the answer's dialog. */
    private static AlertDialog ask(ForgetPswdActivity forgot, String email) throws Exception {
        ((EditText) forgot.findViewById(R.id.email_forgetPswd)).setText(email);
        forgot.findViewById(R.id.getPswd_forgetPswd).performClick();
        // Both checks are needed, since the latest dialog may be an old one that is no longer
        // showing.
        assertTrue(Host.idleUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void okWarning() throws Exception {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message makes the test fail if the latest dialog is something other than
        // the retrieve warning.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.retrieve_warn), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(300);
    }
}
