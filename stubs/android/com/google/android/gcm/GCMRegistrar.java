// Stand-in for the Google Cloud Messaging client library (com.google.android.gcm), which no registry
// serves: only the members this app calls. No network: a registration id is made locally, stored in
// the app's SharedPreferences and handed to the app's GCMIntentService the way GCM would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFS = "gcm_stand_in";
    static final String KEY_REG_ID = "registration_id";

    private GCMRegistrar() {
    }

    /** Nothing to check here: there is no Google service framework to look for. */
    public static void checkDevice(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
    }

    /** Only the cheap part: the context must be usable. */
    public static void checkManifest(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
    }

    /** The stored registration id, or "" when this app has none yet. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /**
     * Makes a registration id from the sender ids and a random UUID, stores it, and delivers it to
     * the app's GCMIntentService with a com.google.android.c2dm.intent.REGISTRATION intent.
     */
    public static void register(Context context, String... senderIds) {
        StringBuilder senders = new StringBuilder();
        for (String s : senderIds) {
            if (senders.length() > 0) senders.append(',');
            senders.append(s);
        }
        String regId = senders + ":" + UUID.randomUUID();
        setRegistrationId(context, regId);

        String pkg = context.getPackageName();
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(pkg, pkg + ".GCMIntentService");
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            // No service to deliver to: the id stays stored and getRegistrationId returns it.
        }
    }

    static void setRegistrationId(Context context, String regId) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (regId == null) editor.remove(KEY_REG_ID);
        else editor.putString(KEY_REG_ID, regId);
        editor.commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
