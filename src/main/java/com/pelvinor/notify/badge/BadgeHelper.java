package com.pelvinor.notify.badge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the unread count shown as a badge on the launcher icon. The count is recorded in the
 * "BadgeInfo" preferences under "count"; nothing else is posted.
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
	}

	public static void removeCount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		prefs.edit().remove(KEY_COUNT).commit();
	}
}
