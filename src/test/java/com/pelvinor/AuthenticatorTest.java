/*
 * Tests the system "Add account" path by doing Android's part by hand. The authenticator service
 * is found through its intent filter, bound, and asked to add an account through its binder. Its
 * answers land in the result and error fields. The first test follows the answer's Intent to the
 * login screen, signs in, and checks that the account was added and reported back. Both tests
 * check that an existing account stops another one being offered. A stub server is started before
 * each test.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.EditText;

import com.pelvinor.main.Main;
import com.pelvinor.utility.AccountAuthenticationService;
import com.pelvinor.utility.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The system's "Add account" for type com.pelvinor, through AccountAuthenticationService. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthenticatorTest {
    /**
     * The field is set once for each test instance, and every call that needs a Context uses this
     * app.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by onResult; it stays null if the authenticator never answers with a result.
     */
    private Bundle result;
    /**
     * Set by onError, with the authenticator's message.
     */
    private String error;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    /**
     * Android's part: AccountManager finds the authenticator service by its intent filter, binds
     * it and asks its binder to add an account; whatever the authenticator answers comes back.
     */
    private void addAccountFromSettings() throws Exception {
        // Only services of this app that declare the authenticator action match; exactly one is
        // expected.
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        // The resolved class name is set on the Intent so the built service is bound with a fully
        // addressed Intent.
        bind.setComponent(new ComponentName(app, services.get(0).serviceInfo.name));
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AccountAuthenticationService.class, bind).create().get().onBind(bind));
        // Granting ACCOUNT_MANAGER lets the authenticator's binder accept the call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                error = errorMessage;
            }
        }, "com.pelvinor", null, null, new Bundle());
    }

    @Test
    public void addAccountOpensTheLoginScreenWhichSignsIn() throws Exception {
        // The app has been opened once; later the user adds an account from the system settings.
        Host.startApp();
        Host.idle(3000);
        addAccountFromSettings();
        // When no account exists, the answer holds an Intent for the login screen instead of an
        // account.
        Intent login = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The Intent carries the response object, which the login screen uses to report the new
        // account back.
        assertTrue(login.hasExtra("accountAuthenticatorResponse"));

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Host.screenshot(screen, "account-login");
        ((EditText) screen.findViewById(R.id.user_entry)).setText("bob@example.com");
        ((EditText) screen.findViewById(R.id.pswd_entry)).setText("bob-pass");
        screen.findViewById(R.id.signin_entry).performClick();
        Intent next;
        // Activities started along the way are skipped until Main starts; a null means nothing
        // more started before the timeout, and the next assert then fails.
        do next = Host.waitForStartedActivity(20000); while (next != null && !Main.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertEquals(Host.server.userId("bob@example.com"), PreferenceUtils.getUserId());
        // The account is added and reported back; the settings then offer no second one.
        assertEquals("bob@example.com", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(new Account("bob@example.com", "com.pelvinor"), AccountManager.get(app).getAccountsByType("com.pelvinor")[0]);
        // Clearing result first shows that the second call really answers with nothing.
        result = null;
        addAccountFromSettings();
        assertNull(result);
    }

    @Test
    public void aSecondAccountIsNotOffered() throws Exception {
        // An account of this type is put straight into the shadow AccountManager, with no sign-in.
        shadowOf(AccountManager.get(app)).addAccount(new Account("bob@example.com", "com.pelvinor"));
        addAccountFromSettings();
        assertNull(result);
        // The assert's message is the error itself, and the test fails if no error was reported.
        assertTrue(error, error != null);
    }
}
