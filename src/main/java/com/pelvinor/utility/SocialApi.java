package com.pelvinor.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import com.pelvinor.base.AppState;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.model.CommentItem;
import com.pelvinor.model.ImageItem;
import com.pelvinor.model.UserItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class SocialApi {

	/**
	 * Endpoint paths are appended directly, so baseUrl must end with "/".
	 */
	public static String baseUrl = "";

	public static String shareUrl = "";

    /**
     * 加载用户主页
     */
    public static String[] loadUserProfile(Context context, String targetUserId) {
        String result = "";
        String response;
        // Slot layout: [0] code, [1] errMsg, [2]-[19] and [22]-[23] the profile fields parsed
        // below, [20]-[21] the notification token and its OS. Slots for absent fields stay null.
        String[] returnArray = new String[24];
        // An empty reply leaves [0] as "", which is distinct from "0" for success and from the
        // "Error:" text of a failure.
        returnArray[0] = "";

        // fetch profile parameters
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
        params.add(new BasicNameValuePair("userIdTarget", targetUserId));
        params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
        params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));

        // lat and long are sent only when coordinates are known, so the request must also work
        // without them.
        String[] geo = getLocationCoords();
        if (geo != null) {
            params.add(new BasicNameValuePair("lat", geo[0]));
            params.add(new BasicNameValuePair("long", geo[1]));
        }

        params.add(new BasicNameValuePair("ipAddr", "" + getWifiIpAddress()));

        response = request(0, baseUrl + "profile/info", params);

        int responseLen = response.length();

        try {
            if (responseLen > 0) {
                // get JSONObject from response
                JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();

                returnArray[0] = jObject.get("code").getAsString();

                returnArray[1] = jObject.get("errMsg").getAsString();

                if (returnArray[0].equals("0")) {
                    if (jObject.has("username")) {
                        returnArray[2] = jObject.get("username").getAsString();
                    }
                    if (jObject.has("imgUploaded")) {
                        returnArray[3] = jObject.get("imgUploaded").getAsString();
                    }
                    if (jObject.has("followMeNum")) {
                        returnArray[4] = jObject.get("followMeNum").getAsString();
                    }
                    if (jObject.has("followOtherNum")) {
                        returnArray[5] = jObject.get("followOtherNum").getAsString();
                    }
                    if (jObject.has("profileImgURL")) {
                        // Any literal backslash-slash pair left in the URL is turned into a plain
                        // slash.
                        returnArray[6] = jObject.get("profileImgURL").getAsString().replace("\\/", "/");
                    }
                    if (jObject.has("tags") && !jObject.get("tags").isJsonNull()) {
                        returnArray[7] = jObject.get("tags").getAsString();
                    }
                    if (jObject.has("isFollow")) {
                        returnArray[8] = jObject.get("isFollow").getAsString();
                    }
                    if (jObject.has("friendNum")) {
                        returnArray[9] = jObject.get("friendNum").getAsString();
                    }
                    if (jObject.has("friendWaitNum")) {
                        returnArray[10] = jObject.get("friendWaitNum").getAsString();
                    }
                    if (jObject.has("fdListLastUpdate")) {
                        returnArray[11] = jObject.get("fdListLastUpdate").getAsString();
                    }
                    if (jObject.has("fansListLastUpdate")) {
                        returnArray[12] = jObject.get("fansListLastUpdate").getAsString();
                    }
                    if (jObject.has("profileImgBigUrl")) {
                        returnArray[13] = jObject.get("profileImgBigUrl").getAsString();
                    }
                    if (jObject.has("organization") && !jObject.get("organization").isJsonNull()) {
                        returnArray[14] = jObject.get("organization").getAsString();
                    }
                    if (jObject.has("title") && !jObject.get("title").isJsonNull()) {
                        returnArray[15] = jObject.get("title").getAsString();
                    }
                    if (jObject.has("mobileNoCtry") && !jObject.get("mobileNoCtry").isJsonNull()) {
                        returnArray[16] = jObject.get("mobileNoCtry").getAsString();
                    }
                    if (jObject.has("mobileNo") && !jObject.get("mobileNo").isJsonNull()) {
                        returnArray[17] = jObject.get("mobileNo").getAsString();
                    }
                    if (jObject.has("website") && !jObject.get("website").isJsonNull()) {
                        returnArray[18] = jObject.get("website").getAsString();
                    }
                    if (jObject.has("email") && !jObject.get("email").isJsonNull()) {
                        returnArray[19] = jObject.get("email").getAsString();
                    }
                    if (jObject.has("location") && !jObject.get("location").isJsonNull()) {
                        returnArray[22] = jObject.get("location").getAsString();
                    }
                    if (jObject.has("numid") && !jObject.get("numid").isJsonNull()) {
                        returnArray[23] = jObject.get("numid").getAsString();
                    }

                    // The reply is written to stored preferences only for the caller's own
                    // profile; another user's profile only records its username under TempInfo,
                    // which may be null.
                    if (PreferenceUtils.getUserId().equals(targetUserId)) {
                        if (returnArray[2] != null)
                            PreferenceUtils.saveProfileInfo("username", returnArray[2]);
                        if (returnArray[3] != null)
                            PreferenceUtils.saveProfileInfo("imgUploaded", returnArray[3]);
                        if (returnArray[4] != null)
                            PreferenceUtils.saveProfileInfo("followMeNum", returnArray[4]);
                        if (returnArray[5] != null)
                            PreferenceUtils.saveProfileInfo("followOtherNum", returnArray[5]);
                        if (returnArray[6] != null)
                            PreferenceUtils.saveProfileInfo("profileImgURL", returnArray[6]);
                        // Tags are stored as "" when absent or null, so old tags are cleared. The
                        // other fields keep their stored value when missing from the reply.
                        if (returnArray[7] != null)
                            PreferenceUtils.saveProfileInfo("tags", returnArray[7]);
                        else
                            PreferenceUtils.saveProfileInfo("tags", "");
                        if (returnArray[9] != null)
                            PreferenceUtils.saveProfileInfo("friendNum", returnArray[9]);
                        // update the other information from server
                        if (jObject.has("mobileNo") && !jObject.get("mobileNo").isJsonNull()) {
                            PreferenceUtils.saveProfileInfo("mobileNo", jObject.get("mobileNo").getAsString());
                        }
                        if (jObject.has("mobileNoCtry") && !jObject.get("mobileNoCtry").isJsonNull()) {
                            PreferenceUtils
                                    .saveProfileInfo("countryCode", jObject.get("mobileNoCtry").getAsString());
                            // The country code also becomes the default subtitle.
                            UiHelper.defaultSubtitle = jObject.get("mobileNoCtry").getAsString();
                        }
                        if (jObject.has("gender") && !jObject.get("gender").isJsonNull()) {
                            PreferenceUtils.saveProfileInfo("gender", jObject.get("gender").getAsString());
                        }
                        if (jObject.has("birthday") && !jObject.get("birthday").isJsonNull()) {
                            PreferenceUtils.saveProfileInfo("birthday", jObject.get("birthday").getAsString());
                        }
                        if (jObject.has("organization") && !jObject.get("organization").isJsonNull()) {
                            PreferenceUtils.saveProfileInfo("organization",
                                    jObject.get("organization").getAsString());
                        }
                        if (jObject.has("title") && !jObject.get("title").isJsonNull()) {
                            PreferenceUtils.saveProfileInfo("title", jObject.get("title").getAsString());
                        }
                        if (jObject.has("website") && !jObject.get("website").isJsonNull()) {
                            PreferenceUtils.saveProfileInfo("website", jObject.get("website").getAsString());
                        }
                        if (jObject.has("email") && !jObject.get("email").isJsonNull()) {
                            PreferenceUtils.saveProfileInfo("email", jObject.get("email").getAsString());
                        }
                        if (jObject.has("profileImgBigUrl")) {
                            PreferenceUtils.saveProfileInfo("profileImgBigUrl",
                                    jObject.get("profileImgBigUrl").getAsString());
                        }
                        // The notification token and its OS fill slots 20 and 21 only for the
                        // caller's own profile.
                        if (jObject.has("notif")){
                            JsonObject notif = jObject.get("notif").getAsJsonObject();
                            returnArray[20] = notif.get("devToken").getAsString();
                            returnArray[21] = notif.get("devTokenOs").getAsString();
                        }
                        if (jObject.has("location") && !jObject.get("location").isJsonNull()) {
                            PreferenceUtils.saveProfileInfo("location", jObject.get("location").getAsString());
                        }
                        if (jObject.has("numid") && !jObject.get("numid").isJsonNull()) {
                            String currNumid = PreferenceUtils.getNumId();
                            String newNumid = jObject.get("numid").getAsString();

                            // numid is written only when it differs from the stored one.
                            if (!currNumid.equals(newNumid)) {
                                PreferenceUtils.setNumId(newNumid);
                            }
                        }
                    } else {
                        PreferenceUtils.setString("targetUsername", returnArray[2], "TempInfo");
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception while parsing or saving replaces [0] with the raw reply prefixed by
            // "Error:", so [0] no longer holds a code. Slots filled before the failure keep their
            // values.
            result = "Error:\n" + response;
            returnArray[0] = result;
        }

        return returnArray;
    }

    /**
     * 加载用户信息
     */
    public static SparseArray<UserItem> loadUsersInfo(String targetUserId, String userIds) {
        String[] userIdArr = userIds.split(",");
        // Capacity is one slot per comma-separated id, so "3,8,12" gives three. An empty userIds
        // still splits into one empty element.
        SparseArray<UserItem> spArrUser = new SparseArray<UserItem>(userIdArr.length);

        String response;
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
        params.add(new BasicNameValuePair("userIdTarget", targetUserId));
        params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
        params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));

        response = request(0, baseUrl + "profile/multiusrinfo", params);

        if (response.length() > 0) {
            try {
                // get JSONObject from response
                JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();
                String code = jObject.get("code").getAsString();
                if (code.equals("0")) {
                    JsonArray userArr = jObject.get("user").getAsJsonArray();

                    for (int i = 0; i < userArr.size(); i++) {
                        JsonObject jUser = userArr.get(i).getAsJsonObject();
                        String userId = "";
                        String userName = "";
                        String userProfileImgUrl = "";

                        if (jUser.has("userId")) {
                            userId = jUser.get("userId").getAsString();
                        }

                        if (jUser.has("username")) {
                            userName = jUser.get("username").getAsString();
                        }

                        if (jUser.has("profileImgURL")) {
                            userProfileImgUrl = jUser.get("profileImgURL").getAsString();
                        }

                        UserItem user = new UserItem(userId, userName, userProfileImgUrl);
                        // The key is the id at the same position in userIds, not the userId
                        // returned by the server, so the i-th user in the reply is taken to be
                        // userIdArr[i]. A non-numeric id, or more users in the reply than ids,
                        // throws; the empty catch below swallows it and the map keeps only the
                        // entries put so far.
                        spArrUser.put(Integer.parseInt(userIdArr[i]), user);
                    }
                }
            } catch (Exception e) {
            }
        }

        return spArrUser;
    }

    /**
     * 修改用户资料
     */
    public static String modifyProfile(String username, String mobileNo, String mobileNoCtry,
                                       String organization, String title, String website,
                                       String email, String tags) {
        String result = "";
        String response;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
        // The location is resent from the stored profile rather than taken as an argument, so a
        // modify keeps the stored value.
        params.add(new BasicNameValuePair("location", PreferenceUtils.getProfileInfo("location")));
        params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("mobileNo", mobileNo));
        params.add(new BasicNameValuePair("mobileNoCtry", mobileNoCtry));
        params.add(new BasicNameValuePair("organization", organization));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("website", website));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("tags", tags));
        params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));

        response = request(0, baseUrl + "profile/modify", params);

        if (response.length() > 0) {
            try {
                // get JSONObject from response
                JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();

                String code = jObject.get("code").getAsString();
                String errMsg = jObject.get("errMsg").getAsString();
                // The result is "code;errMsg", or "" when nothing came back.
                result = code + ";" + errMsg;
            } catch (Exception ex) {
                result = "Error:\n" + response;
            }
        }

        return result;
    }

    /**
     * 分享图片
     */
    public static String uploadShare(String localImageId, String tagsUser, String comment,
                                     String event, String tags, String loc, String tel, String sms,
                                     String info, String relLink, String restrictLocation,
                                     String desc, String eventId, String eventType, String hash,
                                     String shMode, String domain, String gpsLat, String gpsLong,
                                     String shOther) {
        // Stays "" when the server sends nothing back.
        String result = "";
        String Url = baseUrl + "image/upload";
        String response;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        String userid = PreferenceUtils.getUserId();
        // Null values become "" so that the key is still sent. hash, tagsUser, comment and shOther
        // are left out entirely when null or empty.
        params.add(new BasicNameValuePair("userId", userid == null ? "" : userid));
        params.add(new BasicNameValuePair("step", "1"));
        if (hash!=null&&hash.length()>0){
        	params.add(new BasicNameValuePair("hash", hash));
        }
        params.add(new BasicNameValuePair("event", event == null ? "" : event));
        params.add(new BasicNameValuePair("tags", tags == null ? "" : tags));
        if (tagsUser!=null&&tagsUser.length()>0){
        	params.add(new BasicNameValuePair("tagsUser", tagsUser));
        }
        params.add(new BasicNameValuePair("loc", loc == null ? "" : loc));
        params.add(new BasicNameValuePair("tel", tel == null ? "" : tel));
        params.add(new BasicNameValuePair("sms", sms == null ? "" : sms));
        params.add(new BasicNameValuePair("info", info == null ? "" : info));
        params.add(new BasicNameValuePair("relLink", relLink == null ? "" : relLink));
        params.add(new BasicNameValuePair("restrictLocation", restrictLocation == null ? "" : restrictLocation));
        params.add(new BasicNameValuePair("desc", desc == null ? "" : desc));
        params.add(new BasicNameValuePair("eventId", eventId == null ? "" : eventId));
        params.add(new BasicNameValuePair("eventType", eventType == null ? "" : eventType));
        params.add(new BasicNameValuePair("shMode", shMode == null ? "" : shMode));

        // gpsLat and gpsLong must be non-null, because unlike the other fields they are not
        // defaulted to "" and a null throws before any request is sent. The pair is sent only when
        // both are non-empty.
        if (!gpsLat.isEmpty() && !gpsLong.isEmpty()) {
            params.add(new BasicNameValuePair("gpsLat", gpsLat));
            params.add(new BasicNameValuePair("gpsLong", gpsLong));
        }

        params.add(new BasicNameValuePair("domain", domain==null?"":domain));
        if (comment!=null&&comment.length()>0){
        	params.add(new BasicNameValuePair("comment", comment));
        }

        if(shOther != null && !shOther.isEmpty()){
            params.add(new BasicNameValuePair("shOther", shOther));
        }
        
        String lc = UiHelper.getLocaleCode();
        params.add(new BasicNameValuePair("locale", lc==null?"":lc));
        
        String token = PreferenceUtils.getToken();
        params.add(new BasicNameValuePair("token",token==null?"":token));
        
        response = request(0, Url, params);

        if (response.length() > 0) {
            try {
                // get JSONObject from response
                JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();
                String code = jObject.get("code").getAsString();
                String errMsg = jObject.get("errMsg").getAsString();

                // code 101: the server wants the image file itself, sent in a second step
                if (code.equals("101")) {
                    // The image is stored under dragImgDir by its bare id. A copy with a .jpg
                    // suffix is what gets uploaded, and that copy is deleted after the second
                    // request whatever its outcome.
                    String localFile = StoragePaths.dragImgDir + localImageId;

                    AppFileUtil.copyFile(localFile, StoragePaths.dragImgDir, localImageId + ".jpg");

                    localFile = localFile + ".jpg";

                    // "999;" survives only if building the multipart body throws and the step-two
                    // reply is empty. Once every part is added, it is reset to "".
                    result = "999;";

                    MultipartEntity mpEntity = new MultipartEntity();

                    try {
                        File file = new File(localFile);
                        FileBody cbFile = new FileBody(file, "image/jpg");

                        mpEntity.addPart("filedata", cbFile);
                        addStringPart(mpEntity, "userId", PreferenceUtils.getUserId());
                        addStringPart(mpEntity, "step", "2");
                        // Step two sends the same hash and repeats the step-one metadata, but this
                        // body does not carry shMode, the GPS pair, tagsUser or shOther.
                        addStringPart(mpEntity, "hash", hash);
                        addStringPart(mpEntity, "format", "jpg");
                        addStringPart(mpEntity, "event", event);
                        addStringPart(mpEntity, "tags", tags);
                        addStringPart(mpEntity, "loc", loc);
                        addStringPart(mpEntity, "tel", tel);
                        addStringPart(mpEntity, "sms", sms);
                        addStringPart(mpEntity, "info", info);
                        addStringPart(mpEntity, "relLink", relLink);
                        addStringPart(mpEntity, "restrictLocation", restrictLocation);
                        addStringPart(mpEntity, "comment", comment);
                        addStringPart(mpEntity, "eventId", eventId);
                        addStringPart(mpEntity, "eventType", eventType);
                        addStringPart(mpEntity, "desc", desc);
                        addStringPart(mpEntity, "domain", domain);
                        addStringPart(mpEntity, "locale", UiHelper.getLocaleCode());
                        addStringPart(mpEntity, "token", PreferenceUtils.getToken());
                        result = "";
                    } catch (Exception ex) {
                    }

                    response = postEntity(baseUrl + "image/upload", mpEntity);
                    AppFileUtil.deleteFile(localFile);
                    // get JSONObject from response
                    if (response.length() > 0) {
                        try {
                            jObject = new JsonParser().parse(response).getAsJsonObject();
                            code = jObject.get("code").getAsString();
                            errMsg = jObject.get("errMsg").getAsString();
                            // The step-two reply must carry imageid and shareid; if either is
                            // missing, the whole reply is returned as the error text.
                            String imageid = jObject.get("imageid").getAsString();
                            String shareid = jObject.get("shareid").getAsString();
                            result = code + ";" + errMsg + ";" + imageid + ";" + shareid;
                        } catch (Exception ex) {
                            result = "Error:\n" + response;
                        }
                    }
                } else {
                    String imageid = "";
                    String shareid = "";

                    // Missing ids become empty strings, so this result always has four fields:
                    // "code;errMsg;imageid;shareid".
                    imageid = jObject.has("imageid") ? jObject.get("imageid").getAsString() : "";
                    shareid = jObject.has("shareid") ? jObject.get("shareid").getAsString() : "";
                    result = code + ";" + errMsg + ";" + imageid + ";" + shareid;
                }
            } catch (Exception ex) {
                result = "Error:\n" + response;
            }
        }

        return result;
    }

    /**
     * 加载某用户图片
     */
    public static ArrayList<LinkedList<ImageItem>> loadMyImages(
            ArrayList<LinkedList<ImageItem>> imageList, Activity activity, String targetUserId,
            String after, int limit) {
        String imageId = "";
        String shareId = "";
        String url = "";
        String bigUrl = "";
        String eventId = "";
        String item = "";
        String response;

        LinkedList<ImageItem> imageListItem = new LinkedList<ImageItem>();
        String userId = PreferenceUtils.getUserId();
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        if (userId != null) {
            params.add(new BasicNameValuePair("userId", userId));
        }
        params.add(new BasicNameValuePair("userIdTarget", targetUserId));
        params.add(new BasicNameValuePair("limit", "" + limit));
        params.add(new BasicNameValuePair("after", after));
        params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
        params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));

        response = request(0, baseUrl + "my/images", params);
        if (response.length() > 0) {
            try {
                // get JSONObject from response
                JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();

                String code = jObject.get("code").getAsString();

                // Every reply must carry an imgs array, even for a non-zero code; without it the
                // catch makes the method return null.
                JsonArray imgArr = jObject.get("imgs").getAsJsonArray();
                if (code.equals("0")) {
                    CacheDbHelper dbHelper = new CacheDbHelper(activity);
                    dbHelper.prepareUserCache(userId);
                    dbHelper.prepareImageCache(userId);
                    // An empty page returns here, before the "after" cursor is read below, so
                    // AppState keeps the cursor it had.
                    if (imgArr.size() == 0)
                        return imageList;

                    for (int i = 0; i < imgArr.size(); i++) {
                        // get JSONObject Item
                        JsonObject jObjectItem = imgArr.get(i).getAsJsonObject();

                        if (jObjectItem.has("shareid")) {
                            shareId = jObjectItem.get("shareid").getAsString();
                        }
                        if (jObjectItem.has("imageid")) {
                            imageId = jObjectItem.get("imageid").getAsString();
                        }
                        if (jObjectItem.has("url")) {
                            url = jObjectItem.get("url").getAsString();
                        }

                        if (jObjectItem.has("eventId")) {
                            eventId = jObjectItem.get("eventId").getAsString();
                        }
                        if (jObjectItem.has("bigurl")) {
                            bigUrl = jObjectItem.get("bigurl").getAsString();
                        }

                        item = jObjectItem.toString();

                        ImageItem imageItem = new ImageItem(imageId, shareId, eventId, url, bigUrl,
                                item);

                        // Only the signed-in user's own images go into the local cache, and each
                        // image and share pair is inserted once.
                        if (userId.equals(targetUserId) && !dbHelper.hasImage(imageId, shareId, userId)) {
                            dbHelper.insertImage(imageItem, userId);
                        }

                        imageListItem.add(imageItem);

                        // Images are grouped into rows of three, and the last row is added at the
                        // final index even when it is shorter. Seven images give rows of 3, 3 and
                        // 1, appended after whatever rows imageList already held.
                        if (imageListItem.size() == 3) {
                            imageList.add(imageListItem);
                            imageListItem = new LinkedList<ImageItem>();
                        } else if (i == imgArr.size() - 1) {
                            imageList.add(imageListItem);
                        }
                    }
                }

                // The paging cursor is kept per view: one for the user's own images and one for
                // anyone else's.
                if (jObject.has("after")) {
                    if (userId.equals(targetUserId))
                        AppState.myImagesAfter = jObject.get("after").getAsString();
                    else
                        AppState.otherImagesAfter = jObject.get("after").getAsString();
                }

                // Null is returned for code 401, an empty reply or a parse failure. Rows added
                // above still remain in the list the caller passed in.
                if (code.equals("401")) {
                    imageList = null;
                }
            } catch (Exception ex) {
                imageList = null;
            }
        } else {
            imageList = null;
        }

        return imageList;
    }

    /**
     * 加载评论
     */
    public static ArrayList<CommentItem> loadComments(Activity activity,
                                                      ArrayList<CommentItem> comments, String shareId, String eventId,
                                                      String after, int offset, int limit) {
        String response;
        String userName = "";
        String userId = "";
        String comment = "";
        String date = "";
        String avatarUrl = "";

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("shareId", shareId));
        params.add(new BasicNameValuePair("eventId", eventId));
        params.add(new BasicNameValuePair("after", after));
        params.add(new BasicNameValuePair("limit", "" + limit));
        params.add(new BasicNameValuePair("offset", "" + offset));
        params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
        params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));
        response = request(0, baseUrl + "image/comments", params);
        if (response.length() > 0) {
            try {
                // get JSONObject from response
                JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();
                String code = jObject.get("code").getAsString();

                // Every reply must carry a comments array, even for a non-zero code; without it
                // the catch makes the method return null.
                JsonArray commentsArr = jObject.get("comments").getAsJsonArray();

                if (code.equals("0")) {
                    for (int i = 0; i < commentsArr.size(); i++) {
                        // get JSONObject Item
                        JsonObject jObjectItem = commentsArr.get(i).getAsJsonObject();

                        if (jObjectItem.has("userName")
                                && !jObjectItem.get("userName").isJsonNull()) {
                            userName = jObjectItem.get("userName").getAsString();
                        }
                        if (jObjectItem.has("userId")) {
                            userId = jObjectItem.get("userId").getAsString();
                        }
                        if (jObjectItem.has("comment")
                                && !jObjectItem.get("comment").isJsonNull()) {
                            comment = jObjectItem.get("comment").getAsString();
                        }
                        if (jObjectItem.has("date")) {
                            date = jObjectItem.get("date").getAsString();
                        }
                        if (jObjectItem.has("avatarUrl")) {
                            avatarUrl = jObjectItem.get("avatarUrl").getAsString();
                        }

                        CommentItem commentItem = new CommentItem(userId, userName, comment, date,
                                avatarUrl);
                        // Comments are appended to the list the caller passed in, after any it
                        // already held.
                        comments.add(commentItem);
                    }
                }

                // Null is returned for code 401, an empty reply or a parse failure. Comments added
                // above still remain in the caller's list.
                if (code.equals("401")) {
                    comments = null;
                }
            } catch (Exception ex) {
                comments = null;
            }
        } else {
            comments = null;
        }

        return comments;
    }

    /**
     * 添加一条评论
     */
    public static String addComment(String shareId, String eventId, String imgId, String comment) {
        String result = "";
        String response;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
        params.add(new BasicNameValuePair("shareId", shareId));
        params.add(new BasicNameValuePair("eventId", eventId));
        params.add(new BasicNameValuePair("imgId", imgId));
        params.add(new BasicNameValuePair("comment", comment));
        params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
        params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));

        response = request(0, baseUrl + "image/comment", params);
        if (response.length() > 0) {
            try {
                // get JSONObject from response
                JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();
                String code = jObject.get("code").getAsString();
                String errMsg = jObject.get("errMsg").getAsString();
                String commentNum = "";

                result = code + ";" + errMsg;
                // A missing commentNum becomes "", so the result always has three fields:
                // "code;errMsg;commentNum".
                commentNum = jObject.has("commentNum") ? jObject.get("commentNum").getAsString()
                        : "";
                result += ";" + commentNum;
            } catch (Exception ex) {
                result = "Error:\n" + response;
            }
        }
        return result;
    }

    /**
     * 删除图片
     */
    public static String deleteImage(String shareId) {
        String result = "";
        String response;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
        params.add(new BasicNameValuePair("shareId", shareId));
        params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
        params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));

        response = request(0, baseUrl + "image/del", params);
        if (response.length() > 0) {
            try {
                // get JSONObject from response
                JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();

                String code = jObject.get("code").getAsString();
                String errMsg = jObject.get("errMsg").getAsString();

                // The result is "code;errMsg", or "" when the reply is empty.
                result = code + ";" + errMsg;
            } catch (Exception ex) {
                result = "Error:\n" + response;
            }
        }
        return result;
    }

}
