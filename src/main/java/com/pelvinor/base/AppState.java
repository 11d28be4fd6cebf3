package com.pelvinor.base;

import java.util.HashMap;

/**
 * In-memory state shared by the whole app, held in static fields for the life of the process.
 * The session values (userId, token, domain, numId, profileInfo) cache SharedPreferences and are
 * filled by PreferenceUtils; clearAll puts every field back to its starting value.
 */
public class AppState {
	// Session values cached from preferences. Null or empty means "not loaded yet".
	public static String userId = null;
	public static String token = null;
	public static String domain = null;
	public static String numId = null;
	public static String macAddress = null;
	/**
	 * Cached "ProfileInfo" preferences. Never null: PreferenceUtils puts into it without a check.
	 */
	public static HashMap<String, String> profileInfo = new HashMap<String, String>();

	/**
	 * Unread notification count shown on the tab and the launcher badge. A negative value means
	 * "not loaded yet", so it is read back from the stored "notifyNum" first.
	 */
	public static int notificationCount = -1;
	/**
	 * Set while Main should connect to a network of the known Wi-Fi list on the next Wi-Fi change.
	 */
	public static boolean pendingWifiConnect = false;

	// Saved drags and the collection screens.
	public static int savedDragCount = 0;
	public static boolean dragListChanged = false;
	public static int collectionCount = 0;
	public static int imageCount = 0;
	/**
	 * Cache of the "uploaded" preference in "uploadedInfo" (comma-separated ids). Null until first
	 * loaded.
	 */
	public static String uploadedInfo = null;

	// Paging cursors: the "after" value of the last page each list loaded, "" for the first page.
	// Values written by the SocialApi calls.
	public static String recommendAfter = "";
	public static String combineAfter = "";
	public static String followAfter = "";
	public static String userSearchAfter = "";
	public static String eventSearchAfter = "";
	public static String imageSearchAfter = "";
	public static String userRecommendAfter = "";
	public static String eventRecommendAfter = "";
	public static String relatedImagesAfter = "";
	public static String myImagesAfter = "";
	public static String otherImagesAfter = "";
	public static String afterCursor = "";
	// Cleared by the screens.
	public static String searchKeyword = "";

	/**
	 * Returns null when the key is not cached.
	 */
	public static String getCachedProfileInfo(String key) {
		return profileInfo.get(key);
	}

	/**
	 * Puts every field back to its starting value, for a logout or an expired session.
	 */
	public static void clearAll() {
		userId = null;
		token = null;
		domain = null;
		numId = null;
		macAddress = null;
		profileInfo = new HashMap<String, String>();

		notificationCount = -1;
		pendingWifiConnect = false;

		savedDragCount = 0;
		dragListChanged = false;
		collectionCount = 0;
		imageCount = 0;
		uploadedInfo = null;

		recommendAfter = "";
		combineAfter = "";
		followAfter = "";
		userSearchAfter = "";
		eventSearchAfter = "";
		imageSearchAfter = "";
		userRecommendAfter = "";
		eventRecommendAfter = "";
		relatedImagesAfter = "";
		myImagesAfter = "";
		otherImagesAfter = "";
		afterCursor = "";
		searchKeyword = "";
	}
}
