/*
 * Checks ProfileSettingsFragment. Each test opens settings through settings(), changes one option,
 * and checks the screen together with what PreferenceUtils or SocialApi then hold. A language
 * change restarts Main, so that test builds a new Main from the restart intent and wraps it in a
 * new App. Region switches are confirmed through an alert and verified by the host the stub server
 * saw for the next profile request.
 */
package com.pelvinor.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pelvinor.Host;
import com.pelvinor.R;
import com.pelvinor.main.Main;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings: language, map, server region, drag demo, terms link, version. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = App.SCREEN)
public class SettingsTest {

    /**
     * Starts without a seeded sign-in and opens settings from the user's own profile.
     */
    static App settings() throws Exception {
        App app = App.start();
        app.tap(R.id.setting);
        app.shows(ProfileSettingsFragment.class);
        return app;
    }

    @Test
    public void showsTheSettingsAndTheVersion() throws Exception {
        App app = settings();
        app.screenshot("settings");
        assertEquals("English", app.text(R.id.lang));
        assertEquals("v1.0", app.text(R.id.ver_details));
        // The global region is selected by default.
        assertTrue(((RadioButton) app.view(R.id.com_radio)).isChecked());
    }

    @Test
    public void theAppShowsTheLanguageChosen() throws Exception {
        App app = settings();
        app.tap(R.id.lang_button);
        LanguageFragment languages = app.shows(LanguageFragment.class);
        ListView list = languages.getListView();
        // Item 1 of the language list is the choice later stored as zh_TW.
        app.gesture(() -> list.performItemClick(list.getChildAt(1), 1, 1));
        // Cleared so that the wait below sees only the restart started by Done.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        app.tap(R.id.done);

        Intent restart = Host.waitForStartedActivity(5000);
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
        // The restart intent is run in a new Main, and the idle lets it set up. Then the profile
        // tab is clicked in its rec child activity and the me activity is wrapped.
        Main main = Robolectric.buildActivity(Main.class, restart).setup().get();
        Host.idle(2000);
        main.getLocalActivityManager().getActivity("rec").findViewById(R.id.profile).performClick();
        App again = new App(main, (MeFA) main.getLocalActivityManager().getActivity("me"));
        again.shows(MyProfileFragment.class);
        again.screenshot("settings-language-zh-TW");
        // The settings label now comes from the chosen locale, and that locale is stored in the
        // profile preferences.
        assertEquals("設定", again.text(R.id.setting));
        assertEquals("zh_TW", PreferenceUtils.getProfileInfo("locale"));
    }

    @Test
    public void remembersTheMapChosenUntilUnlocked() throws Exception {
        App app = settings();
        app.tap(R.id.maps_button);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView options = (ListView) picker.findViewById(R.id.list);
        // Item 1 is the second map option; choosing it stores b and locks the choice.
        app.gesture(() -> options.performItemClick(options.getChildAt(1), 1, 1));
        assertEquals(app.string(R.string.baidu_map), app.text(R.id.maps));
        assertEquals("b", PreferenceUtils.getString("showingMap", "ProfileInfo"));
        assertTrue(((CheckBox) app.view(R.id.lock_map)).isChecked());

        // Unlocking forgets the choice: the label falls back to - and the stored value becomes
        // empty.
        app.tap(R.id.lock_map);
        assertEquals("-", app.text(R.id.maps));
        assertEquals("", PreferenceUtils.getString("showingMap", "ProfileInfo"));
    }

    @Test
    public void switchesTheServerRegion() throws Exception {
        App app = settings();
        app.tap(R.id.cn_radio);
        // Confirming the switch returns to the own profile, whose next info request must go to the
        // mainland host. The base URL and the domain code 0 are updated too.
        app.button(DialogInterface.BUTTON_POSITIVE);
        app.shows(MyProfileFragment.class);
        app.until(() -> "api.mainland.cn.example".equals(App.server.lastHost("/profile/info")));
        assertEquals("https://api.mainland.cn.example/", SocialApi.baseUrl);
        assertEquals("0", PreferenceUtils.getDomain());

        // Settings now shows the new region, and switching back the same way sends the requests to
        // the global host again.
        app.tap(R.id.setting);
        assertTrue(((RadioButton) app.view(R.id.cn_radio)).isChecked());
        app.tap(R.id.com_radio);
        app.button(DialogInterface.BUTTON_POSITIVE);
        app.shows(MyProfileFragment.class);
        app.until(() -> "api.global.com.example".equals(App.server.lastHost("/profile/info")));
    }

    @Test
    public void declingTheSwitchKeepsTheRegionWithoutAskingAgain() throws Exception {
        App app = settings();
        app.tap(R.id.cn_radio);
        android.app.AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // Declining keeps the global radio checked and shows no second alert. The latest alert is
        // still the one answered, now dismissed, and the base URL is unchanged.
        app.button(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(((RadioButton) app.view(R.id.com_radio)).isChecked());
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("https://api.global.com.example/", SocialApi.baseUrl);
    }

    @Test
    public void theDemoCheckboxIsStored() throws Exception {
        App app = settings();
        assertTrue(((CheckBox) app.view(R.id.show_demo)).isChecked());
        app.tap(R.id.show_demo_button);
        assertFalse(((CheckBox) app.view(R.id.show_demo)).isChecked());
        // The stored flag is the inverse of the box: unchecked stores 1, checked stores 0.
        assertEquals("1", PreferenceUtils.getString("dontShowDragDemo", "GenInfo"));
        app.tap(R.id.show_demo_button);
        assertEquals("0", PreferenceUtils.getString("dontShowDragDemo", "GenInfo"));
    }

    @Test
    public void theTermsLinkOpensTheLegalPage() throws Exception {
        App app = settings();
        // Cleared so that the intent read next is the one the terms link starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        app.tap(R.id.tc_register);
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://www.appmaker.example/m/legal/", ProfileTest.action(browse));
    }
}
