package com.pelvinor.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

/**
 * A device without a geocoding backend (no Google services, as here): Android's Geocoder then
 * answers every lookup with IOException "Service not Available". Robolectric's own Geocoder
 * answers with an empty list instead.
 */
@Implements(Geocoder.class)
public class NoGeocoder {
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		throw new IOException("Service not Available");
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		throw new IOException("Service not Available");
	}
}
