/*
 * Receives the lifecycle outcomes of NewBeaconDataJob, each keyed by beacon id.
 */
package com.pelvinor.model;

public interface NewBeaconDataJobCallback{
	public void jobAdded(String beaconId);
	public void jobCancelled(String beaconId);
	public void jobDone(String beaconId);
	public void jobInvalid(String beaconId, int domain);
}
