/*
 * Receives BeaconDataJob events: jobAdded and jobCancelled get the beacon key twice, and jobDone
 * and jobInvalid get the updated beacon.
 */
package com.pelvinor.model;

public interface BeaconDataJobCallback {
    void jobDone(CPBeacon beacon);

    void jobInvalid(CPBeacon beacon);

    void jobAdded(String imgUrl, String uid);

    void jobCancelled(String imgUrl, String uid);
}
