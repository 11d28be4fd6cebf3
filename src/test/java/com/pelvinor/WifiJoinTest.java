package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Main's Wi-Fi receiver joining a network of the downloaded wifi_list. Nothing in the app sets
 * AppState.pendingWifiConnect, the flag it waits for; these tests set it themselves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiJoinTest {
    private Main main;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        main = Host.startApp();
        Host.idle(3000);
        wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "", -50, 2412),
                ShadowScanResult.newInstance("PelviNor-Signage", "00:00:00:00:00:02", "", -60, 2437)));
        AppState.pendingWifiConnect = true;
    }

    /** Android's part: the Wi-Fi state broadcast while Wi-Fi is connecting. */
    private void wifiStateChanges() throws Exception {
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        Host.idle(2000);
    }

    @Test
    public void aListedSignageNetworkInRangeIsJoinedAsAnOpenNetwork() throws Exception {
        wifiStateChanges();
        Host.screenshot(main, "wifi-joined");
        List<WifiConfiguration> known = wifi.getConfiguredNetworks();
        assertEquals(1, known.size());
        assertEquals("\"PelviNor-Signage\"", known.get(0).SSID);
        assertTrue(known.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(known.get(0).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertFalse(AppState.pendingWifiConnect);
    }

    @Test
    public void onAListedNetworkAlreadyItOnlyOpensTheDragTab() throws Exception {
        WifiInfo on = ShadowWifiInfo.newInstance();
        shadowOf(on).setSSID("Harbour-Guest");
        shadowOf(wifi).setConnectionInfo(on);
        wifiStateChanges();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertFalse(AppState.pendingWifiConnect);
    }

    @Test
    public void withNoListedNetworkInRangeItStopsWaiting() throws Exception {
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "", -50, 2412)));
        wifiStateChanges();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertFalse(AppState.pendingWifiConnect);
    }
}
