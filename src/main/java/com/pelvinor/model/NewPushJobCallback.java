/*
 * Receives NewPushJob outcomes. jobDone carries the decoded bitmap with its cached image path, the
 * cover path and the cover URL.
 */
package com.pelvinor.model;

import android.graphics.Bitmap;

public interface NewPushJobCallback{
	public void jobAdded(String beaconId);
	public void jobCancelled(String beaconId);
	public void jobDone(String beaconId,Bitmap bmp, String imgPath, String logoPath, String logoUrl);
	public void jobInvalid(String beaconId, int domain);
}
