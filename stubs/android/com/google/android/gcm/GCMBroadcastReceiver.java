// Stand-in for the Google Cloud Messaging client library (com.google.android.gcm), which no registry
// serves. The receiver the manifest names for GCM's broadcasts: it hands each one to the app's
// <package>.GCMIntentService, as the library's receiver does.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
