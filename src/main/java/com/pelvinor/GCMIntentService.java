/*
 * Receives push registrations and messages. On registration, the token is posted to the server
 * only when it differs from the stored one. The token is then stored and a comma-separated device
 * string "2,os,appVer,mac,token" is saved and logged twice. Each message refreshes the
 * notification count and launcher badge and is appended to the static messages list. It is then
 * shown in one inbox-style notification that opens Main. Errors and deletions are only logged.
 */
package com.pelvinor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.pelvinor.notify.badge.BadgeHelper;
import com.pelvinor.base.AppState;
import com.pelvinor.main.Main;
import com.pelvinor.main.notification.NotificationFragment;
import com.pelvinor.main.notification.NotificationTabsFragment;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class GCMIntentService extends GCMBaseIntentService {
	private static int notificationId=1;
	/**
	 * Holds every message text received in this process; nothing here removes entries, and the
	 * notification's number and lines come from it.
	 */
	public static ArrayList<String> messages=new ArrayList<String>();

    @Override
    protected void onRegistered(Context context, String regId) {
        Logger.logDebug("GCMBaseIntentService", "GCM Device registered: regId = " + regId);
        String regid = AppFileUtil.getRegistrationId();
        if(regid.isEmpty() || !regid.equals(regId)){
        	SocialApi.postPushInfoForToken(context,regId);
        }
        AppFileUtil.setRegistrationId(regId);
        String deviceInfo = "2" 
        + "," + PreferenceUtils.getString("deviceOs", "GenInfo")
        + "," + PreferenceUtils.getString("appVer", "GenInfo")
        + "," + PreferenceUtils.getString("mac", "GenInfo")
        + "," + regId;
        AppFileUtil.appendStatLog("0", deviceInfo, "", "", "", "");
        AppFileUtil.appendStatLog("1", deviceInfo, "", "", "", "");
        PreferenceUtils.setString("device", deviceInfo, "GenInfo");
        PreferenceUtils.setString("nextLogUser", "", "LogInfo");
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Logger.logDebug("GCMBaseIntentService", "GCM Device unregistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Logger.logDebug("GCMBaseIntentService", "GCM Received message");
        Bundle messageData = intent.getExtras();
        if (messageData != null) {
        	Logger.logWarn("GCMBaseIntentService","message="+messageData.toString());
        	String msg=messageData.getString("data");
        	try{
            	JSONObject mainObject=new JSONObject(msg);
            	int result = SocialApi.fetchNotifications(false);
            	// A negative count means it was never set: it is loaded from the stored
            	// "notifyNum", or 0 if that is empty, without adding this fetch. A non-numeric
            	// value throws, and the catch below then skips the badge and notification.
            	if (AppState.notificationCount<0){
            		String badgeString = PreferenceUtils.getString("notifyNum", "ProfileInfo");
            		if (badgeString.length() > 0){
                		AppState.notificationCount = Integer.parseInt(badgeString);
            		}else{
            			AppState.notificationCount = 0;
            		}
            	}else{
            		AppState.notificationCount = AppState.notificationCount + result;
            	}
        		BadgeHelper.applyCount(context, AppState.notificationCount);
            	messages.add(mainObject.getString("msg"));
            	showNotification(context, mainObject.getString("msg"));
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Logger.logDebug("GCMBaseIntentService", "GCM Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Logger.logDebug("GCMBaseIntentService", "GCM Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Logger.logDebug("GCMBaseIntentService", "GCM Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    public GCMIntentService() {
    	super("YOUR_GCM_SENDER_ID");
    }
    
    private static void showNotification(Context context, String msg) {
        long when = System.currentTimeMillis();
        String title = context.getString(R.string.app_name);
        NotificationManager notifier = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, Main.class);
        // These flags bring an existing Main to the front instead of stacking a new one, and
        // "frmNotif" tells it the launch came from a notification.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	notificationIntent.putExtra("frmNotif",true);
        // With a user session, the notification views reload and, when Main is alive, a fresh
        // count task runs on it.
        if (Main.hasUserSession()){
        	NotificationTabsFragment.refresh();
        	NotificationFragment.reloadNotifications();
        	if (Main.getInstance() != null){
        		Main.getInstance().notificationTask=Main.getInstance().new NotificationCountTask();
        		Main.getInstance().notificationTask.execute();
        	}
        }
        // Below Jelly Bean no notification is posted at all.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
        	PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        	Notification.Builder builder = new Notification.Builder(context)
        											.setContentTitle(title)
                                                    .setContentText(msg)
                                                    .setSmallIcon(R.drawable.cyphyicon)
                                                    .setContentIntent(intent)
                                                    .setNumber(messages.size());
        	Notification.InboxStyle style = new Notification.InboxStyle(builder);
			// list at most the five newest messages
			for(int i=messages.size()-1;i>messages.size()-5-1&&i>-1;i--){
				style.addLine(messages.get(i));
			}
			if(messages.size()>5){
	        	style.addLine("...");
				style.setSummaryText(messages.size()+context.getResources().getString(R.string.notify_new_msg));
			}
        	Notification notification = style.build();
        	notification.flags |= Notification.FLAG_AUTO_CANCEL;
        	notification.defaults |= Notification.DEFAULT_ALL;
        	// The fixed id 0 makes each new notification replace the previous one.
        	notifier.notify(0, notification);
        }
    }

}
