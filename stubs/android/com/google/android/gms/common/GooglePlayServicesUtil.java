// Stand-in for the Google Play services base library (com.google.android.gms.common), which no
// registry serves: only the members this app calls. The stand-in map needs no Play services, so
// it always reports success (0).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** 0 means available. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** A plain dialog naming the error code; null for 0 (nothing to report). */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == 0) return null;
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
