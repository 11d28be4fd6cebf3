/*
 * Tests the address-book matching flow end to end against the stub server. Each test signs in
 * through App.startAs, installs the DeviceContacts provider as the device's address book and walks
 * to ContactsMatchFragment. It then turns matching on or off, refreshes, or picks a country code.
 * Results are checked on two sides: the matched list, rendered as "name:status" strings by
 * statuses(), and the server's user record read through App.user.
 */
package com.pelvinor.main.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelvinor.R;
import com.pelvinor.main.ContactsFragment;
import com.pelvinor.main.ContactsMatchFragment;
import com.pelvinor.main.CountryCode;
import com.pelvinor.model.ContactsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import stubserver.State;

/** Address-book matching on (encrypted upload), refresh (signed), off; the matched list; invites; the country-code picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = App.SCREEN)
public class ContactsTest {

    /** Signed in as email, with these people in the device's address book: Recommend -> People -> the address-book header. */
    static App matching(String email) throws Exception {
        // The provider must be installed before any add, since add inserts through the content
        // resolver under the contacts authority. Bob has only a phone number, Dave only an e-mail
        // address, and Zed has both.
        App app = App.startAs(email);
        DeviceContacts.install();
        DeviceContacts.add(app.main, 1, "Bob Harbour", "+852 9234 5678", null);
        DeviceContacts.add(app.main, 2, "Dave M", null, "dave@example.com");
        DeviceContacts.add(app.main, 3, "Zed Nobody", "+852 6000 0000", "zed@example.com");
        app.tap(R.id.back);
        // From here on, view, tap and shows work on the Recommend tab's screens instead of the Me
        // tab's.
        app.onTab("rec");
        app.tap(R.id.ppl_rec);
        ListView people = (ListView) app.view(R.id.ppl_list_rec);
        // Row 0 of the people list is the address-book header, and clicking it opens the match
        // screen.
        app.gesture(() -> people.performItemClick(people.getChildAt(0), 0, 0));
        app.shows(ContactsMatchFragment.class);
        return app;
    }

    /**
     * Waits for the adapter, then renders each ContactsItem as name:status in adapter order, so a
     * whole list can be compared as one string.
     */
    static List<String> statuses(App app) throws Exception {
        ListView list = (ListView) app.view(R.id.list);
        app.until(() -> list.getAdapter() != null);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ContactsItem c = (ContactsItem) list.getAdapter().getItem(i);
            out.add(c.getName() + ":" + c.getStatus());
        }
        return out;
    }

    @Test
    public void matchesMyAddressBookAndInvitesTheOthers() throws Exception {
        App app = matching("alice@example.com");
        // The match screen opens pre-filled with a country code and a local number.
        assertEquals("+852", app.text(R.id.countrycode));
        assertEquals("91234567", app.text(R.id.phone));
        app.tap(R.id.enable);
        app.shows(ContactsFragment.class);
        app.screenshot("contacts-matched");

        // Bob and Dave get status 1 and Zed gets 0; Zed is the one invited below.
        assertEquals("[Bob Harbour:1, Dave M:1, Zed Nobody:0]", statuses(app).toString());
        State.User alice = App.user("alice@example.com");
        assertTrue(alice.enableAddrBk);
        // All three contacts are uploaded, and the server flag for matching is on.
        assertEquals(3, alice.addrBook.size());

        // A mail app that answers ACTION_SEND with text/plain gives the share chooser a target.
        // Clearing the started activities makes sure the next one read is the invite.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        app.tapRow(R.id.list, "Zed Nobody");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The invite goes to Zed's e-mail address only, even though he also has a phone number.
        assertArrayEquals(new String[]{"zed@example.com"}, invite.getStringArrayExtra(Intent.EXTRA_EMAIL));

        app.tapRow(R.id.list, "Bob Harbour");
        app.shows(com.pelvinor.main.profile.ProfileFragment.class);
        // Tapping a matched row opens that person's profile, which shows the server's name "Bob"
        // and not the address-book name "Bob Harbour".
        app.until(() -> "Bob".equals(app.text(R.id.name_me)));
    }

    @Test
    public void refreshingMatchesPeopleWhoJoinedSince() throws Exception {
        App app = matching("dave@example.com");
        // Yan is added after the match screen opened but before enabling, so the upload includes
        // four contacts.
        DeviceContacts.add(app.main, 4, "Yan Later", null, "yan@example.com");
        app.tap(R.id.enable);
        app.shows(ContactsFragment.class);
        // containsAll is used here, so the order of the list does not matter.
        assertTrue(statuses(app).containsAll(java.util.Arrays.asList("Bob Harbour:1", "Dave M:1", "Zed Nobody:0", "Yan Later:0")));

        // Yan joins the server only after the upload, so only a refresh can match him.
        App.server.addUser("yan@example.com", "yan-pass", "Yan", 0);
        app.tap(R.id.refresh);
        app.until(() -> statuses(app).contains("Yan Later:1"));
    }

    @Test
    public void turnsMatchingOff() throws Exception {
        App app = matching("bob@example.com");
        app.tap(R.id.enable);
        app.shows(ContactsFragment.class);
        app.back();
        app.shows(ContactsMatchFragment.class);
        // With matching on, the match screen offers the disable button.
        assertEquals(View.VISIBLE, app.view(R.id.disable).getVisibility());

        app.tap(R.id.disable);
        app.until(() -> app.view(R.id.enable).getVisibility() == View.VISIBLE);
        assertFalse(App.user("bob@example.com").enableAddrBk);
        // Turning matching off clears the flag and also drops the stored address book on the
        // server.
        assertNull(App.user("bob@example.com").addrBook);
    }

    @Test
    public void theCountryCodePickedIsSentWithMyNumber() throws Exception {
        App app = matching("carol@example.com");
        app.tap(R.id.countrycode);
        app.shows(CountryCode.class);
        app.screenshot("contacts-country-code");
        RadioGroup asia = (RadioGroup) app.view(R.id.rg2);
        app.type(R.id.search_reg, "jap");
        int shown = 0;
        // Typing "jap" in the search field must leave exactly one radio button of the Asia group
        // visible.
        for (int i = 0; i < asia.getChildCount(); i++) if (asia.getChildAt(i).getVisibility() == View.VISIBLE) shown++;
        assertEquals(1, shown);
        RadioButton japan = null;
        for (int i = 0; i < asia.getChildCount(); i++) if ("Japan".contentEquals(((RadioButton) asia.getChildAt(i)).getText())) japan = (RadioButton) asia.getChildAt(i);
        app.tap(japan);

        app.shows(ContactsMatchFragment.class);
        assertEquals("+81", app.text(R.id.countrycode));
        app.type(R.id.phone, "9012345678");
        app.tap(R.id.enable);
        app.shows(ContactsFragment.class);
        // The server keeps the country code without the plus sign, and the number exactly as
        // typed.
        assertEquals("81", App.user("carol@example.com").mobileNoCtry);
        assertEquals("9012345678", App.user("carol@example.com").mobileNo);
    }
}
