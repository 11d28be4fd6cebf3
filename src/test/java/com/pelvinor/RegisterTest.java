/*
 * Tests sign-up through the three register activities against the stub server. The main test walks
 * the chain by hand: each click starts an activity, Host.waitForStartedActivity takes that intent
 * off the started list, and Robolectric builds the next activity from it. The order is login,
 * form, step 2, step 3, then Main. Afterwards it checks the user the server stored and feeds
 * result code 100 back down the chain. The other tests each build one step alone, press its
 * button, check the alert it shows, and check that no activity starts within 500 ms.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelvinor.main.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.State;
import stubserver.StubServer;

/** Sign up from LoginActivity: the form with avatar (step 1), country (step 2), interests and register (step 3), Main. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest {

    @Test
    public void signUpInThreeStepsOpensMainAfterRegistration() throws Exception {
        // The server handle is kept so the new user's record can be looked up after registration.
        StubServer server = Host.startServer();
        Host.startApp();
        LoginActivity login = LoginTest.openLogin();
        login.findViewById(R.id.register_entry).performClick();
        // The intent from the register entry, kept so result 100 can later be sent back to the
        // login screen for it.
        Intent toForm = Host.waitForStartedActivity(1000);
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class, toForm).setup().get();
        pickAvatarFromGallery(form);
        fill(form, "erin@example.com", "erin-pass", "erin-pass");
        Host.screenshot(form, "register-1-form");
        form.findViewById(R.id.next_register).performClick();

        // Waits up to 20000 ms because the form's next step goes through the server, which
        // registeredEmailIsRefused shows checking the e-mail there.
        Intent toStep2 = Host.waitForStartedActivity(20000);
        RegisterActivity2 step2 = Robolectric.buildActivity(RegisterActivity2.class, toStep2).setup().get();
        // as Android does at the window's first layout: its first focusable view (the search box) takes the
        // focus (Robolectric's getCurrentFocus reads its own field)
        android.view.View search = step2.findViewById(R.id.search_reg);
        search.requestFocus();
        shadowOf(step2).setCurrentFocus(search);
        RadioGroup countries = (RadioGroup) step2.findViewById(R.id.rg2);
        // The first country in the group; whichever is picked must end up as the stored user's
        // non-empty location.
        RadioButton country = (RadioButton) countries.getChildAt(0);
        country.performClick();
        Host.screenshot(step2, "register-2-country");
        step2.findViewById(R.id.next_register2).performClick();

        Intent toStep3 = Host.waitForStartedActivity(1000);
        RegisterActivity3 step3 = Robolectric.buildActivity(RegisterActivity3.class, toStep3).setup().get();
        GridView interests = (GridView) step3.findViewById(R.id.list);
        // Clicks the grid item at position 1 with id 1. With one interest chosen, the button must
        // read finRegister.
        interests.performItemClick(null, 1, 1);
        assertEquals(step3.getString(R.string.finRegister), ((Button) step3.findViewById(R.id.register_register3)).getText().toString());
        // Lets queued work run for 2000 ms before the screenshot is taken.
        Host.idle(2000);
        Host.screenshot(step3, "register-3-interests");
        step3.findViewById(R.id.register_register3).performClick();

        Intent toMain = Host.waitForStartedActivity(20000);
        assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
        // A missing afterReg extra reads as the default false and fails this check.
        assertTrue(toMain.getBooleanExtra("afterReg", false));
        // Finds the stored user by the id the server holds for this e-mail. The app's saved user
        // id must match it, and the avatar id, tags and location must all be non-empty.
        State.User erin = server.state().users.get(server.userId("erin@example.com"));
        assertEquals(erin.id, com.pelvinor.utility.PreferenceUtils.getUserId());
        assertFalse(erin.avatarId.isEmpty());
        assertFalse(erin.tags.isEmpty());
        assertFalse(erin.location.isEmpty());
        // the result 100 closes the steps back to the log-in screen
        shadowOf(step2).receiveResult(toStep3, 100, null);
        shadowOf(form).receiveResult(toStep2, 100, null);
        shadowOf(login).receiveResult(toForm, 100, null);
        // Each of the three earlier screens, given 100 for the activity it started, must be
        // finishing. Step 3 itself is not fed a result.
        assertTrue(step2.isFinishing() && form.isFinishing() && login.isFinishing());
    }

    @Test
    public void registeredEmailIsRefused() throws Exception {
        Host.startServer();
        Host.startApp();
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The e-mail is one the stub server already holds. Matching password and confirmation let
        // the form get as far as the server check.
        fill(form, "bob@example.com", "bob-pass2", "bob-pass2");
        form.findViewById(R.id.next_register).performClick();
        // The refusal arrives only after the server replies, so the test idles up to 20000 ms for
        // an alert.
        assertTrue(Host.idleUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(form.getString(R.string.userExisting), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A null from the started list within 500 ms means the form started nothing.
        assertNull(Host.waitForStartedActivity(500));
    }

    @Test
    public void differentConfirmationIsRefused() throws Exception {
        // No server is started here: the mismatch, one letter apart, must be shown at once, before
        // any request.
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(form, "frank@example.com", "frank-pass", "frank-pazz");
        form.findViewById(R.id.next_register).performClick();
        assertEquals(form.getString(R.string.invalid_same_pswd), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(Host.waitForStartedActivity(500));
    }

    @Test
    public void stepTwoNeedsACountry() throws Exception {
        Host.startServer();
        Host.startApp();
        // Built without an intent and with no country clicked, step 2 has no location to send.
        RegisterActivity2 step2 = Robolectric.buildActivity(RegisterActivity2.class).setup().get();
        step2.findViewById(R.id.next_register2).performClick();
        assertEquals(step2.getString(R.string.no_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(Host.waitForStartedActivity(500));
    }

    @Test
    public void serverRefusalIsShownOnStepThree() throws Exception {
        Host.startServer();
        Host.startApp();
        // "alice" is the name the e-mail gives, and Alice has it already
        com.pelvinor.utility.PreferenceUtils.setString("userEmail", "alice@elsewhere.example", "Register");
        com.pelvinor.utility.PreferenceUtils.setString("username", "alice", "Register");
        com.pelvinor.utility.PreferenceUtils.setString("userPassword", "alice-pass", "Register");
        // Step 3 is built alone, so the values it reads from the Register preferences are written
        // here, with the location as the string 105.
        com.pelvinor.utility.PreferenceUtils.setString("location", "105", "Register");
        RegisterActivity3 step3 = Robolectric.buildActivity(RegisterActivity3.class).setup().get();
        step3.findViewById(R.id.register_register3).performClick();
        assertTrue(Host.idleUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The server's own message text is shown as it is, not a string resource.
        assertEquals("username already exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(Host.waitForStartedActivity(500));
    }

    /**
     * Fills only the three fields; clicking next is left to the caller.
     */
    private static void fill(RegisterActivity form, String email, String password, String confirmation) {
        ((EditText) form.findViewById(R.id.email_register)).setText(email);
        ((EditText) form.findViewById(R.id.pswd_register)).setText(password);
        ((EditText) form.findViewById(R.id.confirmpswd_register)).setText(confirmation);
    }

    /** Avatar tap, "Gallery"; the host's part: the gallery hands back a picture, the crop app its 300x300 result. */
    private static void pickAvatarFromGallery(RegisterActivity form) throws Exception {
        Intent cropQuery = new Intent("com.android.camera.action.CROP").setType("image/*");
        ResolveInfo crop = new ResolveInfo();
        crop.activityInfo = new ActivityInfo();
        crop.activityInfo.packageName = "com.android.camera";
        crop.activityInfo.name = "com.android.camera.CropImage";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(cropQuery, crop);

        // The avatar tap opens a chooser, and item 1 is Gallery.
        form.findViewById(R.id.image_register).performClick();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        picker.clickOnItem(1);
        ShadowActivity shadow = shadowOf(form);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        // Request code 3 is the gallery pick. Returning RESULT_OK with a file Uri makes the form
        // start cropping with request code 2.
        assertEquals(3, gallery.requestCode);
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/Camera/IMG_0007.jpg")));
        ShadowActivity.IntentForResult cropping = shadow.getNextStartedActivityForResult();
        assertEquals(2, cropping.requestCode);
        // A 300x300 bitmap in one solid colour, returned in the data extra as the crop result.
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.rgb(40, 150, 90));
        shadow.receiveResult(cropping.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // both were handled here: take them off the application's list of started activities
        Host.waitForStartedActivity(1000);
        Host.waitForStartedActivity(1000);
    }
}
