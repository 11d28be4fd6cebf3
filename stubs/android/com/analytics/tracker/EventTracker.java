// Stand-in for the analytics event tracker (com.analytics.tracker), which no registry serves: only
// the member this app calls. Events are only written to the log.
package com.analytics.tracker;

import android.util.Log;

public final class EventTracker {
    private EventTracker() {
    }

    public static void logEvent(String name, boolean flag) {
        Log.d("EventTracker", name + "=" + flag);
    }
}
