// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which no registry serves:
// only the members this app calls. Map UI switches; a plain stand-in has no controls to show.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
