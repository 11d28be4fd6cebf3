// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which no registry serves:
// only the members this app calls. A map that records its markers and camera and lists them in a plain view (no tiles).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the map type, camera and markers, and when a view is attached, refresh redraws them as
 * text: a header line and one tappable row per marker, with no tiles.
 */
public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int mapType = 1;
    private boolean myLocationEnabled;
    private LatLng cameraTarget;
    private float cameraZoom;
    private OnInfoWindowClickListener infoWindowClickListener;
    private LinearLayout display;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        refresh();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        refresh();
    }

    public void moveCamera(CameraUpdate update) {
        // Only the target and zoom are kept here; the bounds and padding from newLatLngBounds are
        // ignored, whereas the real map fits the box inside the padding.
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        refresh();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Marker.Listener() {
            @Override
            public void onChanged(Marker m) {
                refresh();
            }
        });
        markers.add(marker);
        refresh();
        return marker;
    }

    public void clear() {
        markers.clear();
        refresh();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Binds the list view the map draws into (the fragment's view), or null to unbind. */
    void attach(LinearLayout view) {
        display = view;
        refresh();
    }

    private void refresh() {
        if (display == null) return;
        Context context = display.getContext();
        display.removeAllViews();
        TextView header = new TextView(context);
        header.setText("Map (type " + mapType + (myLocationEnabled ? ", my location on" : "") + ")\n"
                + (cameraTarget == null ? "Camera: not set"
                        : "Camera: " + cameraTarget.latitude + ", " + cameraTarget.longitude
                                + " zoom " + cameraZoom));
        display.addView(header);
        for (final Marker marker : markers) {
            TextView row = new TextView(context);
            row.setPadding(0, 16, 0, 16);
            row.setText((marker.isInfoWindowShown() ? "\u25B6 " : "\u2022 ")
                    + (marker.getTitle() == null ? "" : marker.getTitle()) + " ("
                    + marker.getPosition().latitude + ", " + marker.getPosition().longitude + ")");
            if (marker.isInfoWindowShown()) row.setTextColor(Color.BLUE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a listed marker stands for tapping its info window.
                    if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
                }
            });
            display.addView(row);
        }
    }
}
