package com.pelvinor.notify.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Keeps the unread count shown as a badge on the launcher icon. The count is recorded in the
 * "BadgeInfo" preferences under "count" and handed to the launcher with the
 * android.intent.action.BADGE_COUNT_UPDATE broadcast that launchers with badges listen for.
 */
public class BadgeHelper {

	private static final String PREFS_NAME = "BadgeInfo";
	private static final String KEY_COUNT = "count";

	/**
	 * A count of 0 or below clears the badge.
	 */
	public static void applyCount(Context context, int count) {
		if (count <= 0) {
			removeCount(context);
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		prefs.edit().putInt(KEY_COUNT, count).commit();
		notifyLauncher(context, count);
	}

	public static void removeCount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		prefs.edit().remove(KEY_COUNT).commit();
		notifyLauncher(context, 0);
	}

	/**
	 * The badge belongs to the app's launcher activity; without one there is no icon to mark.
	 */
	private static void notifyLauncher(Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ComponentName launcher = launch == null ? null : launch.getComponent();
		if (launcher == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", launcher.getPackageName());
		intent.putExtra("badge_count_class_name", launcher.getClassName());
		context.sendBroadcast(intent);
	}
}
