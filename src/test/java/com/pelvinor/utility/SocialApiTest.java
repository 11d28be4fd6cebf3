/*
 * Calls SocialApi directly against the stub server that Host.startServer brings up before each
 * test. A login and a profile edit answer strings starting "0;", a profile read gives back the
 * edited field, and a bad token answers "401" in the first field.
 */
package com.pelvinor.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvinor.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own SocialApi against stubs/server, through the hosts file and trust store settings. */
@RunWith(RobolectricTestRunner.class)
public class SocialApiTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @Test
    public void logsOnAndReadsBackWhatItStored() {
        assertTrue(SocialApi.login(RuntimeEnvironment.getApplication(), "bob@example.com", "bob-pass").startsWith("0;"));
        // The fourth argument to modifyProfile is the value read back at index 14 of the loaded
        // profile.
        assertEquals("0;", SocialApi.modifyProfile("bob", "", "", "Harbour Lab", "", "", "bob@example.com", "").substring(0, 2));

        String[] profile = SocialApi.loadUserProfile(RuntimeEnvironment.getApplication(), PreferenceUtils.getUserId());
        assertEquals("0", profile[0]);
        assertEquals("Harbour Lab", profile[14]);
    }

    @Test
    public void aWrongTokenAnswers401() {
        SocialApi.login(RuntimeEnvironment.getApplication(), "bob@example.com", "bob-pass");
        // The token is replaced after login, so the next request carries the bad one.
        PreferenceUtils.setToken("not-a-token");
        assertEquals("401", SocialApi.loadUserProfile(RuntimeEnvironment.getApplication(), PreferenceUtils.getUserId())[0]);
    }
}
