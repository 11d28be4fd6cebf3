// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which no registry serves:
// only the members this app calls. A marker added to a GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    /** Told when the marker's info window is shown, so the map can redraw. */
    public interface Listener {
        void onChanged(Marker marker);
    }

    private final LatLng position;
    private final String title;
    private final Listener listener;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Listener listener) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.listener = listener;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        if (listener != null) listener.onChanged(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
