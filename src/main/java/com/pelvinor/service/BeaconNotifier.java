/*
 * Builds and posts one high-priority system notification for a detected beacon. The constructor
 * first asks SocialApi for a mode string for the beacon key and distance. It turns that answer
 * into a tab number carried by the notification's tap intent, then prepares the builder. show()
 * posts the result, so construct first and call show() on the same instance.
 */
package com.pelvinor.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.pelvinor.CyPhySocial;
import com.pelvinor.R;
import com.pelvinor.base.Application;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;

public class BeaconNotifier {
	/**
	 * Static, so each new instance replaces the builder left by the previous one.
	 */
	private static NotificationCompat.Builder builder = null;
	/**
	 * A fixed id makes each posted notification replace the one already shown instead of stacking.
	 */
	private int notificationId = 65535;
	private NotificationManager notificationManager = null;
	private Context context;
	private String message = "";
	
	public BeaconNotifier(Context context, String key, double distance) {
		message = SocialApi.requestPlaylistMode(key, distance, "outapp notification", PreferenceUtils.getUserId());
		builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.cyphyicon)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setContentText(context.getResources().getString(R.string.beacon_detected_msg))
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setOnlyAlertOnce(true);
		Intent resultIntent = new Intent(context, CyPhySocial.class);
		// Maps the answer to a tab: "1" gives 1, "0" gives 2, "-1" gives 0, any other non-empty
		// text gives 3, and null or empty also gives 3. For example, an answer of "0" opens tab 2.
		int tab = 1;
		if(message != null && message.length() > 0) {
	            if(!message.equals("-1")) {
	                if(message.equalsIgnoreCase("1"))
	                    tab = 1;
	                else if(message.equalsIgnoreCase("0"))
	                    tab = 2;
	                else
	                    tab = 3;
	            } else
	                tab = 0;
	     } else
	        tab = 3;
	    resultIntent.putExtra("tabNo", tab);
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    stackBuilder.addParentStack(CyPhySocial.class);
	    stackBuilder.addNextIntent(resultIntent);
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
	    // extras with the latest tabNo.
	    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	    builder.setContentIntent(resultPendingIntent);
	    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    this.context = context;
	}
	
	public void show() {
		// Posts only when Application.currentActivity is null and the request returned a non-empty
		// answer. In every other case nothing is shown and the device does not vibrate.
		if(notificationManager != null && builder != null && Application.currentActivity == null && message != null && message.length() > 0) {
			notificationManager.notify(notificationId, builder.build());
			if(context != null) {
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrate for 500 milliseconds
				v.vibrate(500);
			}
		}
	}
}
