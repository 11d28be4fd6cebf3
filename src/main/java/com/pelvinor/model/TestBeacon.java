/*
 * Flattens a beacon reading into four display strings, built from an AltBeacon Beacon, a service
 * CyPhyBeacon or raw values. Equality compares only bid.
 */
package com.pelvinor.model;

import com.pelvinor.service.CyPhyBeacon;
import com.pelvinor.service.ByteUtils;

import org.altbeacon.beacon.Beacon;

public class TestBeacon {

    public String bid, rssi, battery, distance;

    public TestBeacon(Beacon beacon){
        bid = ByteUtils.buildKey(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());
        rssi = String.valueOf(beacon.getRssi());
        // Uses the first data field when it is present and non-null; otherwise reports "100".
        battery = (beacon.getDataFields().size() > 0 && beacon.getDataFields().get(0) != null) ? String.valueOf(beacon.getDataFields().get(0)) : "100";
        // The distance comes from ByteUtils.computeCurve, given the transmit power and the RSSI
        // widened to double.
        distance = String.valueOf(ByteUtils.computeCurve(beacon.getTxPower(), 1.0 * beacon.getRssi()));
    }

    public TestBeacon(CyPhyBeacon beacon){
        bid = beacon.getKey();
        rssi = String.valueOf(beacon.rssi);
        // For this source, the sequence value fills the battery slot.
        battery = String.valueOf(beacon.sequence);
        distance = String.valueOf(beacon.getDistance());
    }

    public TestBeacon(String bid, String rssi, String battery, String distance) {
        this.bid = bid;
        this.rssi = rssi;
        this.battery = battery;
        this.distance = distance;
    }
    public TestBeacon() {
    }

    @Override
    public boolean equals(Object object)
    {
        // bid on this object must be non-null, and the no-argument constructor leaves it unset.
        return object instanceof TestBeacon && bid.equals(((TestBeacon) object).bid);
    }

}
