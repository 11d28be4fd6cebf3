package com.pelvinor.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import com.pelvinor.base.AppGlobals;
import com.pelvinor.model.EventItem;
import com.pelvinor.model.Item;
import com.pelvinor.model.UserItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;

/**
 * Each fetch method appends parsed entries to the list it is given and returns that same list. It
 * returns null when the response is empty, cannot be parsed, or (for item feeds) has code "401".
 * The action methods return "code;errMsg"-style strings instead.
 */
@SuppressLint("SimpleDateFormat")
public class SocialApi {
	/**
	 * Endpoint paths such as "image/recommend" are appended directly, so this must be set before
	 * any call and must end with the path separator.
	 */
	public static String baseUrl = "";
	public static String shareUrl = "";

	/**
	 * Appends one page of recommended items to itemsList and stores the next-page cursor in
	 * AppGlobals.recommendAfter. Returns null on an empty response, parse failure or code "401";
	 * other non-zero codes return the list unchanged.
	 */
	public static ArrayList<Item> fetchRecommendItems (ArrayList<Item> itemsList, Activity activity, String after, int limit) {
		String[]					coords;
		String 						shareId		= "", 
									userId		= "", 
									imageId		= "", 
									viewCount	= "", 
									collectCount= "", 
									commentNum	= "", 
									username	= "", 
									desc		= "", 
									heightScale	= "", 
									date		= "", 
									gpsLat		= "",
									gpsLong		= "",
									url			= "", 
									bigUrl		= "", 
									event		= "", 
									users		= "",
									eventId		= "",
									tag			= "";
		boolean						isLiked		= false;
		List<org.a.a.h.l> 			nvps 		= new ArrayList<org.a.a.h.l>();
		nvps.add(new org.a.a.h.l("userId", PreferenceUtils.getUserId()));
		// Parameters are sent as text, so limit 20 goes out as "20".
		nvps.add(new org.a.a.h.l("limit", "" + limit));
		nvps.add(new org.a.a.h.l("after", after));
		nvps.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
		coords = getLocationCoords();
		// The position is optional; lat and long are sent only when coordinates are available,
		// with index 0 as latitude and 1 as longitude.
		if (coords != null) {
			nvps.add(new org.a.a.h.l("lat", coords[0]));
			nvps.add(new org.a.a.h.l("long", coords[1]));
		}
		// add ip and mac address
        nvps.add(new org.a.a.h.l("ipAddr", getWifiIpAddress() + ""));
        nvps.add(new org.a.a.h.l("deviceId", getMacAddress2()));
        
		String result = request(0, baseUrl + "image/recommend", nvps);
		if (result.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
				JsonObject 	json	= parser.parse(result).getAsJsonObject();
	        	String		code	= json.get("code").getAsString();
	        	// "imgs" is read before the code is checked, so a response without it fails here
	        	// and returns null whatever the code.
	        	JsonArray	imgs	= json.get("imgs").getAsJsonArray();
				
	        	if (code.equals("0")) {
		        	// cache the result for "recommendation" page
		        	AppFileUtil.writeTextFile(com.pelvinor.base.StoragePaths.externalFilesDir + "recCache", result);
		        	
		        	if (imgs.size() == 0) {
	    				// Returning here skips the cursor update below, so recommendAfter keeps
	    				// its previous value after an empty page.
	    				return itemsList;
	    			}

					Item item;
					
					for (int i=0; i<imgs.size(); i++) {
						JsonObject thisListing = imgs.get(i).getAsJsonObject();

						// Extract data for each item from json objects
						if (thisListing.has("shareid"))		shareId 	= thisListing.get("shareid").getAsString();
						if (thisListing.has("userid"))		userId 		= thisListing.get("userid").getAsString();
						if (thisListing.has("imageid"))		imageId 	= thisListing.get("imageid").getAsString();
						if (thisListing.has("viewCount"))	viewCount 	= thisListing.get("viewCount").getAsString();
						if (thisListing.has("collectCount"))collectCount= thisListing.get("collectCount").getAsString();
						if (thisListing.has("commentNum"))	commentNum 	= thisListing.get("commentNum").getAsString();
						if (thisListing.get("username") != null)
							username 	= thisListing.get("username").getAsString();
						if (!thisListing.get("desc").isJsonNull())
							desc 		= thisListing.get("desc").getAsString();
						if (thisListing.has("heightScale"))	heightScale	= thisListing.get("heightScale").getAsString();
						if (thisListing.has("date"))		date 		= thisListing.get("date").getAsString();
						if (thisListing.has("url"))			url			= thisListing.get("url").getAsString();
						if (thisListing.has("isLike"))		isLiked		= thisListing.get("isLike").getAsBoolean();
						if (thisListing.has("bigurl"))		bigUrl 		= thisListing.get("bigurl").getAsString();
						// Coordinates are taken only as a pair; if either is missing or JSON null,
						// neither variable is changed.
						if (thisListing.has("gpsLat") && thisListing.has("gpsLong") &&
								!thisListing.get("gpsLat").isJsonNull() && !thisListing.get("gpsLong").isJsonNull()) {
							
							gpsLat 		= thisListing.get("gpsLat").getAsString();
							gpsLong 	= thisListing.get("gpsLong").getAsString();
						}
						if (thisListing.has("event"))
							event 		= thisListing.get("event").getAsString();
						if (thisListing.has("users"))
							users		= thisListing.get("users").toString();
						if (thisListing.has("eventId"))		eventId		= thisListing.get("eventId").getAsString();
						if (thisListing.has("tag"))			tag = thisListing.get("tag").getAsString();

						item = new Item(shareId, userId, imageId, viewCount, collectCount,
								commentNum, username, desc, heightScale, date, gpsLat, gpsLong, url, bigUrl, 
								event, users, eventId, tag);
						item.setLiked(isLiked);
						itemsList.add(item);
					}
	        	}
				
				// The cursor is saved for any parsed response with "after", not only code "0".
				if (json.has("after"))
					AppGlobals.recommendAfter = json.get("after").getAsString();
				if (code.equals("401")) {
					// Entries already appended to the caller's list stay there even though null is
					// returned.
					itemsList = null;
				}
			} catch (Exception e) {
				itemsList = null;
			}
		} else {
			itemsList = null;
		}
		return itemsList;
	}


	/**
	 * Same contract as fetchRecommendItems for the "my/combine" feed. It differs in three ways: no
	 * location or device parameters, no response cache, and the cursor goes to
	 * AppGlobals.combineAfter.
	 */
	public static ArrayList<Item> fetchCombinedItems (ArrayList<Item> itemsList, Activity activity, String after, int limit) {
		String 						shareId		= "",
									userIdTarget= "",
									imageId		= "",
									viewCount	= "",
									collectCount= "",
									commentNum	= "",
									username	= "",
									desc		= "",
									heightScale	= "",
									date		= "",
									gpsLat		= "",
									gpsLong		= "",
									url			= "",
									bigUrl		= "",
									event		= "",
									users		= "",
									eventId		= "";
		boolean						isLiked		= false;
		List<org.a.a.h.l> 			nvps 		= new ArrayList<org.a.a.h.l>();
		nvps.add(new org.a.a.h.l("userId", PreferenceUtils.getUserId()));
		nvps.add(new org.a.a.h.l("limit", "" + limit));
		nvps.add(new org.a.a.h.l("after", after));
		nvps.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
		String result = request(0, baseUrl + "my/combine", nvps);
		if (result.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
				JsonObject 	json	= parser.parse(result).getAsJsonObject();
	        	String		code	= json.get("code").getAsString();
				JsonArray	imgs	= json.get("imgs").getAsJsonArray();
				if (code.equals("0")) {
	    			if (imgs.size() == 0) {
	    				return itemsList;
	    			}

					Item item;
					
					for (int i=0; i<imgs.size(); i++) {
						JsonObject thisListing = imgs.get(i).getAsJsonObject();

						// Extract data for each item from json objects
						if (thisListing.has("shareid"))		shareId 	= thisListing.get("shareid").getAsString();
						if (thisListing.has("userid"))		userIdTarget= thisListing.get("userid").getAsString();
						if (thisListing.has("imageid"))		imageId 	= thisListing.get("imageid").getAsString();
						if (thisListing.has("viewCount"))	viewCount 	= thisListing.get("viewCount").getAsString();
						if (thisListing.has("collectCount"))collectCount= thisListing.get("collectCount").getAsString();
						if (thisListing.has("commentNum"))	commentNum 	= thisListing.get("commentNum").getAsString();
						if (thisListing.has("username"))
							username 	= thisListing.get("username").getAsString();
						if (thisListing.has("desc"))
							desc 		= thisListing.get("desc").getAsString();
						if (thisListing.has("heightScale"))	heightScale	= thisListing.get("heightScale").getAsString();
						if (thisListing.has("date"))		date 		= thisListing.get("date").getAsString();
						if (thisListing.has("url"))			url			= thisListing.get("url").getAsString();
						if (thisListing.has("isLike"))		isLiked		= thisListing.get("isLike").getAsBoolean();
						if (thisListing.has("bigurl"))		bigUrl 		= thisListing.get("bigurl").getAsString();
						if (thisListing.has("gpsLat") && thisListing.has("gpsLong") &&
								!thisListing.get("gpsLat").isJsonNull() && !thisListing.get("gpsLong").isJsonNull()) {
							
							gpsLat 		= thisListing.get("gpsLat").getAsString();
							gpsLong 	= thisListing.get("gpsLong").getAsString();
						}
						if (thisListing.has("event"))
							event 		= thisListing.get("event").getAsString();
						if (thisListing.has("users"))
							users		= thisListing.get("users").toString();
						if (thisListing.has("eventId"))		eventId		= thisListing.get("eventId").getAsString();

						item = new Item(shareId, userIdTarget, imageId, viewCount, collectCount,
								commentNum, username, desc, heightScale, date, gpsLat, gpsLong, url, bigUrl, 
								event, users, eventId);
						item.setLiked(isLiked);
						itemsList.add(item);
					}
				}
				
				if (json.has("after"))
					AppGlobals.combineAfter = json.get("after").getAsString();
				if (code.equals("401")) {
					itemsList = null;
				}
			} catch (Exception e) {
				itemsList = null;
			}
		} else {
			itemsList = null;
		}
		return itemsList;
	}
	
	/**
	 * Returns "code;errMsg", e.g. "0;ok", or "" when no response arrived. If the body cannot be
	 * parsed or lacks either key, it returns "Error:\n" followed by the raw body.
	 */
	public static String followUser (String toFollowUserId, String userFollowName) {
		String						result		= "";
		List<org.a.a.h.l> 			nvps 		= new ArrayList<org.a.a.h.l>();
		nvps.add(new org.a.a.h.l("userId", PreferenceUtils.getUserId()));
		nvps.add(new org.a.a.h.l("userIdFollow", toFollowUserId));
		nvps.add(new org.a.a.h.l("userFollowName", userFollowName));
		nvps.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
		
		String postResult = request(0, baseUrl + "user/follow", nvps);
		if (postResult.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
	        	JsonObject 	json	= parser.parse(postResult).getAsJsonObject();
				result = 	json.get("code").getAsString()	+ ";" +
    						json.get("errMsg").getAsString();
			} catch (Exception e) {
				result = "Error:\n" + postResult;
			}
		}
		return result;
	}
	
	/**
	 * Same result format as followUser.
	 */
	public static String unfollowUser (String toUnfollowUserId) {
		String						result		= "";
		List<org.a.a.h.l> 			nvps 		= new ArrayList<org.a.a.h.l>();
		nvps.add(new org.a.a.h.l("userId", PreferenceUtils.getUserId()));
		nvps.add(new org.a.a.h.l("userIdFollow", toUnfollowUserId));
		nvps.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
		
		String postResult = request(0, baseUrl + "user/unfollow", nvps);
		if (postResult.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
	        	JsonObject 	json	= parser.parse(postResult).getAsJsonObject();
				result = 	json.get("code").getAsString()	+ ";" +
    						json.get("errMsg").getAsString();
			} catch (Exception e) {
				result = "Error:\n" + postResult;
			}
		}
		return result;
	}
	
	/**
	 * Appends one page of followers or followed users of targetUserId. Any category other than
	 * "followers" or "following" sends no request and returns null.
	 */
	public static ArrayList<UserItem> fetchFollowUsers (ArrayList<UserItem> usersList, Activity activity, String category, String targetUserId, String after, int limit) {
		String 						result		= "",
									userIdMe	= PreferenceUtils.getUserId(),
									userId		= "",
									userName	= "",
									profileImgUrl = "";
		boolean						isFollowed	= false;
		
		// get the response
		List<org.a.a.h.l> 			nvps 		= new ArrayList<org.a.a.h.l>();
		nvps.add(new org.a.a.h.l("userId", userIdMe));
		nvps.add(new org.a.a.h.l("userIdTarget", targetUserId));
		nvps.add(new org.a.a.h.l("limit", "" + limit));
		nvps.add(new org.a.a.h.l("after", after));
		nvps.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
		if (category.equals("followers")) {
			result = request(0, baseUrl + "my/followme", nvps);
		} else if (category.equals("following")) {
			result = request(0, baseUrl + "my/followother", nvps);
		}
		
		// parsing results
		if (result.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
				JsonObject 	json	= parser.parse(result).getAsJsonObject();
	        	String		code	= json.get("code").getAsString();
	        	JsonArray	users	= json.get("users").getAsJsonArray();
				
	        	if (code.equals("0")) {
	    			if (users.size() == 0) {
	    				return usersList;
	    			}
					
					for (int i=0; i<users.size(); i++) {
						JsonObject thisUser = users.get(i).getAsJsonObject();

						// Extract data for each item from json objects
						if (thisUser.has("userId"))			userId 			= thisUser.get("userId").getAsString();
						if (thisUser.has("username"))		userName 		= thisUser.get("username").getAsString();
						if (thisUser.has("profileImgURL"))	profileImgUrl 	= thisUser.get("profileImgURL").getAsString();
						if (thisUser.has("isFollow"))		isFollowed		= thisUser.get("isFollow").getAsBoolean();
						
						usersList.add(new UserItem(userId, userName, profileImgUrl, isFollowed));
					}

					// The follow cursor is updated only for a non-empty code "0" page, because the
					// empty case returns above.
					if (json.has("after"))
						AppGlobals.followAfter = json.get("after").getAsString();
	        	}
				
				// Unlike the item feeds, "401" is reported by appending a marker entry whose user
				// id is "401", so callers must check the last entry rather than test for null.
				if (code.equals("401")) {
					usersList.add(new UserItem("401", "", "", false));
				}
			} catch (Exception e) {
				usersList = null;
			}
		} else {
			usersList = null;
		}
		return usersList;
	}
	
	/**
	 * Fetches the whole follower or following list of the current user in one request and mirrors
	 * it into the local cache. Returns "code;errMsg", "" when no response arrived, or "Error:\n"
	 * plus the raw body on parse failure.
	 */
	public static String cacheFollowUsers (Activity activity, String category) {
		String 						result		= "", 
									getResult	= "",
									userId		= "",
									userName	= "",
									profileImgUrl = "";
		boolean						isFollowed	= false;
		final String 				userIdMe	= PreferenceUtils.getUserId();
		
		// get the response
		List<org.a.a.h.l> 			nvps 		= new ArrayList<org.a.a.h.l>();
		nvps.add(new org.a.a.h.l("userId", userIdMe));
		nvps.add(new org.a.a.h.l("userIdTarget", userIdMe));
		// A very large limit and no "after" cursor are sent so that a single request covers the
		// whole list.
		nvps.add(new org.a.a.h.l("limit", "99999"));
		nvps.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
		if (category.equals("followers")) {
			getResult = request(0, baseUrl + "my/followme", nvps);
		} else if (category.equals("following")) {
			getResult = request(0, baseUrl + "my/followother", nvps);
		}
		
		// parsing results
		if (getResult.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
				JsonObject 	json	= parser.parse(getResult).getAsJsonObject();
	        	String		code	= json.get("code").getAsString();
	        	// This is replaced by the "Error:" text if parsing fails later, including while
	        	// writing to the cache.
	        	result =	code + ";" +
					  		json.get("errMsg").getAsString();
	        	JsonArray	users	= json.get("users").getAsJsonArray();
				
	        	if (code.equals("0")) {
	        		CacheDbHelper helper = new CacheDbHelper(activity);
	        		// The table is created before it is cleared or written, so the first cache for
	        		// a user and category does not need separate setup.
	        		helper.createFollowTable(userIdMe, category);
	        		helper.clearFollowUsers(userIdMe, category);
	        		
					for (JsonElement objUser : users) {
						JsonObject thisUser = objUser.getAsJsonObject();

						// Extract data for each item from json objects
						if (thisUser.has("userId"))			userId 			= thisUser.get("userId").getAsString();
						if (thisUser.has("username"))		userName 		= thisUser.get("username").getAsString();
						if (thisUser.has("profileImgURL"))	profileImgUrl 	= thisUser.get("profileImgURL").getAsString();
						if (thisUser.has("isFollow"))		isFollowed		= thisUser.get("isFollow").getAsBoolean();

						UserItem user = new UserItem(userId, userName, profileImgUrl, isFollowed);
						// update the cached entry or add a new one
			    		if (helper.hasFollowUser(userId, userIdMe, category)) {
			    			helper.updateFollowUser(user, userIdMe, category);
			    		} else {
			    			helper.insertFollowUser(user, userIdMe, category);
			    		}
					}
	        	}
			} catch(Exception e) {
				result = "Error:\n" + getResult;
			}
		}
		return result;
	}
	
	/**
	 * Returns "code;collectCount;errMsg". The middle part is empty when the response has no count,
	 * e.g. "0;12;ok" or "0;;ok".
	 */
	public static String likeImage (String shareId, String imgId, String eventId) {
		String						result		= "";
		List<org.a.a.h.l> 			nvps 		= new ArrayList<org.a.a.h.l>();
		nvps.add(new org.a.a.h.l("userId", PreferenceUtils.getUserId()));
		nvps.add(new org.a.a.h.l("shareId", shareId));
		nvps.add(new org.a.a.h.l("imgId", imgId));
		nvps.add(new org.a.a.h.l("eventId", eventId));
		nvps.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
		
		String postResult = request(0, baseUrl + "fav/like", nvps);
		if (postResult.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
	        	JsonObject 	json	= parser.parse(postResult).getAsJsonObject();
				result = 	json.get("code").getAsString()							+ ";" +
							(json.has("collectCount") ? json.get("collectCount").getAsString() : "")	+ ";" +
    						json.get("errMsg").getAsString();
			} catch (Exception e) {
				result = "Error:\n" + postResult;
			}
		}
		return result;
	}
	
	/**
	 * flag is passed to the server unchanged; the result format matches followUser.
	 */
	public static String multiLikeImages (String shareId, String imgId, String eventId, String flag) {
		String						result		= "";
		List<org.a.a.h.l> 			nvps 		= new ArrayList<org.a.a.h.l>();
		nvps.add(new org.a.a.h.l("userId", PreferenceUtils.getUserId()));
		nvps.add(new org.a.a.h.l("shareId", shareId));
		nvps.add(new org.a.a.h.l("flag", flag));
		nvps.add(new org.a.a.h.l("imgId", imgId));
		nvps.add(new org.a.a.h.l("eventId", eventId));
		nvps.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
		
		String postResult = request(0, baseUrl + "fav/multilike", nvps);
		if (postResult.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
	        	JsonObject 	json	= parser.parse(postResult).getAsJsonObject();
				result = 	json.get("code").getAsString()	+ ";" +
    						json.get("errMsg").getAsString();
			} catch (Exception e) {
				result = "Error:\n" + postResult;
			}
		}
		return result;
	}
	
	/**
	 * Sends no user id or token. Any parse failure is swallowed, so "" means either no response or
	 * an unreadable one.
	 */
	public static String checkUserExists (String	userEmail) {
		String						result		= "";
		List<org.a.a.h.l> 			nvps 		= new ArrayList<org.a.a.h.l>();
		nvps.add(new org.a.a.h.l("userEmail", userEmail));
		nvps.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
		
		String postResult = request(0, baseUrl + "account/checkexistuser", nvps);
		if (postResult.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
	        	JsonObject 	json	= parser.parse(postResult).getAsJsonObject();
				result = 	json.get("code").getAsString()	+ ";" +
    						json.get("errMsg").getAsString();
			} catch (Exception e) {}
		}
		return result;
	}
	
	/**
	 * With clearOldList the caller's list is left untouched and a fresh list is filled and
	 * returned. Otherwise results are appended to the given list.
	 */
	public static ArrayList<UserItem> searchUsers (Activity activity, ArrayList<UserItem> usersList, String searchText,
		String after, int limit, boolean clearOldList) {
		if (clearOldList) {
			usersList = new ArrayList<UserItem>();
		}
		
		String 						userId		= "",
									userName	= "",
									profileImgUrl = "";
		boolean						isFollowed	= false;
		final String				userIdMe	= PreferenceUtils.getUserId();
		
		// get the response
		List<org.a.a.h.l> 			nvps 		= new ArrayList<org.a.a.h.l>();
		nvps.add(new org.a.a.h.l("userId", userIdMe));
		nvps.add(new org.a.a.h.l("searchText", searchText));
		nvps.add(new org.a.a.h.l("after", after));
		nvps.add(new org.a.a.h.l("limit", "" + limit));
		nvps.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
		String result = request(0, baseUrl + "user/search", nvps);
		
		// parsing results
		if (result.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
				JsonObject 	json	= parser.parse(result).getAsJsonObject();
	        	String		code	= json.get("code").getAsString();
				// "users" is read only for code "0", so a "401" response without it still gets the
				// marker entry below.
				if (code.equals("0")) {
					JsonArray	users	= json.get("users").getAsJsonArray();
	    			if (users.size() == 0) {
	    				return usersList;
	    			}
					for (JsonElement objUser : users) {
						JsonObject thisUser = objUser.getAsJsonObject();

						// Extract data for each item from json objects
						if (thisUser.has("userId"))			userId 			= thisUser.get("userId").getAsString();
						if (thisUser.has("username"))		userName 		= thisUser.get("username").getAsString();
						if (thisUser.has("profileImgURL"))	profileImgUrl 	= thisUser.get("profileImgURL").getAsString();
						if (thisUser.has("isFollow"))		isFollowed		= thisUser.get("isFollow").getAsBoolean();
						
						UserItem user = new UserItem(userId, userName, profileImgUrl, isFollowed);
						usersList.add(user);
					}
					
					if (json.has("after"))
						AppGlobals.userSearchAfter = json.get("after").getAsString();
				}
				if (code.equals("401")) {
					usersList.add(new UserItem("401", "", "", false));
				}
			} catch (Exception e) {
				usersList = null;
			}
		} else {
			usersList = null;
		}
		return usersList;
	}
	
	/**
	 * Same list and "401" marker rules as searchUsers. The events cursor goes to
	 * AppGlobals.eventSearchAfter.
	 */
	public static ArrayList<EventItem> searchEvents (ArrayList<EventItem> eventsList, String searchText,
		String after, int limit, boolean clearOldList) {
		if (clearOldList) {
			eventsList = new ArrayList<EventItem>();
		}
		
		String 						eventId		= "",
									event		= "",
									eventType	= "",
									url			= "";
		int							imgCount	= 0;
		JsonArray					events		= null;
		List<org.a.a.h.l> 			nvps 		= new ArrayList<org.a.a.h.l>();
		nvps.add(new org.a.a.h.l("userId", PreferenceUtils.getUserId()));
		nvps.add(new org.a.a.h.l("searchText", searchText));
		nvps.add(new org.a.a.h.l("after", after));
		nvps.add(new org.a.a.h.l("limit", "" + limit));
		nvps.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
		
		String result = request(0, baseUrl + "event/search", nvps);
		// parsing results
		if (result.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
				JsonObject 	json	= parser.parse(result).getAsJsonObject();
	        	String		code	= json.get("code").getAsString();
	        	// events stays null when the key is absent, and the code "0" branch then fails and
	        	// returns null.
	        	if (json.has("events"))
	        		events	= json.get("events").getAsJsonArray();
				if (code.equals("0")) {
	    			if (events.size() == 0) {
	    				return eventsList;
	    			}
					for (JsonElement objEvent : events) {
						JsonObject thisEvent = objEvent.getAsJsonObject();

						// Extract data for each item from json objects
						if (thisEvent.has("eventId")) 		eventId 	= thisEvent.get("eventId").getAsString();
						if (thisEvent.has("event"))			event 		= thisEvent.get("event").getAsString();
						if (thisEvent.has("eventType"))		eventType 	= thisEvent.get("eventType").getAsString();
						// imageCount is read as a number, so a non-numeric value fails parsing and
						// the whole call returns null.
						if (thisEvent.has("imageCount"))	imgCount 	= thisEvent.get("imageCount").getAsInt();
						if (thisEvent.has("url"))			url			= thisEvent.get("url").getAsString();

						eventsList.add(new EventItem(eventId, event, eventType, imgCount, url));
					}
					
					if (json.has("after"))
						AppGlobals.eventSearchAfter = json.get("after").getAsString();
				}
				if (code.equals("401")) {
					eventsList.add(new EventItem("401", "", "", 0, ""));
				}
			} catch (Exception e) {
				eventsList = null;
			}
		} else {
			eventsList = null;
		}
		return eventsList;
	}
}
