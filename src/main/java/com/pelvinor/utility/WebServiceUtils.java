package com.pelvinor.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import com.pelvinor.base.AppState;
import com.pelvinor.base.Application;
import com.pelvinor.model.ContactsItem;
import com.pelvinor.model.FriendListItem;
import com.pelvinor.model.ImageItem;
import com.pelvinor.model.NotificationItem;
import com.google.a.g;
import com.google.a.l;
import com.google.a.n;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class WebServiceUtils
{
    /**
     * Every endpoint is this value followed by a relative path such as "my/fav". It must be set
     * before any call and should end in a slash, since none is inserted between the two.
     */
    public static String baseUrl = "";
    public static String shareUrl = "";

    /**
     * Fetches one page of a user's favourite images and appends them to the caller's list, which
     * is the same object returned. It returns null when the reply is empty or anything in parsing
     * throws. For code "401" the list gets one marker item whose first field is "401".
     */
    public static ArrayList<ImageItem> fetchFavoriteImages(final ArrayList<ImageItem> list, final Activity activity, final String targetUserId, final String after, final int limit) {
        String shareId = "";
        String imageId = "";
        String eventId = "";
        String url = "";
        String bigurl = "";
        final String userId = PreferenceUtils.getUserId();
        final List<org.a.a.h.l> postParameters = new ArrayList<org.a.a.h.l>();
        postParameters.add(new org.a.a.h.l("userId", userId));
        postParameters.add(new org.a.a.h.l("userIdTarget", targetUserId));
        // The server takes limit as text; for example, 20 is sent as "20".
        postParameters.add(new org.a.a.h.l("limit", "" + limit));
        postParameters.add(new org.a.a.h.l("after", after));
        postParameters.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
        // An empty reply means no data, and the method returns null without touching the cache.
        final String result = request(0, baseUrl + "my/fav", postParameters);
        if (result.length() > 0) {
            String code;
            try {
                final n defaultParser = new n();
                final l jo = defaultParser.a(result).l();
                code = jo.b("code").c();
                final g jsonArray = jo.b("imgs").m();
                if (code.equals("0")) {
                    // On every successful page the cached favourites for this user are cleared
                    // before refilling, so the cache holds only the most recent page.
                    final CacheDbHelper clearDbh = new CacheDbHelper(activity);
                    clearDbh.createFavTable(userId);
                    clearDbh.clearFavImages(userId);
                    Logger.logWarn("likeList", "imgs.size()=" + jsonArray.a());
                    // Returning here skips the cursor update below, so AppState.afterCursor keeps
                    // its previous value when a page comes back empty.
                    if (jsonArray.a() == 0) {
                        return list;
                    }
                    for (int i = 0; i < jsonArray.a(); ++i) {
                        final l explrObject = jsonArray.a(i).l();
                        if (explrObject.a("shareid")) {
                            shareId = explrObject.b("shareid").c();
                        }
                        if (explrObject.a("imageid")) {
                            imageId = explrObject.b("imageid").c();
                        }
                        if (explrObject.a("url")) {
                            url = explrObject.b("url").c();
                        }
                        if (explrObject.a("eventId") && !explrObject.b("eventId").k()) {
                            eventId = explrObject.b("eventId").c();
                        }
                        if (explrObject.a("bigurl")) {
                            bigurl = explrObject.b("bigurl").c();
                        }
                        final ImageItem item = new ImageItem(imageId, shareId, eventId, url, bigurl, explrObject.toString());
                        if (explrObject.a("shMode")) {
                            item.setShMode(explrObject.b("shMode").c());
                        }
                        // Rows are matched by shareId, so a share already cached is updated
                        // instead of being inserted twice.
                        if (!clearDbh.hasFavImage(shareId, userId)) {
                            clearDbh.insertFavImage(item, userId);
                        }
                        else {
                            clearDbh.updateFavImage(item, userId);
                        }
                        list.add(item);
                    }
                }
                if (jo.a("after")) {
                    // The cursor is one static value shared by every caller and every target user.
                    // The next fetch for any user reads whatever was stored here last.
                    AppState.afterCursor = jo.b("after").c();
                }
            }
            catch (Exception ignored) {
                // The 401 marker below is added only when parsing finished without an exception.
                return null;
            }
            if (code.equals("401")) {
                list.add(new ImageItem("401", "", "", "", "", ""));
            }
        }
        else {
            return null;
        }
        return list;
    }

    /**
     * Posts the address book and returns "code;errMsg", or "" when the reply is empty or fails
     * before the code is read. Only types "1" and "2" with code "0" refill the cached contacts.
     */
    public static String syncAddressBook(final Context ctx, final String sync, final String mobileNoCtry, final String mobileNo, final String otk, final String addressBook) {
        final String userId = PreferenceUtils.getUserId();
        String result = "";
        final List<org.a.a.h.l> postParameters = new ArrayList<org.a.a.h.l>();
        postParameters.add(new org.a.a.h.l("userId", userId));
        postParameters.add(new org.a.a.h.l("type", sync));
        postParameters.add(new org.a.a.h.l("mobileNoCtry", mobileNoCtry));
        postParameters.add(new org.a.a.h.l("mobileNo", mobileNo));
        postParameters.add(new org.a.a.h.l("otk", otk));
        postParameters.add(new org.a.a.h.l("addrbk", addressBook));
        postParameters.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
        postParameters.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
        final String str = baseUrl + "my/addrbk";
        final String returnedStr = request(0, str, postParameters);
        if (returnedStr.length() > 0) {
            try {
                final n defaultParser = new n();
                final l jo = defaultParser.a(returnedStr).l();
                final String code = jo.b("code").c();
                final String message = jo.b("errMsg").c();
                // The result is set before contacts are cached. An exception while caching leaves
                // this string in place, so the caller still sees the server's code.
                result = code + ";" + message;
                if (sync.equals("1") || sync.equals("2")) {
                    if (code.equals("0") && jo.a("addrbk")) {
                        final CacheDbHelper dbh = new CacheDbHelper(ctx);
                        dbh.createContactsTable(userId);
                        // The contacts cache is emptied first, which is why each contact is
                        // inserted without a lookup.
                        dbh.clearContacts(userId);
                        final g jsonArray = jo.b("addrbk").m();
                        for (int i = 0; i < jsonArray.a(); ++i) {
                            final l c = jsonArray.a(i).l();
                            // Name and status are reset for every contact, so a missing value
                            // gives an empty string. The other fields keep the ContactsItem
                            // defaults when their guard fails.
                            String sname = "";
                            String sstatus = "";
                            if (c.a("name") && !c.b("name").k()) {
                                sname = c.b("name").c();
                            }
                            if (c.a("status") && !c.b("status").k()) {
                                sstatus = c.b("status").c();
                            }
                            final ContactsItem item = new ContactsItem(sname, sstatus);
                            if (c.a("mobile1") && !c.b("mobile1").k()) {
                                item.setMobile1(c.b("mobile1").c());
                            }
                            if (c.a("mobile2") && !c.b("mobile2").k()) {
                                item.setMobile2(c.b("mobile2").c());
                            }
                            if (c.a("email1") && !c.b("email1").k()) {
                                item.setEmail1(c.b("email1").c());
                            }
                            if (c.a("email2") && !c.b("email2").k()) {
                                item.setEmail2(c.b("email2").c());
                            }
                            if (c.a("userId") && !c.b("userId").k()) {
                                item.setUserid(c.b("userId").c());
                            }
                            if (c.a("username") && !c.b("username").k()) {
                                item.setUsername(c.b("username").c());
                            }
                            if (c.a("profileImgURL") && !c.b("profileImgURL").k()) {
                                item.setUrl(c.b("profileImgURL").c());
                            }
                            dbh.insertContact(item, userId);
                        }
                    }
                }
            }
            catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Sends a friend request. It returns "code;errMsg", "Error:\n" followed by the raw reply when
     * parsing throws, or "" when the reply is empty.
     */
    public static String requestFriend(final String targetId, final String msg) {
        String result = "";
        final List<org.a.a.h.l> postParameters = new ArrayList<org.a.a.h.l>();
        postParameters.add(new org.a.a.h.l("userId", PreferenceUtils.getUserId()));
        postParameters.add(new org.a.a.h.l("userIdTarget", targetId));
        postParameters.add(new org.a.a.h.l("msg", msg));
        postParameters.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
        postParameters.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
        final String str = baseUrl + "my/addfd";
        final String returnedStr = request(0, str, postParameters);
        if (returnedStr.length() > 0) {
            try {
                final n defaultParser = new n();
                final l jo = defaultParser.a(returnedStr).l();
                final String code = jo.b("code").c();
                final String message = jo.b("errMsg").c();
                result = code + ";" + message;
                // The server's friend-list timestamp is kept in the "ProfileUpdatesInfo"
                // preferences for later comparison.
                if (jo.a("fdListLastUpdate")) {
                    PreferenceUtils.setString("fdListLastUpdate", jo.b("fdListLastUpdate").c(), "ProfileUpdatesInfo");
                }
            }
            catch (Exception e) {
                result = "Error:\n" + returnedStr;
            }
        }
        return result;
    }

    /**
     * Removes a friend. The result formats are the same as requestFriend: "code;errMsg",
     * "Error:\n" plus the raw reply, or "".
     */
    public static String unfriend(final String targetId) {
        String result = "";
        final List<org.a.a.h.l> postParameters = new ArrayList<org.a.a.h.l>();
        postParameters.add(new org.a.a.h.l("userId", PreferenceUtils.getUserId()));
        postParameters.add(new org.a.a.h.l("userIdTarget", targetId));
        postParameters.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
        postParameters.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
        final String str = baseUrl + "my/unfd";
        final String returnedStr = request(0, str, postParameters);
        if (returnedStr.length() > 0) {
            try {
                final n defaultParser = new n();
                final l jo = defaultParser.a(returnedStr).l();
                final String code = jo.b("code").c();
                final String message = jo.b("errMsg").c();
                result = code + ";" + message;
                if (jo.a("fdListLastUpdate")) {
                    PreferenceUtils.setString("fansListLastUpdate", jo.b("fdListLastUpdate").c(), "ProfileUpdatesInfo");
                }
            }
            catch (Exception e) {
                result = "Error:\n" + returnedStr;
            }
        }
        return result;
    }

    /**
     * Rebuilds this user's cached friend table from the server and returns "code;errMsg",
     * "Error:\n" plus the raw reply, or "". The cache is touched only on code "0".
     */
    public static String syncFriendList(final Context ctx) {
        String userId2 = "";
        String username = "";
        String url = "";
        String msg = "";
        final String userId = PreferenceUtils.getUserId();
        String result = "";
        final List<org.a.a.h.l> postParameters = new ArrayList<org.a.a.h.l>();
        postParameters.add(new org.a.a.h.l("userId", userId));
        postParameters.add(new org.a.a.h.l("userIdTarget", userId));
        // 99999 asks for the whole list in one call instead of paging.
        postParameters.add(new org.a.a.h.l("limit", "99999"));
        postParameters.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
        final String str = baseUrl + "my/fd";
        final String returnedStr = request(0, str, postParameters);
        if (returnedStr.length() > 0) {
            try {
                final n defaultParser = new n();
                final l jo = defaultParser.a(returnedStr).l();
                final String code = jo.b("code").c();
                final String message = jo.b("errMsg").c();
                result = code + ";" + message;
                if (code.equals("0")) {
                    final CacheDbHelper dbh = new CacheDbHelper(ctx);
                    dbh.createFriendTable(userId);
                    dbh.clearFriends(userId);
                    if (jo.a("applyToMe")) {
                        final g applToMeJsonArray = jo.b("applyToMe").m();
                        for (int j = 0; j < applToMeJsonArray.a(); ++j) {
                            final l applyParam = applToMeJsonArray.a(j).l();
                            if (applyParam.a("userId")) {
                                userId2 = applyParam.b("userId").c();
                            }
                            if (applyParam.a("username")) {
                                username = applyParam.b("username").c();
                            }
                            if (applyParam.a("profileImgURL")) {
                                url = applyParam.b("profileImgURL").c();
                            }
                            if (applyParam.a("msg")) {
                                msg = applyParam.b("msg").c();
                            }
                            // The last argument marks the relation: "2" for requests to me, "1"
                            // for friends, "0" for my requests. If a user appears in more than one
                            // array, the later array's entry goes through updateFriend.
                            final FriendListItem item = new FriendListItem(userId2, username, url, msg, "2");
                            if (dbh.hasFriend(userId2, userId)) {
                                dbh.updateFriend(item, userId);
                            }
                            else {
                                dbh.insertFriend(item, userId);
                            }
                        }
                    }
                    if (jo.a("myfriend")) {
                        final g friendJsonArray = jo.b("myfriend").m();
                        for (int i = 0; i < friendJsonArray.a(); ++i) {
                            final l params = friendJsonArray.a(i).l();
                            if (params.a("userId")) {
                                userId2 = params.b("userId").c();
                            }
                            if (params.a("username")) {
                                username = params.b("username").c();
                            }
                            if (params.a("profileImgURL")) {
                                url = params.b("profileImgURL").c();
                            }
                            final FriendListItem item2 = new FriendListItem(userId2, username, url, "", "1");
                            if (dbh.hasFriend(userId2, userId)) {
                                dbh.updateFriend(item2, userId);
                            }
                            else {
                                dbh.insertFriend(item2, userId);
                            }
                        }
                    }
                    if (jo.a("myApply")) {
                        final g friendApplyJsonArray = jo.b("myApply").m();
                        for (int j = 0; j < friendApplyJsonArray.a(); ++j) {
                            final l params = friendApplyJsonArray.a(j).l();
                            if (params.a("userId")) {
                                userId2 = params.b("userId").c();
                            }
                            if (params.a("username")) {
                                username = params.b("username").c();
                            }
                            if (params.a("profileImgURL")) {
                                url = params.b("profileImgURL").c();
                            }
                            final FriendListItem item2 = new FriendListItem(userId2, username, url, "", "0");
                            if (dbh.hasFriend(userId2, userId)) {
                                dbh.updateFriend(item2, userId);
                            }
                            else {
                                dbh.insertFriend(item2, userId);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                result = "Error:\n" + returnedStr;
            }
        }
        return result;
    }

    /**
     * Reads another user's friends straight from the server, with no caching. Only myfriend
     * entries are added. On an empty reply the list comes back unchanged, on a parse failure null
     * is returned, and for code "401" a marker item with user id "401" is appended.
     */
    public static ArrayList<FriendListItem> loadFriendList(final Context ctx, final ArrayList<FriendListItem> list, final String targetUserId) {
        String userId2 = "";
        String username = "";
        String url = "";
        final String userId = PreferenceUtils.getUserId();
        final List<org.a.a.h.l> postParameters = new ArrayList<org.a.a.h.l>();
        postParameters.add(new org.a.a.h.l("userId", userId));
        postParameters.add(new org.a.a.h.l("userIdTarget", targetUserId));
        postParameters.add(new org.a.a.h.l("limit", "99999"));
        postParameters.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
        final String str = baseUrl + "my/fd";
        final String returnedStr = request(0, str, postParameters);
        if (returnedStr.length() > 0) {
            try {
                final n defaultParser = new n();
                final l jo = defaultParser.a(returnedStr).l();
                final String code = jo.b("code").c();
                if (code.equals("0")) {
                    if (jo.a("myfriend")) {
                        final g friendJsonArray = jo.b("myfriend").m();
                        for (int j = 0; j < friendJsonArray.a(); ++j) {
                            final l params = friendJsonArray.a(j).l();
                            if (params.a("userId")) {
                                userId2 = params.b("userId").c();
                            }
                            if (params.a("username")) {
                                username = params.b("username").c();
                            }
                            if (params.a("profileImgURL")) {
                                url = params.b("profileImgURL").c();
                            }
                            final FriendListItem item = new FriendListItem(userId2, username, url, "", "1");
                            list.add(item);
                        }
                    }
                }
                if (code.equals("401")) {
                    list.add(new FriendListItem("401", "", "", "", ""));
                }
            }
            catch (Exception e) {
                return null;
            }
        }
        return list;
    }

    /**
     * Accepts or rejects a request according to action, and returns the same formats as
     * requestFriend.
     */
    public static String respondFriendRequest(final String targetId, final String action) {
        String result = "";
        final List<org.a.a.h.l> postParameters = new ArrayList<org.a.a.h.l>();
        postParameters.add(new org.a.a.h.l("userId", PreferenceUtils.getUserId()));
        postParameters.add(new org.a.a.h.l("userIdTarget", targetId));
        postParameters.add(new org.a.a.h.l("action", action));
        postParameters.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
        postParameters.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
        final String str = baseUrl + "my/respfd";
        final String returnedStr = request(0, str, postParameters);
        if (returnedStr.length() > 0) {
            try {
                final n defaultParser = new n();
                final l jo = defaultParser.a(returnedStr).l();
                final String code = jo.b("code").c();
                final String message = jo.b("errMsg").c();
                result = code + ";" + message;
                if (jo.a("fdListLastUpdate")) {
                    PreferenceUtils.setString("fdListLastUpdate", jo.b("fdListLastUpdate").c(), "ProfileUpdatesInfo");
                }
            }
            catch (Exception e) {
                result = "Error:\n" + returnedStr;
            }
        }
        return result;
    }

    /**
     * Pulls pending notifications into the per-user notification table and returns how many
     * entries were processed, updates included. It returns 0 with no request when shouldNotify
     * declines or no user id is stored. The lock keeps two runs from posting the same cursor at
     * once, because types 3, 4, 5 and 7 insert rows without checking for an existing one.
     */
    public static synchronized int fetchNotifications(final boolean force) {
        int count = 0;
        if (shouldNotify(force)) {
            final String userId = PreferenceUtils.getUserId();
            // With an empty user id no request is made and 0 is returned.
            if (userId.length() > 0) {
                final String afterCursor = PreferenceUtils.getString2("notifAfter", "ProfileUpdatesInfo");
                final List<org.a.a.h.l> postParameters = new ArrayList<org.a.a.h.l>();
                postParameters.add(new org.a.a.h.l("userId", userId));
                postParameters.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
                // With no stored cursor, which is the case on the first call, "after" is left out
                // of the request entirely instead of being sent empty.
                if (afterCursor != null && afterCursor.length() > 0) {
                    postParameters.add(new org.a.a.h.l("after", afterCursor));
                }
                postParameters.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
                // Coordinates are added only when available. Element 0 is posted as lat and
                // element 1 as long.
                final String[] loc = getLocationCoords();
                if (loc != null) {
                    postParameters.add(new org.a.a.h.l("lat", loc[0]));
                    postParameters.add(new org.a.a.h.l("long", loc[1]));
                }
                postParameters.add(new org.a.a.h.l("ipAddr", getWifiIpAddress() + ""));
                final String str = baseUrl + "my/notify";
                final String returnedStr = request(0, str, postParameters);
                if (returnedStr.length() > 0) {
                    // Any exception from here on ends in the empty catch below. Rows already
                    // written stay, count keeps what it reached, and the cursor save and
                    // scheduling further down are skipped.
                    try {
                        final n defaultParser = new n();
                        final l jo = defaultParser.a(returnedStr).l();
                        final String code = jo.b("code").c();
                        if (code.equals("0")) {
                            final NotificationDbHelper notifyDbh = new NotificationDbHelper(Application.getAppContext());
                            notifyDbh.createTable(userId);
                            if (jo.a("item")) {
                                final g jsonArray = jo.b("item").m();
                                String type = "";
                                for (int i = 0; i < jsonArray.a(); ++i) {
                                    final l explrObject = jsonArray.a(i).l();
                                    if (explrObject.a("type")) {
                                        type = explrObject.b("type").c();
                                    }
                                    if (type.equals("1")) {
                                        // Types 1 and 2 both read a msg array. Type 2 differs only
                                        // in dropping the sender's earlier row before storing.
                                        final g msgJsonArray = explrObject.b("msg").m();
                                        for (int j = 0; j < msgJsonArray.a(); ++j) {
                                            ++count;
                                            String msgTitle = "";
                                            String msgContent = "";
                                            String msgActionCode = "";
                                            String msgActionParam = "";
                                            String msgTime = "";
                                            String msgSenderId = "";
                                            String msgSenderName = "";
                                            String msgNotifId = "";
                                            String remoteProfileImgURL = "";
                                            // messages are taken from the last one to the first
                                            final l msgParam = msgJsonArray.a(msgJsonArray.a() - j - 1).l();
                                            if (msgParam.a("title")) {
                                                msgTitle = msgParam.b("title").l().toString();
                                            }
                                            if (msgParam.a("content")) {
                                                msgContent = msgParam.b("content").l().toString();
                                            }
                                            if (msgParam.a("actionCode")) {
                                                msgActionCode = msgParam.b("actionCode").c();
                                            }
                                            // Both branches leave msgActionParam as a string.
                                            // NotificationItem never receives the nested value
                                            // itself.
                                            if (msgParam.a("actionParam") && msgParam.b("actionParam").i()) {
                                                msgActionParam = msgParam.b("actionParam").l().toString();
                                            }
                                            else if (msgParam.a("actionParam")) {
                                                msgActionParam = msgParam.b("actionParam").c();
                                            }
                                            if (msgParam.a("time")) {
                                                msgTime = msgParam.b("time").c();
                                            }
                                            if (msgParam.a("senderId")) {
                                                msgSenderId = msgParam.b("senderId").c();
                                            }
                                            if (msgParam.a("senderName")) {
                                                msgSenderName = msgParam.b("senderName").c();
                                            }
                                            if (msgParam.a("notifId")) {
                                                msgNotifId = msgParam.b("notifId").c();
                                            }
                                            if (msgParam.a("profileImgURL")) {
                                                remoteProfileImgURL = msgParam.b("profileImgURL").c();
                                            }
                                            final NotificationItem item = new NotificationItem(type, msgTitle, msgContent, msgActionCode, msgActionParam);
                                            item.setTime(msgTime);
                                            item.setSenderId(msgSenderId);
                                            item.setSenderName(msgSenderName);
                                            item.setNotifId(msgNotifId);
                                            item.setProfileImgURL(remoteProfileImgURL);

                                            // A result of -1 or lower means the notifId is not
                                            // stored yet. Otherwise the row id is put on the item,
                                            // so the update targets that existing row.
                                            final int id = notifyDbh.findIdByNotif(msgNotifId, userId);
                                            if (id <= -1) {
                                                notifyDbh.insertNotification(item, userId);
                                            }
                                            else {
                                                item.setId(id);
                                                notifyDbh.updateNotification(item, userId);
                                            }
                                        }
                                    }
                                    else if (type.equals("2")) {
                                        final g msgJsonArray = explrObject.b("msg").m();
                                        for (int j = 0; j < msgJsonArray.a(); ++j) {
                                            ++count;
                                            String msgTitle = "";
                                            String msgContent = "";
                                            String msgActionCode = "";
                                            String msgActionParam = "";
                                            String msgTime = "";
                                            String msgSenderId = "";
                                            String msgSenderName = "";
                                            String msgNotifId = "";
                                            String remoteProfileImgURL = "";
                                            // The index counts down from the end. With 3 messages,
                                            // j = 0, 1, 2 reads entries 2, 1 and 0.
                                            final l msgParam = msgJsonArray.a(msgJsonArray.a() - j - 1).l();
                                            if (msgParam.a("title")) {
                                                msgTitle = msgParam.b("title").l().toString();
                                            }
                                            if (msgParam.a("content")) {
                                                msgContent = msgParam.b("content").l().toString();
                                            }
                                            if (msgParam.a("actionCode")) {
                                                msgActionCode = msgParam.b("actionCode").c();
                                            }
                                            if (msgParam.a("actionParam") && msgParam.b("actionParam").i()) {
                                                msgActionParam = msgParam.b("actionParam").l().toString();
                                            }
                                            else if (msgParam.a("actionParam")) {
                                                msgActionParam = msgParam.b("actionParam").c();
                                            }
                                            if (msgParam.a("time")) {
                                                msgTime = msgParam.b("time").c();
                                            }
                                            if (msgParam.a("senderId")) {
                                                msgSenderId = msgParam.b("senderId").c();
                                            }
                                            if (msgParam.a("senderName")) {
                                                msgSenderName = msgParam.b("senderName").c();
                                            }
                                            if (msgParam.a("notifId")) {
                                                msgNotifId = msgParam.b("notifId").c();
                                            }
                                            if (msgParam.a("profileImgURL")) {
                                                remoteProfileImgURL = msgParam.b("profileImgURL").c();
                                            }
                                            final NotificationItem item = new NotificationItem(type, msgTitle, msgContent, msgActionCode, msgActionParam);
                                            item.setTime(msgTime);
                                            item.setSenderId(msgSenderId);
                                            item.setSenderName(msgSenderName);
                                            item.setNotifId(msgNotifId);
                                            item.setProfileImgURL(remoteProfileImgURL);
                                            // an earlier notification from the same sender is replaced
                                            final int senderIdDbCount = notifyDbh.findIdBySender(msgSenderId, userId);
                                            if (senderIdDbCount > -1) {
                                                notifyDbh.deleteById(senderIdDbCount, userId);
                                            }
                                            // The sender's earlier row is deleted before this
                                            // lookup. If that row has the same notifId, the lookup
                                            // then finds nothing and the message is inserted as a
                                            // new row instead of being updated in place. Within
                                            // one batch, each message from a sender replaces the
                                            // one before it. Since messages are walked last to
                                            // first, the sender's entry that comes first in the
                                            // array is the one left stored.
                                            final int id2 = notifyDbh.findIdByNotif(msgNotifId, userId);
                                            if (id2 <= -1) {
                                                notifyDbh.insertNotification(item, userId);
                                            }
                                            else {
                                                item.setId(id2);
                                                notifyDbh.updateNotification(item, userId);
                                            }
                                        }
                                    }
                                    else if (type.equals("3") || type.equals("4") || type.equals("5")) {
                                        String msgActionCode = "";
                                        if (explrObject.a("actionCode")) {
                                            msgActionCode = explrObject.b("actionCode").c();
                                        }
                                        if (explrObject.a("actionParam")) {
                                            final g actionParamJsonArray = explrObject.b("actionParam").m();
                                            String actionParamTime = "";
                                            // For these types the count grows once per actionParam
                                            // entry, through the loop's update clause, not once
                                            // per message.
                                            for (int k = 0; k < actionParamJsonArray.a(); ++k, ++count) {
                                                if (type.equals("3") && actionParamJsonArray.a(k).l().a("time")) {
                                                    actionParamTime = actionParamJsonArray.a(k).l().b("time").c();
                                                }
                                                if (type.equals("4") || type.equals("5")) {
                                                    // Types 4 and 5 take their time from the first
                                                    // element of the entry's users array, while type 3
                                                    // reads time from the entry itself.
                                                    final l userParam = actionParamJsonArray.a(k).l().b("users").m().a(0).l();
                                                    if (userParam.a("time")) {
                                                        actionParamTime = userParam.b("time").c();
                                                    }
                                                }
                                                // Each entry is inserted with no lookup, so a
                                                // repeated entry produces another row. The whole
                                                // entry is stored as the action parameter text.
                                                final NotificationItem item2 = new NotificationItem(type, "", "", msgActionCode, actionParamJsonArray.a(k).l().toString());
                                                item2.setTime(actionParamTime);
                                                notifyDbh.insertNotification(item2, userId);
                                            }
                                        }
                                    }
                                    else if (type.equals("7")) {
                                        String msgActionCode = "";
                                        String msgActionParam = "";
                                        if (explrObject.a("actionCode")) {
                                            msgActionCode = explrObject.b("actionCode").c();
                                        }
                                        if (explrObject.a("actionParam")) {
                                            msgActionParam = explrObject.b("actionParam").c();
                                        }
                                        if (explrObject.a("content")) {
                                            final g contentJsonArray = explrObject.b("content").m();
                                            for (int k = 0; k < contentJsonArray.a(); ++k, ++count) {
                                                String notiContent = "";
                                                String eventTime = "";
                                                notiContent = contentJsonArray.a(k).l().toString();
                                                eventTime = contentJsonArray.a(k).l().b("time").c();
                                                final NotificationItem item3 = new NotificationItem(type, "", notiContent, msgActionCode, msgActionParam);
                                                item3.setTime(eventTime);
                                                notifyDbh.insertNotification(item3, userId);
                                            }
                                        }
                                    }
                                }
                            }
                            // The cursor is saved only after code "0". It is saved as a string and
                            // sent back as "after" on the next call, so a failed or non-zero reply
                            // makes the next call ask from the old cursor again.
                            if (jo.a("after")) {
                                PreferenceUtils.setString("notifAfter", "" + jo.b("after").e(), "ProfileUpdatesInfo");
                            }
                            // The next run is scheduled only after a successful reply; earlier
                            // returns and failures skip it.
                            scheduleNextNotify();
                        }
                    }
                    catch (Exception ignored) {}
                }
            }
        }
        return count;
    }
}
