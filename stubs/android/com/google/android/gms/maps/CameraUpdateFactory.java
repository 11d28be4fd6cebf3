// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which no registry serves:
// only the members this app calls. Makes CameraUpdates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        // Rough zoom at which the span fits: each zoom level halves the 360 degrees shown at 0.
        float zoom = span <= 0 ? 21f : (float) Math.max(0, Math.min(21, Math.log(360 / span) / Math.log(2)));
        return new CameraUpdate(center, zoom, bounds, padding);
    }
}
