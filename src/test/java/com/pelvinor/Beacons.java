package com.pelvinor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.pelvinor.base.Application;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for beacons: the beacon devices of stubs/server/seed.json as the beacon library
 * (AltBeacon's region and ranging callbacks) or a Bluetooth LE scan result would deliver them,
 * and the Bluetooth state broadcasts.
 */
final class Beacons {
    /** Push-mode device "Harbour lobby screen" (domain 1), event 801: its two beacons. */
    static final String HARBOUR_1 = "B9407F30-F5F8-466E-AFF9-25556B57FE6D_00001_00001";
    static final String HARBOUR_2 = "B9407F30-F5F8-466E-AFF9-25556B57FE6D_00001_00002";
    /** Drag-mode device "Garden show kiosk" (domain 0), event 803, range 3 m. */
    static final String GARDEN = "43795068-794D-6564-6961-426561636F6E_00010_00001";
    /** Drag-mode device "Night market stall" (domain 1), event 802, sender Bob, range 4 m. */
    static final String MARKET = "B9407F30-F5F8-466E-AFF9-25556B57FE6D_00002_00001";
    /** A beacon with the test UUID that no device in the CMS holds. */
    static final String UNKNOWN = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF_00007_00007";

    /** The region the app monitors: every beacon. */
    static final Region REGION = new Region("PelviNorBeacon", null, null, null);

    private Beacons() {
    }

    /** AltBeacon: the region is entered, then one ranging pass sees these beacons about 1 m away. */
    static void range(String... ids) {
        rangeAt(-59, ids);
    }

    /** One ranging pass at this signal strength (tx power -59: -59 is about 1 m, -75 about 9 m). */
    static void rangeAt(int rssi, String... ids) {
        Application app = Application.getInstance();
        app.didEnterRegion(REGION);
        List<Beacon> beacons = new ArrayList<Beacon>();
        for (String id : ids) {
            String[] part = id.split("_");
            beacons.add(new Beacon.Builder().setId1(part[0].toLowerCase()).setId2(String.valueOf(Integer.parseInt(part[1])))
                    .setId3(String.valueOf(Integer.parseInt(part[2]))).setRssi(rssi).setTxPower(-59).build());
        }
        app.didRangeBeaconsInRegion(beacons, REGION);
    }

    /** Ranges the beacons once a second for about ms, as the library reports while they stay near. */
    static void keepInRange(long ms, String... ids) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            range(ids);
            Host.idle(1000);
        }
    }

    /** Bluetooth LE: one scan result (an iBeacon advertisement) of this beacon to every running scan. */
    static void scan(String id, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
            callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, advertisement(id));
    }

    /** How many LE scans are running. */
    static int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size();
    }

    /** The advertisement and scan response (62 bytes) of an iBeacon with tx power -59. */
    static byte[] advertisement(String id) {
        String[] part = id.split("_");
        byte[] p = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, p, 0, head.length);
        String hex = part[0].replace("-", "");
        for (int i = 0; i < 16; i++) p[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        int major = Integer.parseInt(part[1]), minor = Integer.parseInt(part[2]);
        p[25] = (byte) (major >> 8);
        p[26] = (byte) major;
        p[27] = (byte) (minor >> 8);
        p[28] = (byte) minor;
        p[29] = (byte) -59;
        return p;
    }

    /** The user turns Bluetooth off or on: the adapter's state and the system's two broadcasts. */
    static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        state(on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF);
        state(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    private static void state(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
