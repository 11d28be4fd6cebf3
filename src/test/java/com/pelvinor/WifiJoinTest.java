/*
 * Tests the offer to join the signage Wi-Fi that Main makes when it starts off that network. setUp
 * leaves the shadow Wi-Fi manager disabled, with no connection and two scanned networks. start
 * launches the app and keeps the latest alert as the prompt, and yes accepts it and checks the
 * pending flag. wifiStateChanges reports a connecting Wi-Fi network and broadcasts the state
 * change, which is when the join runs. Tests call them in that order, then check the configured
 * networks, the current tab and that AppState.pendingWifiConnect is cleared.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pelvinor.base.AppState;
import com.pelvinor.main.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;

/**
 * The signage Wi-Fi: started from the launcher off that network, Main offers to join the one the
 * config names; on Yes its Wi-Fi receiver joins a network of the downloaded wifi_list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiJoinTest {
    private Main main;
    private WifiManager wifi;
    /**
     * Set by start(): null when no alert was shown within 3000 ms.
     */
    private AlertDialog prompt;

    /** The phone is on no network, with Wi-Fi off. */
    @Before
    public void setUp() throws Exception {
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // A fresh connection info with no SSID, so the phone is on no network.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        wifi.setWifiEnabled(false);
        // Two networks in range: an unrelated one at -50 dBm on 2412 MHz and the configured
        // signage SSID at -60 dBm on 2437 MHz.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "", -50, 2412),
                ShadowScanResult.newInstance("PelviNor-Signage", "00:00:00:00:00:02", "", -60, 2437)));
    }

    private void start() throws Exception {
        main = Host.startApp();
        // Gives Main 3000 ms to show the prompt before the latest alert is read.
        Host.idle(3000);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Yes on the prompt turns Wi-Fi on; the join waits for the next state change. */
    private void yes() throws Exception {
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(300);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(AppState.pendingWifiConnect);
    }

    /** Android's part: the Wi-Fi state broadcast while Wi-Fi is connecting. */
    private void wifiStateChanges() throws Exception {
        // Marks the Wi-Fi network as connecting; the receiver reads this state after the
        // broadcast.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // 2000 ms for the receiver to join and switch tabs.
        Host.idle(2000);
    }

    @Test
    public void aListedSignageNetworkInRangeIsJoinedAsAnOpenNetwork() throws Exception {
        start();
        // The prompt names the SSID from the config.
        assertEquals("Join the signage Wi-Fi \"PelviNor-Signage\"?", shadowOf(prompt).getMessage().toString());
        Host.screenshot(prompt, "wifi-prompt");
        yes();
        wifiStateChanges();
        Host.screenshot(main, "wifi-joined");
        List<WifiConfiguration> known = wifi.getConfiguredNetworks();
        assertEquals(1, known.size());
        // The SSID is stored in quotes, as WifiConfiguration expects, and KeyMgmt.NONE makes it an
        // open network. The network last enabled must be this one.
        assertEquals("\"PelviNor-Signage\"", known.get(0).SSID);
        assertTrue(known.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(known.get(0).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // The join opens tab 2, the drag tab.
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertFalse(AppState.pendingWifiConnect);
    }

    @Test
    public void onAListedNetworkAlreadyItOnlyOpensTheDragTab() throws Exception {
        WifiInfo on = ShadowWifiInfo.newInstance();
        start();
        yes();
        // The connection now reports Harbour-Guest, which counts as a listed network: nothing is
        // added and only the tab changes.
        shadowOf(on).setSSID("Harbour-Guest");
        shadowOf(wifi).setConnectionInfo(on);
        wifiStateChanges();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertFalse(AppState.pendingWifiConnect);
    }

    @Test
    public void withNoListedNetworkInRangeItStopsWaiting() throws Exception {
        start();
        yes();
        // Only the unrelated network is left in range, so nothing is configured, the tab stays at
        // 0, and the pending flag is still cleared.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "", -50, 2412)));
        wifiStateChanges();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertFalse(AppState.pendingWifiConnect);
    }

    @Test
    public void noLeavesWifiAsItIs() throws Exception {
        start();
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(300);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(AppState.pendingWifiConnect);
        // Wi-Fi is turned on by hand after No; with no pending join, the state change configures
        // nothing.
        wifi.setWifiEnabled(true);
        wifiStateChanges();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(0, main.getTabHost().getCurrentTab());
    }

    @Test
    public void aConfigNamingNoSignageWifiAsksNothing() throws Exception {
        // Empties the config's ssid, so start finds no prompt and prompt stays null.
        StartupTest.writeConfig("\"ssid\": \"PelviNor-Signage\"", "\"ssid\": \"\"");
        start();
        assertNull(prompt);
    }
}
