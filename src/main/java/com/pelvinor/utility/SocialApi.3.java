package com.pelvinor.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import com.pelvinor.base.AppState;
import com.pelvinor.model.EventGPSItem;
import com.pelvinor.model.EventItem;
import com.pelvinor.model.Item;
import com.pelvinor.model.UserItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every request below appends a path such as image/search straight onto baseUrl, so baseUrl must
 * end with a slash.
 */
@SuppressLint("SimpleDateFormat")
public class SocialApi {

  public static String baseUrl = "";
  public static String shareUrl = "";

  /**
   * Returns the list with this page's images appended, or null when the response is empty or
   * cannot be parsed. When isNew is false, items are added to the caller's own list, so a failure
   * midway leaves some of them there even though null is returned.
   */
  public static ArrayList<Item> searchImages(ArrayList<Item> imageList,
      String searchKey, String after, int rows, boolean isNew) {
    if (isNew)
      imageList = new ArrayList<Item>();

    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
    params.add(new BasicNameValuePair("searchText", searchKey));

    params.add(new BasicNameValuePair("after", after));
    // rows is sent as plain text, e.g. 20 becomes "20".
    params.add(new BasicNameValuePair("limit", rows + ""));
    params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
    params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));
    // request must not return null here, since its length is read directly; an empty string makes
    // the method return null.
    String response = request(0, baseUrl + "image/search", params);
    String code = "";
    if (response.length() > 0) {
      try {
        JsonParser parser = new JsonParser();
        JsonObject j_object = parser.parse(response).getAsJsonObject();
        code = j_object.get("code").getAsString();// 0: success
        if (code.equals("0")) {
          JsonArray j_array = j_object.get("imgs").getAsJsonArray();
          // An empty page returns early, so AppState.imageSearchAfter keeps its previous cursor.
          if (j_array.size() == 0) {
            return imageList;
          }
          for (JsonElement obj : j_array) {
            JsonObject j_obj = obj.getAsJsonObject();
            // A fresh Item per element means a key missing from one entry leaves that field at the
            // Item default instead of copying the previous entry's value.
            Item appl = new Item();

            if (j_obj.has("imageid"))
              appl.setImageid(j_obj.get("imageid").getAsString());
            if (j_obj.has("shareid"))
              appl.setShareid(j_obj.get("shareid").getAsString());
            if (j_obj.has("collectCount"))
              appl.setCollectCount(j_obj.get("collectCount").getAsString());
            if (j_obj.has("commentNum"))
              appl.setCommentNum(j_obj.get("commentNum").getAsString());
            if (j_obj.has("desc"))
              appl.setDesc(j_obj.get("desc").getAsString());
            if (j_obj.has("isLike"))
              appl.setLiked(j_obj.get("isLike").getAsBoolean());
            if (j_obj.has("heightScale"))
              appl.setHeightScale(j_obj.get("heightScale").getAsString());
            if (j_obj.has("bigurl"))
              appl.setBigurl(j_obj.get("bigurl").getAsString());
            if (j_obj.has("url"))
              appl.setImgUrl(j_obj.get("url").getAsString());
            if (j_obj.has("eventId"))
              appl.setEventId(j_obj.get("eventId").getAsString());
            // users is kept as raw JSON array text for later parsing; a non-array value throws and
            // the whole call returns null.
            if (j_obj.has("users"))
              appl.setUsers(j_obj.get("users").getAsJsonArray().toString());
                      
            imageList.add(appl);
          }

          if (j_object.has("after"))
            AppState.imageSearchAfter = j_object.get("after").getAsString();
        }
      } catch (Exception e) {
        return null;
      }
      // On code 401 a sentinel Item("401") is appended after any existing items, so callers must
      // look for it at the end of the list rather than expect an empty result.
      if (code.equals("401"))
        imageList.add(new Item("401"));
    } else
      imageList = null;

    return imageList;
  }

  public static ArrayList<UserItem> fetchRecommendedUsers(Context context,
      ArrayList<UserItem> userList, String after, int rows, boolean isNew) {
    if (isNew)
      userList = new ArrayList<UserItem>();

    // These are declared outside the loop, so when an entry lacks a key it reuses the value from
    // the previous entry.
    String userId = "", userName = "", imgURL = "", matchCode = "";
    boolean isFollow = false;

    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));

    params.add(new BasicNameValuePair("after", after));
    params.add(new BasicNameValuePair("limit", rows + ""));
    params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
    params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));
    
    // use location
    String latlon[] = getLocationCoords();
    if (latlon != null) {
      params.add(new BasicNameValuePair("lat", latlon[0]));
      params.add(new BasicNameValuePair("long", latlon[1]));
    }
    // use ip
    params.add(new BasicNameValuePair("ipAddr", "" + getWifiIpAddress()));

    String response = request(0, baseUrl + "user/recommend", params);
    String code = "";
    if (response.length() > 0) {
      try {
        JsonParser parser = new JsonParser();
        JsonObject j_object = parser.parse(response).getAsJsonObject();
        code = j_object.get("code").getAsString();// 0: success
        // users is read before code is checked, so a response without a users array throws and
        // returns null, even for code 401.
        JsonArray j_array = j_object.get("users").getAsJsonArray();
        if (code.equals("0")) {
          if (j_array.size() == 0) {
            return userList;
          }
          for (JsonElement obj : j_array) {
            JsonObject j_obj = obj.getAsJsonObject();
            if (j_obj.has("userid"))
              userId = j_obj.get("userid").getAsString();
            if (j_obj.has("username"))
              userName = j_obj.get("username").getAsString();
            if (j_obj.has("profileImgURL"))
              imgURL = j_obj.get("profileImgURL").getAsString();
            if (j_obj.has("isFollow"))
              isFollow = j_obj.get("isFollow").getAsBoolean();
            if (j_obj.has("matchCode"))
              matchCode = j_obj.get("matchCode").getAsString();
            userList.add(new UserItem(userId, userName, imgURL, matchCode,
                isFollow));
          }

          if (j_object.has("after"))
            AppState.userRecommendAfter = j_object.get("after").getAsString();
        }
      } catch (Exception e) {
        return null;
      }
      // Sentinel user with id "401" marks an expired or rejected session.
      if (code.equals("401"))
        userList.add(new UserItem("401", "", "", "", false));
    } else
      userList = null;

    return userList;
  }

  public static ArrayList<EventItem> fetchRecommendedEvents(Context context,
      ArrayList<EventItem> eventList, String after, int rows, boolean isNew) {
    if (isNew)
      eventList = new ArrayList<EventItem>();

    // Declared outside the loop, so missing keys carry the previous event's values forward,
    // including imgCount.
    String eventId = "", event = "", eventType = "", url = "";
    int imgCount = 0;

    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));

    params.add(new BasicNameValuePair("after", after));
    params.add(new BasicNameValuePair("limit", rows + ""));
    params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
    params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));
    
    // use location
    String latlon[] = getLocationCoords();
    if (latlon != null) {
      params.add(new BasicNameValuePair("lat", latlon[0]));
      params.add(new BasicNameValuePair("long", latlon[1]));
    }
    // use ip
    params.add(new BasicNameValuePair("ipAddr", "" + getWifiIpAddress()));
    
    String response = request(0, baseUrl + "event/recommend", params);
    String code = "";
    if (response.length() > 0) {
      try {
        JsonParser parser = new JsonParser();
        JsonObject j_object = parser.parse(response).getAsJsonObject();
        code = j_object.get("code").getAsString();// 0: success
        // events is read before code is checked; without it the method returns null and no 401
        // sentinel is added.
        JsonArray j_array = j_object.get("events").getAsJsonArray();
        if (code.equals("0")) {
          if (j_array.size() == 0) {
            return eventList;
          }

          for (int i = 0; i < j_array.size(); i++) {
            JsonObject j_obj = j_array.get(i).getAsJsonObject();
            if (j_obj.has("eventId"))
              eventId = j_obj.get("eventId").getAsString();
            if (j_obj.has("event"))
              event = j_obj.get("event").getAsString();
            if (j_obj.has("eventType"))
              eventType = j_obj.get("eventType").getAsString();
            // A non-numeric imageCount throws, and the whole call returns null.
            if (j_obj.has("imageCount"))
              imgCount = j_obj.get("imageCount").getAsInt();
            if (j_obj.has("url"))
              url = j_obj.get("url").getAsString();
            eventList
                .add(new EventItem(eventId, event, eventType, imgCount, url));
          }

          if (j_object.has("after"))
            AppState.eventRecommendAfter = j_object.get("after").getAsString();
        }
      } catch (Exception e) {
        return null;
      }
      if (code.equals("401"))
        eventList.add(new EventItem("401", "", "", 0, ""));
    } else
      eventList = null;

    return eventList;
  }

  /**
   * There is no isNew flag; shareList must be non-null and is always appended to. A null list
   * makes the 401 branch throw outside the try.
   */
  public static ArrayList<Item> fetchRelatedShares(ArrayList<Item> shareList,
      String eventId, String after, int rows) {
    // Declared outside the loop, so an entry missing a key reuses the previous entry's value.
    String shareId = "", userId = "", imageId = "", viewCount = "", collectCount = "", commentNum = "", userName = "", desc = "", heightScale = "", date = "";
    String url = "", bigurl = "", gpsLat = "", gpsLong = "", event = "", users = "";
    boolean isLiked = false;

    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
    params.add(new BasicNameValuePair("eventId", eventId));
    params.add(new BasicNameValuePair("limit", "" + rows));
    params.add(new BasicNameValuePair("after", after));
    params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
    params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));
    String response = request(0, baseUrl + "image/relatedShare", params);
    String code = "";
    if (response.length() > 0) {
      try {
        JsonParser parser = new JsonParser();
        JsonObject j_object = parser.parse(response).getAsJsonObject();
        code = j_object.get("code").getAsString();// 0: success
        // imgs is read before code is checked, so a response lacking imgs returns null even for
        // code 401.
        JsonArray j_array = j_object.get("imgs").getAsJsonArray();
        if (code.equals("0")) {
          Logger.logWarn("eventImgTask", "imgs.size()=" + j_array.size());
          if (j_array.size() == 0) {
            return shareList;
          }
          for (int i = 0; i < j_array.size(); i++) {
            JsonObject j_obj = j_array.get(i).getAsJsonObject();
            if (j_obj.has("shareid"))
              shareId = j_obj.get("shareid").getAsString();
            if (j_obj.has("userid"))
              userId = j_obj.get("userid").getAsString();
            if (j_obj.has("imageid"))
              imageId = j_obj.get("imageid").getAsString();
            if (j_obj.has("viewCount"))
              viewCount = j_obj.get("viewCount").getAsString();
            if (j_obj.has("collectCount"))
              collectCount = j_obj.get("collectCount").getAsString();
            if (j_obj.has("commentNum"))
              commentNum = j_obj.get("commentNum").getAsString();
            if (j_obj.has("username"))
              userName = j_obj.get("username").getAsString();
            if (j_obj.has("desc"))
              desc = j_obj.get("desc").getAsString();
            if (j_obj.has("heightScale"))
              heightScale = j_obj.get("heightScale").getAsString();
            if (j_obj.has("date"))
              date = j_obj.get("date").getAsString();
            if (j_obj.has("url"))
              url = j_obj.get("url").getAsString();
            if (j_obj.has("isLike"))
              isLiked = j_obj.get("isLike").getAsBoolean();

            if (j_obj.has("bigurl"))
              bigurl = j_obj.get("bigurl").getAsString();
            // Coordinates are only taken when both are present and non-null, so one without the
            // other never replaces the pair.
            if (j_obj.has("gpsLat") && j_obj.has("gpsLong") && !j_obj.get("gpsLat").isJsonNull() && !j_obj.get("gpsLong").isJsonNull() ){
              gpsLat = j_obj.get("gpsLat").getAsString();
              gpsLong = j_obj.get("gpsLong").getAsString();
            }
            
            if (j_obj.has("event"))
              event = j_obj.get("event").getAsString();
            
            // users is stored as its JSON text, whatever its type.
            if (j_obj.has("users"))
              users = j_obj.get("users").toString();
                        
            // The eventId argument of the call is attached to every item, not a value from the
            // response.
            Item item = new Item(shareId, userId, imageId, viewCount,
                collectCount, commentNum, userName, desc, heightScale, date,
                gpsLat, gpsLong, url, bigurl, event, users, eventId);
            item.setLiked(isLiked);
            shareList.add(item);
          }
        }
          
        // Unlike the other fetches, the cursor is saved for any code, not only success. It shares
        // AppState.relatedImagesAfter with fetchRelatedImages, so whichever ran last decides the
        // next page.
        if (j_object.has("after"))
          AppState.relatedImagesAfter = j_object.get("after").getAsString();
      } catch (Exception e) {
        return null;
      }
      if (code.equals("401")) {
        shareList.add(new Item("401", "401", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""));
      }
    } else
      shareList = null;

    return shareList;
  }

  /**
   * Same response handling as fetchRelatedShares but against image/relatedevent; the list must be
   * non-null.
   */
  public static ArrayList<Item> fetchRelatedImages(ArrayList<Item> imageList,
      String eventId, String after, int rows) {
    // Declared outside the loop, so a missing key reuses the previous image's value.
    String shareId = "", userId = "", imageId = "", viewCount = "";
    String collectCount = "", commentNum = "", userName = "", desc = "", heightScale = "", date = "", url = "";
    String bigurl = "", gpsLat = "", gpsLong = "", event = "", users = "";
    boolean isLiked = false;

    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
    params.add(new BasicNameValuePair("eventId", eventId));
    params.add(new BasicNameValuePair("limit", "" + rows));
    params.add(new BasicNameValuePair("after", after));
    params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
    params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));
    String response = request(0, baseUrl + "image/relatedevent", params);
    String code = "";
    if (response.length() > 0) {
      try {
        JsonParser parser = new JsonParser();
        JsonObject j_object = parser.parse(response).getAsJsonObject();
        code = j_object.get("code").getAsString();// 0: success
        JsonArray j_array = j_object.get("imgs").getAsJsonArray();
        if (code.equals("0")) {
          if (j_array.size() == 0) {
            return imageList;
          }
          for (int i = 0; i < j_array.size(); i++) {
            JsonObject j_obj = j_array.get(i).getAsJsonObject();
            if (j_obj.has("shareid"))
              shareId = j_obj.get("shareid").getAsString();
            if (j_obj.has("userid"))
              userId = j_obj.get("userid").getAsString();
            if (j_obj.has("imageid"))
              imageId = j_obj.get("imageid").getAsString();
            if (j_obj.has("viewCount"))
              viewCount = j_obj.get("viewCount").getAsString();
            if (j_obj.has("collectCount"))
              collectCount = j_obj.get("collectCount").getAsString();
            if (j_obj.has("commentNum"))
              commentNum = j_obj.get("commentNum").getAsString();
            if (j_obj.has("username"))
              userName = j_obj.get("username").getAsString();
            if (j_obj.has("desc"))
              desc = j_obj.get("desc").getAsString();
            if (j_obj.has("heightScale"))
              heightScale = j_obj.get("heightScale").getAsString();
            if (j_obj.has("date"))
              date = j_obj.get("date").getAsString();
            if (j_obj.has("url"))
              url = j_obj.get("url").getAsString();
            if (j_obj.has("isLike"))
              isLiked = j_obj.get("isLike").getAsBoolean();

            if (j_obj.has("bigurl"))
              bigurl = j_obj.get("bigurl").getAsString();
            if (j_obj.has("gpsLat") && j_obj.has("gpsLong") && !j_obj.get("gpsLat").isJsonNull() && !j_obj.get("gpsLong").isJsonNull()){
              gpsLat = j_obj.get("gpsLat").getAsString();
              gpsLong = j_obj.get("gpsLong").getAsString();
            }
            
            if (j_obj.has("event"))
              event = j_obj.get("event").getAsString();
            
            if (j_obj.has("users"))
              users = j_obj.get("users").toString();
                        
            Item item = new Item(shareId, userId, imageId, viewCount,
                collectCount, commentNum, userName, desc, heightScale, date,
                gpsLat, gpsLong, url, bigurl, event, users, eventId);
            item.setLiked(isLiked);
            imageList.add(item);
          }
        }
          
        // Saved for any code, into the same field fetchRelatedShares writes.
        if (j_object.has("after"))
          AppState.relatedImagesAfter = j_object.get("after").getAsString();
      } catch (Exception e) {
        return null;
      }
      if (code.equals("401"))
        imageList.add(new Item("401", "401", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""));
    } else
      imageList = null;

    return imageList;
  }

  /**
   * Appends nearby events to nearbyList, which must be non-null; returns null on an empty or
   * unparseable response.
   */
  public static ArrayList<EventGPSItem> fetchNearbyEvents(
      ArrayList<EventGPSItem> nearbyList, String lat, String lon, double dist) {
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
    params.add(new BasicNameValuePair("lat", lat));
    params.add(new BasicNameValuePair("long", lon));
    // dist goes through Double formatting, e.g. 2 becomes "2.0" and 1.5 stays "1.5".
    params.add(new BasicNameValuePair("dist", "" + dist));
    params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
    params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));

    String response = request(0, baseUrl + "event/around", params);
    
    String code = "";
    if (response.length() > 0) {
      try {
        JsonParser parser = new JsonParser();
        JsonObject j_object = parser.parse(response).getAsJsonObject();
        
        code = j_object.get("code").getAsString();// 0: success
        // A response with no events key is not an error here, so a 401 without events still
        // reaches the sentinel below.
        if (j_object.has("events")){
          JsonArray j_array = j_object.get("events").getAsJsonArray();
          if (code.equals("0")) {
            if (j_array.size() == 0) {
              return nearbyList;
            }
      
            // Declared once for all events, so missing keys carry values over from the previous
            // event.
            String eventType = "", eventId = "", event = "", eventGps = "";
            for (JsonElement obj : j_array) {
              JsonObject j_obj = obj.getAsJsonObject();
              if (j_obj.has("eventId"))
                eventId = j_obj.get("eventId").getAsString();
              if (j_obj.has("event"))
                event = j_obj.get("event").getAsString();
              if (j_obj.has("eventType"))
                eventType = j_obj.get("eventType").getAsString();
              if (j_obj.has("eventGps"))
                eventGps = j_obj.get("eventGps").getAsString();
              
              nearbyList.add(new EventGPSItem(eventId, event, eventType, eventGps));
            }
          }
        }
      } catch (Exception e) {
        return null;
      }
      if (code.equals("401"))
        nearbyList.add(new EventGPSItem("401", "", "", ""));
    } else
      nearbyList = null;

    return nearbyList;
  }

  /**
   * Never returns null: an empty response gives an empty map, and a parse failure keeps whatever
   * keys were added before it.
   */
  public static HashMap<String, String> fetchImageDetail(String shareId,
      String imageId, String eventId) {
    HashMap<String, String> detailInfo = new HashMap<String, String>();
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
    params.add(new BasicNameValuePair("shareId", shareId));
    params.add(new BasicNameValuePair("imgId", imageId));
    params.add(new BasicNameValuePair("eventId", eventId));
    params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
    params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));
    
    String response = request(0, baseUrl + "image/detail", params);
    if (response.length() > 0) {
      try {
        JsonParser parser = new JsonParser();
        JsonObject j_object = parser.parse(response).getAsJsonObject();
        
        // toString keeps the JSON form, so a string code "0" is stored with its quotes while a
        // numeric 0 is stored as 0; callers must compare against the form the server sends.
        detailInfo.put("code", j_object.get("code").toString());
        // A response without errMsg throws here, leaving only code in the map.
        detailInfo.put("errMsg", j_object.get("errMsg").toString());
        
        if (j_object.has("shareid")) detailInfo.put("shareid", j_object.get("shareid").getAsString());
        if (j_object.has("users")) detailInfo.put("users", j_object.get("users").toString());
        if (j_object.has("viewCount")) detailInfo.put("viewCount", j_object.get("viewCount").getAsString());
        if (j_object.has("collectCount")) detailInfo.put("collectCount", j_object.get("collectCount").getAsString());
        if (j_object.has("commentNum")) detailInfo.put("commentNum", j_object.get("commentNum").getAsString());
        if (j_object.has("desc")) detailInfo.put("desc", j_object.get("desc").getAsString());
        if (j_object.has("heightScale")) detailInfo.put("heightScale", j_object.get("heightScale").getAsString());
        if (j_object.has("date")) detailInfo.put("date", j_object.get("date").getAsString());
        if (j_object.has("url")) detailInfo.put("url", j_object.get("url").getAsString());
        // isLike is stored as text, e.g. "true", not as a boolean.
        if (j_object.has("isLike")) detailInfo.put("isLike", j_object.get("isLike").getAsString());
        if (j_object.has("bigurl")) detailInfo.put("bigurl", j_object.get("bigurl").getAsString());
        
        if (j_object.has("tel")) detailInfo.put("tel", j_object.get("tel").getAsString());
        if (j_object.has("sms")) detailInfo.put("sms", j_object.get("sms").getAsString());
        if (j_object.has("info")) detailInfo.put("info", j_object.get("info").getAsString());
        if (j_object.has("relLink")) detailInfo.put("relLink", j_object.get("relLink").getAsString());
        // loc is only added when it is a non-null, non-empty string, so callers can treat its
        // presence as meaning there is a location to show.
        if (j_object.has("loc") && !j_object.get("loc").isJsonNull() && !j_object.get("loc").getAsString().isEmpty()) detailInfo.put("loc", j_object.get("loc").getAsString());
        // Both coordinates are added together or not at all.
        if (j_object.has("gpsLat") && j_object.has("gpsLong") && !j_object.get("gpsLat").isJsonNull() && !j_object.get("gpsLong").isJsonNull()){
          detailInfo.put("gpsLat", j_object.get("gpsLat").getAsString());
          detailInfo.put("gpsLong", j_object.get("gpsLong").getAsString());
        }
        if (j_object.has("event")) detailInfo.put("event", j_object.get("event").getAsString());
        if (j_object.has("eventId")) detailInfo.put("eventId", j_object.get("eventId").getAsString());
        if (j_object.has("eventType")) detailInfo.put("eventType", j_object.get("eventType").getAsString());
        if (j_object.has("eventGps")) detailInfo.put("eventGps", j_object.get("eventGps").getAsString());
        if (j_object.has("shMode")) detailInfo.put("shMode", j_object.get("shMode").getAsString());
      } catch (Exception e) {
        // keep whatever was parsed before the failure
      }
    }

    return detailInfo;
  }
}
