// Stand-in for the app's backend, which can't be had: the API hosts (api.*.example,
// api*.service.example). One handler per path the app posts to; every reply is computed from the
// request and the State. Errors are JSON with HTTP 200 and a "code" (the client ignores non-200
// bodies); a wrong token, or a missing one where a user is needed, gives code "401"; a request
// with no token at all (before the device logon) is an anonymous guest and gets the public data.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.State.Comment;
import stubserver.State.Event;
import stubserver.State.Image;
import stubserver.State.Notif;
import stubserver.State.Retrieval;
import stubserver.State.Share;
import stubserver.State.User;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.StubServer.code;
import static stubserver.StubServer.csv;

final class Api {
    interface Handler {
        JsonObject handle(Req r) throws Exception;
    }

    /** Thrown for a missing or wrong session token; answered as code 401. */
    static final class Unauthorized extends RuntimeException {
        Unauthorized() {
            super(null, null, false, false);
        }
    }

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private final State st;
    private final File settings;
    private final Map<String, Handler> handlers = new HashMap<>();
    /** List endpoints whose client reads the array even when code != 0. */
    private final Map<String, String> listKeys = new HashMap<>();

    Api(State st, File settings) {
        this.st = st;
        this.settings = settings;
        on("account/logon", this::logon);
        on("account/autoLogon", this::autoLogon);
        on("account/register", this::register);
        on("account/changepwd", this::changePassword);
        on("account/forget", this::forget);
        on("account/checkexistuser", this::checkExists);
        on("account/retrieve", this::retrieve);
        on("getLocale.php", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("country_code", Cms.region(r.host).equals("0") ? "cn" : "hk");
            return o;
        });
        on("mi/debug", r -> {
            st.debugMessages.add(r.p("msg"));
            return code("0", "");
        });
        on("mi/log", this::usageLog);
        on("profile/info", this::profileInfo);
        on("profile/multiusrinfo", this::multiUserInfo);
        on("profile/modify", this::modifyProfile);
        on("profile/avatar", this::avatar);
        on("image/upload", this::upload);
        on("image/getbigimage", this::bigImage);
        list("my/images", "imgs", this::myImages);
        list("image/comments", "comments", this::comments);
        on("image/comment", this::comment);
        on("image/del", this::deleteShare);
        on("image/detail", this::detail);
        list("image/peopleshare", "users", this::peopleShare);
        list("image/peoplelike", "users", this::peopleLike);
        list("image/recommend", "imgs", this::recommendImages);
        list("my/combine", "imgs", this::combined);
        list("image/search", "imgs", this::searchImages);
        list("image/relatedShare", "imgs", r -> eventImages(r, true));
        list("image/relatedevent", "imgs", r -> eventImages(r, false));
        on("fav/like", this::like);
        on("fav/multilike", this::multiLike);
        list("my/fav", "imgs", this::favourites);
        on("user/follow", this::follow);
        on("user/unfollow", this::unfollow);
        list("my/followme", "users", r -> followList(r, true));
        list("my/followother", "users", r -> followList(r, false));
        list("user/search", "users", this::searchUsers);
        list("user/recommend", "users", this::recommendUsers);
        list("event/search", "events", this::searchEvents);
        list("event/recommend", "events", this::recommendEvents);
        list("event/around", "events", this::eventsAround);
        on("my/addfd", this::addFriend);
        on("my/respfd", this::respondFriend);
        on("my/unfd", this::unfriend);
        on("my/fd", this::friends);
        on("my/addrbk", this::addressBook);
        on("my/notify", this::notifications);
        on("my/pushinfo", this::pushInfo);
    }

    private void on(String path, Handler h) { handlers.put(path, h); }

    private void list(String path, String key, Handler h) {
        handlers.put(path, h);
        listKeys.put(path, key);
    }

    Res handle(Req r) throws Exception {
        String path = r.path.replaceAll("^/+", "");
        Handler h = handlers.get(path);
        if (h == null) return Res.text(404, "no such endpoint: " + path);
        JsonObject out;
        try {
            out = h.handle(r);
        } catch (Unauthorized e) {
            out = code("401", "session expired, please sign in again");
        }
        String key = listKeys.get(path);
        if (key != null && !out.has(key)) out.add(key, new JsonArray());
        return Res.json(out);
    }

    // =========================================================================================
    // Sessions and common shapes
    // =========================================================================================

    /** The signed-in user, or null for an anonymous request (no userId and no token). */
    private User viewer(Req r) {
        String uid = r.p("userId"), token = r.p("token");
        if (uid.isEmpty() && token.isEmpty()) return null;
        String sid = st.sessions.get(token);
        if (sid == null || (!uid.isEmpty() && !sid.equals(uid))) throw new Unauthorized();
        return st.users.get(sid);
    }

    private User user(Req r) {
        User u = viewer(r);
        if (u == null) throw new Unauthorized();
        return u;
    }

    private static JsonObject ok() { return code("0", ""); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String thumbUrl(String base, String imageId) { return imageId == null || imageId.isEmpty() ? "" : base + "img/" + imageId + "_s.jpg"; }

    private static String fullUrl(String base, String imageId) { return imageId == null || imageId.isEmpty() ? "" : base + "img/" + imageId + ".jpg"; }

    private JsonObject userJson(Req r, User u, User viewer, String idKey) {
        JsonObject o = new JsonObject();
        o.addProperty(idKey, u.id);
        o.addProperty("username", u.username);
        o.addProperty("profileImgURL", thumbUrl(r.base, u.avatarId));
        o.addProperty("isFollow", viewer != null && st.follows(viewer.id, u.id));
        return o;
    }

    /** Digits: 1 a shared interest tag, 2 in the viewer's address book, 3 a shared event. */
    private String matchCode(User viewer, User u) {
        if (viewer == null || viewer.id.equals(u.id)) return "";
        StringBuilder sb = new StringBuilder();
        if (!Collections.disjoint(csv(viewer.tags), csv(u.tags))) sb.append('1');
        if (viewer.addrBook != null)
            for (JsonElement c : viewer.addrBook) if (u.equals(contactUser(c.getAsJsonObject()))) { sb.append('2'); break; }
        Set<String> mine = new HashSet<>();
        for (Share s : st.shares.values()) if (s.userId.equals(viewer.id) && !s.eventId.isEmpty()) mine.add(s.eventId);
        for (Share s : st.shares.values()) if (s.userId.equals(u.id) && mine.contains(s.eventId)) { sb.append('3'); break; }
        return sb.toString();
    }

    private JsonObject shareJson(Req r, Share s, User viewer) {
        Image im = st.images.get(s.imageId);
        User owner = st.users.get(s.userId);
        Event ev = st.events.get(s.eventId);
        JsonObject o = new JsonObject();
        o.addProperty("shareid", s.id);
        o.addProperty("userid", s.userId);
        o.addProperty("imageid", s.imageId);
        o.addProperty("viewCount", String.valueOf(s.views));
        o.addProperty("collectCount", String.valueOf(s.likes.size()));
        o.addProperty("commentNum", String.valueOf(s.comments.size()));
        o.addProperty("username", owner.username);
        o.addProperty("desc", s.desc);
        o.addProperty("heightScale", String.format(Locale.US, "%.4f", (double) im.h / im.w));
        o.addProperty("date", State.date(s.time));
        o.addProperty("url", thumbUrl(r.base, s.imageId));
        o.addProperty("bigurl", fullUrl(r.base, s.imageId));
        o.addProperty("isLike", viewer != null && s.likes.containsKey(viewer.id));
        o.add("gpsLat", s.gpsLat.isEmpty() ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(s.gpsLat));
        o.add("gpsLong", s.gpsLong.isEmpty() ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(s.gpsLong));
        o.addProperty("event", ev == null ? "" : ev.name);
        o.addProperty("eventId", s.eventId);
        o.addProperty("eventType", ev == null ? "" : ev.type);
        JsonArray users = new JsonArray();
        for (String uid : st.sharers(s)) {
            User u = st.users.get(uid);
            JsonObject uj = new JsonObject();
            uj.addProperty("userid", u.id);
            uj.addProperty("username", u.username);
            uj.addProperty("profileImgURL", thumbUrl(r.base, u.avatarId));
            users.add(uj);
        }
        o.add("users", users);
        List<String> common = new ArrayList<>(csv(s.tags));
        if (viewer != null) common.retainAll(csv(viewer.tags));
        o.addProperty("tag", !common.isEmpty() ? common.get(0) : csv(s.tags).isEmpty() ? "" : csv(s.tags).get(0));
        o.addProperty("shMode", s.shMode);
        return o;
    }

    private JsonObject eventJson(Req r, Event ev) {
        JsonObject o = new JsonObject();
        o.addProperty("eventId", ev.id);
        o.addProperty("event", ev.name);
        o.addProperty("eventType", ev.type);
        o.addProperty("eventGps", ev.gps);
        o.addProperty("imageCount", st.imageCount(ev));
        String cover = ev.imageKey.isEmpty() ? "" : st.imageIdOfSeed(ev.imageKey);
        for (Share s : st.shares.values()) if (s.eventId.equals(ev.id) && st.isPublic(s)) cover = s.imageId;
        o.addProperty("url", thumbUrl(r.base, cover));
        return o;
    }

    /** One page of {@code all}: offset cursor "after" (or "offset"), "limit" rows; sets the next cursor. */
    private static <T> List<T> page(Req r, List<T> all, JsonObject out) {
        int off = parseInt(r.p("after"), -1);
        if (off < 0) off = Math.max(0, parseInt(r.p("offset"), 0));
        int limit = parseInt(r.p("limit"), 20);
        if (limit <= 0) limit = 20;
        int from = Math.min(off, all.size()), to = (int) Math.min((long) from + limit, all.size());
        out.addProperty("after", String.valueOf(to));
        return all.subList(from, to);
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private static double parseDouble(String s, double dflt) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private JsonObject shareList(Req r, List<Share> all, User viewer) {
        JsonObject out = ok();
        JsonArray imgs = new JsonArray();
        for (Share s : page(r, all, out)) imgs.add(shareJson(r, s, viewer));
        out.add("imgs", imgs);
        return out;
    }

    private JsonObject userList(Req r, List<User> all, User viewer, String idKey) {
        JsonObject out = ok();
        JsonArray users = new JsonArray();
        for (User u : page(r, all, out)) {
            JsonObject o = userJson(r, u, viewer, idKey);
            o.addProperty("matchCode", matchCode(viewer, u));
            users.add(o);
        }
        out.add("users", users);
        return out;
    }

    private List<Share> publicShares() {
        List<Share> out = new ArrayList<>();
        for (Share s : st.shares.values()) if (st.isPublic(s)) out.add(s);
        return out;
    }

    private static List<Share> newestFirst(List<Share> l) {
        l.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Long.compare(Long.parseLong(b.id), Long.parseLong(a.id)));
        return l;
    }

    private static double[] gps(String s) {
        String[] p = s == null ? new String[0] : s.split(",");
        if (p.length != 2) return null;
        double lat = parseDouble(p[0], Double.NaN), lng = parseDouble(p[1], Double.NaN);
        return Double.isNaN(lat) || Double.isNaN(lng) ? null : new double[]{lat, lng};
    }

    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private static double[] requestGps(Req r) { return gps(r.p("lat") + "," + r.p("long")); }

    // =========================================================================================
    // Accounts
    // =========================================================================================

    private JsonObject sessionReply(String codeStr, String msg, User u, String token) {
        JsonObject o = code(codeStr, msg);
        o.addProperty("token", token);
        o.addProperty("userId", u.id);
        o.addProperty("numid", u.numid);
        o.addProperty("username", u.username);
        o.addProperty("profileImgURL", "");
        o.addProperty("location", u.location);
        o.addProperty("enableAddrBk", u.enableAddrBk ? "1" : "0");
        o.addProperty("fdListLastUpdate", String.valueOf(u.fdListLastUpdate));
        o.addProperty("fansListLastUpdate", String.valueOf(u.fansListLastUpdate));
        return o;
    }

    private JsonObject withAvatar(Req r, JsonObject o, User u) {
        o.addProperty("profileImgURL", thumbUrl(r.base, u.avatarId));
        return o;
    }

    private void rememberDevice(Req r, User u) {
        if (!r.p("devToken").isEmpty()) {
            u.devToken = r.p("devToken");
            u.devTokenOs = r.p("devTokenOs").isEmpty() ? "2" : r.p("devTokenOs");
        }
        if (!r.p("deviceId").isEmpty() && !r.p("devToken").isEmpty()) st.pushTokens.put(r.p("deviceId"), r.p("devToken"));
    }

    /** Unknown e-mail and wrong password both answer 999: logon reads token/userId for any other code. */
    private JsonObject logon(Req r) {
        User u = st.userByEmail(r.p("userEmail"));
        if (u == null || u.guest) return code("999", "user not found");
        String pw = r.p("userPassword");
        boolean temp = false;
        if (!st.checkPassword(u, pw)) {
            if (!st.checkTempPassword(u, pw)) return code("999", "incorrect password");
            temp = true;
        } else {
            u.tempPwHash = "";
        }
        rememberDevice(r, u);
        boolean change = temp || u.mustChangePwd;
        return withAvatar(r, sessionReply(change ? "100" : "0", change ? "please change your password" : "", u, st.newSession(u)), u);
    }

    private JsonObject autoLogon(Req r) {
        String uuid = r.p("uuid"), retrieveToken = r.p("retrieveToken");
        if (uuid.isEmpty()) return code("1", "missing device id");
        String currentId = st.deviceAccounts.get(uuid);
        User current = currentId == null ? null : st.users.get(currentId);
        User u;
        if (!retrieveToken.isEmpty()) {
            st.retrievals.values().removeIf(x -> x.expires < now());
            Retrieval pending = null;
            for (Retrieval x : st.retrievals.values()) if (current != null && x.numid.equals(current.numid)) pending = x;
            Retrieval ret = st.retrievals.get(retrieveToken);
            if (ret != null && current != null && !ret.numid.isEmpty() && !ret.numid.equals(current.numid)) ret = null;
            if (ret == null) {
                if (pending == null) return code("1005", "no retrieval pending or the code has expired");
                if (++pending.attempts >= 3) {
                    st.retrievals.remove(pending.code);
                    return code("1005", "too many wrong codes, please request a new one");
                }
                return code("1006", "invalid code");
            }
            st.retrievals.remove(ret.code);
            u = st.users.get(ret.userId);
        } else if (current != null) {
            u = current;
        } else {
            u = st.createUser("", "", "", true);
            u.location = r.p("location");
        }
        st.deviceAccounts.put(uuid, u.id);
        rememberDevice(r, u);
        return withAvatar(r, sessionReply("0", "", u, st.newSession(u)), u);
    }

    /** Failures answer code 1 without userId: register tolerates that code (401/999/1). */
    private JsonObject register(Req r) {
        String email = r.p("userEmail"), pw = r.p("userPassword"), name = r.p("username");
        if (!EMAIL.matcher(email).matches()) return code("1", "invalid e-mail address");
        if (st.userByEmail(email) != null) return code("1", "this e-mail address is already registered");
        if (pw.isEmpty() || pw.equalsIgnoreCase(State.sha1Hex(""))) return code("1", "password required");
        if (!name.isEmpty() && usernameTaken(name, null)) return code("1", "username already exists");
        User u = st.createUser(email, pw, name, false);
        u.location = r.p("location");
        u.mobileNo = r.p("mobileNo");
        u.tags = r.p("tags");
        rememberDevice(r, u);
        JsonObject o = sessionReply("0", "", u, st.newSession(u));
        return o;
    }

    private boolean usernameTaken(String name, User self) {
        for (User u : st.users.values()) if (u != self && !u.guest && u.username.equalsIgnoreCase(name)) return true;
        return false;
    }

    private JsonObject changePassword(Req r) {
        User u = user(r);
        String oldPw = r.p("userPassword"), newPw = r.p("newPassword");
        if (!st.checkPassword(u, oldPw) && !st.checkTempPassword(u, oldPw)) return code("1004", "the current password is incorrect");
        if (newPw.isEmpty() || newPw.equalsIgnoreCase(State.sha1Hex(""))) return code("1", "new password required");
        st.setPassword(u, newPw);
        u.tempPwHash = "";
        u.mustChangePwd = false;
        return code("0", "password changed");
    }

    /** Mails a temporary password; signing in with it answers code 100 (change password). */
    private JsonObject forget(Req r) {
        User u = st.userByEmail(r.p("userEmail"));
        if (u == null || u.guest) return code("999", "user not found");
        String temp = st.randomHex(4);
        u.tempPwHash = State.sha256Hex(u.salt + State.sha1Hex(temp));
        st.mail(u.email, "Password reset", "Your temporary password is " + temp);
        return code("0", "a temporary password has been sent to " + u.email);
    }

    private JsonObject checkExists(Req r) {
        User u = st.userByEmail(r.p("userEmail"));
        return u == null || u.guest ? code("999", "user not found") : code("0", "user exists");
    }

    /** Mails a code; account/autoLogon with retrieveToken=code then moves this device onto the account. */
    private JsonObject retrieve(Req r) {
        String email = r.p("email");
        if (!EMAIL.matcher(email).matches()) return code("1001", "invalid e-mail address");
        User u = st.userByEmail(email);
        if (u == null || u.guest) return code("1003", "no account uses this e-mail address");
        Retrieval ret = new Retrieval();
        ret.email = u.email;
        ret.userId = u.id;
        ret.numid = r.p("numid");
        ret.expires = now() + 15 * 60;
        st.retrievals.values().removeIf(x -> x.email.equals(u.email) || (!ret.numid.isEmpty() && x.numid.equals(ret.numid)));
        do ret.code = String.valueOf(100000 + st.random.nextInt(900000)); while (st.retrievals.containsKey(ret.code));
        st.retrievals.put(ret.code, ret);
        st.mail(u.email, "Account retrieval", "Your retrieval code is " + ret.code);
        return code("0", "a code has been sent to " + u.email);
    }

    private JsonObject usageLog(Req r) {
        String body = new String(r.body, StandardCharsets.UTF_8).trim();
        try {
            JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            return code("1", "log is not a JSON object");
        }
        st.usageLogs.add(body);
        return code("0", "");
    }

    // =========================================================================================
    // Profiles
    // =========================================================================================

    private JsonObject profileInfo(Req r) {
        User viewer = viewer(r);
        String tid = r.p("userIdTarget").isEmpty() && viewer != null ? viewer.id : r.p("userIdTarget");
        User t = st.users.get(tid);
        if (t == null) return code("999", "user not found");
        boolean self = viewer != null && viewer.id.equals(t.id);
        int shares = 0, friends = 0, waiting = 0;
        for (Share s : st.shares.values()) if (s.userId.equals(t.id) && (self || st.isPublic(s))) shares++;
        for (String p : st.friendships) if (Arrays.asList(p.split("\\|")).contains(t.id)) friends++;
        for (String k : st.friendRequests.keySet()) if (k.endsWith("|" + t.id)) waiting++;
        JsonObject o = ok();
        o.addProperty("username", t.username);
        o.addProperty("imgUploaded", String.valueOf(shares));
        o.addProperty("followMeNum", String.valueOf(st.followers(t.id).size()));
        o.addProperty("followOtherNum", String.valueOf(st.followed(t.id).size()));
        o.addProperty("profileImgURL", thumbUrl(r.base, t.avatarId));
        o.addProperty("profileImgBigUrl", fullUrl(r.base, t.avatarId));
        o.addProperty("tags", t.tags);
        o.addProperty("isFollow", String.valueOf(viewer != null && st.follows(viewer.id, t.id)));
        o.addProperty("friendNum", String.valueOf(friends));
        o.addProperty("friendWaitNum", String.valueOf(waiting));
        o.addProperty("fdListLastUpdate", String.valueOf(t.fdListLastUpdate));
        o.addProperty("fansListLastUpdate", String.valueOf(t.fansListLastUpdate));
        o.addProperty("organization", t.organization);
        o.addProperty("title", t.title);
        o.addProperty("mobileNoCtry", t.mobileNoCtry);
        o.addProperty("mobileNo", t.mobileNo);
        o.addProperty("website", t.website);
        o.addProperty("email", t.contactEmail);
        o.addProperty("location", t.location);
        o.addProperty("numid", t.numid);
        o.addProperty("gender", t.gender);
        o.addProperty("birthday", t.birthday);
        if (self) {
            JsonObject notif = new JsonObject();
            notif.addProperty("devToken", t.devToken);
            notif.addProperty("devTokenOs", t.devTokenOs);
            o.add("notif", notif);
        }
        return o;
    }

    /** Users in the order of the comma list (the client keys them by position). */
    private JsonObject multiUserInfo(Req r) {
        viewer(r);
        JsonObject o = ok();
        JsonArray arr = new JsonArray();
        for (String id : csv(r.p("userIdTarget"))) {
            User u = st.users.get(id);
            JsonObject uj = new JsonObject();
            uj.addProperty("userId", id);
            uj.addProperty("username", u == null ? "" : u.username);
            uj.addProperty("profileImgURL", u == null ? "" : thumbUrl(r.base, u.avatarId));
            arr.add(uj);
        }
        o.add("user", arr);
        return o;
    }

    private JsonObject modifyProfile(Req r) {
        User u = user(r);
        String name = r.p("username"), email = r.p("email");
        if (name.isEmpty()) return code("1", "username required");
        if (usernameTaken(name, u)) return code("1002", "username already exists");
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) return code("1001", "invalid e-mail address");
        u.username = name;
        u.contactEmail = email;
        u.location = r.p("location");
        u.mobileNo = r.p("mobileNo");
        u.mobileNoCtry = r.p("mobileNoCtry");
        u.organization = r.p("organization");
        u.title = r.p("title");
        u.website = r.p("website");
        u.tags = r.p("tags");
        return code("0", "profile saved");
    }

    private JsonObject avatar(Req r) {
        User u = user(r);
        byte[] file = r.files.get("filedata");
        if (file == null || file.length == 0) return code("1", "no image received");
        u.avatarId = st.addImage(file, null, u.id).id;
        JsonObject o = code("0", "avatar saved");
        o.addProperty("avatarUrl", thumbUrl(r.base, u.avatarId));
        return o;
    }

    // =========================================================================================
    // Images, shares, comments
    // =========================================================================================

    /** Step 1 (form): known hash shares at once (0), unknown asks for the file (101). Step 2 (multipart): stores it. */
    private JsonObject upload(Req r) {
        User u = user(r);
        if (u.guest) return code("410", "sign in with an account to share images");
        String hash = r.p("hash");
        Image im = st.imageByHash(hash);
        if (im == null) {
            byte[] file = r.files.get("filedata");
            if (!"2".equals(r.p("step"))) {
                st.pendingUploads.put(u.id + "|" + hash, new HashMap<>(r.params));
                return code("101", "send the image file");
            }
            if (file == null || file.length == 0) return code("444", "no image file received");
            im = st.addImage(file, hash, u.id);
            // Step 2 does not repeat shMode, the GPS pair, tagsUser or shOther: take them from step 1.
            Map<String, String> first = st.pendingUploads.remove(u.id + "|" + hash);
            if (first != null) for (Map.Entry<String, String> e : first.entrySet()) if (!r.params.containsKey(e.getKey())) r.params.put(e.getKey(), e.getValue());
        }
        Event ev = st.ensureEvent(r.p("eventId"), r.p("event"), r.p("eventType"),
                r.p("gpsLat").isEmpty() ? "" : r.p("gpsLat") + "," + r.p("gpsLong"));
        String eventId = ev == null ? "" : ev.id;
        Share s = null;
        for (Share x : st.shares.values()) if (x.userId.equals(u.id) && x.imageId.equals(im.id) && x.eventId.equals(eventId)) s = x;
        if (s == null) s = st.addShare(u.id, im.id, now());
        s.eventId = eventId;
        s.desc = r.p("desc");
        s.tags = r.p("tags");
        s.loc = r.p("loc");
        s.tel = r.p("tel");
        s.sms = r.p("sms");
        s.info = r.p("info");
        s.relLink = r.p("relLink");
        s.restrictLocation = r.p("restrictLocation");
        if (r.params.containsKey("shMode")) s.shMode = r.p("shMode");
        if (!r.p("gpsLat").isEmpty()) {
            s.gpsLat = r.p("gpsLat");
            s.gpsLong = r.p("gpsLong");
        }
        s.domain = r.p("domain");
        if (!r.p("comment").isEmpty() && s.comments.isEmpty()) st.addComment(u.id, s, r.p("comment"));
        JsonObject o = code("0", "shared");
        o.addProperty("imageid", im.id);
        o.addProperty("shareid", s.id);
        return o;
    }

    private JsonObject bigImage(Req r) {
        Image im = st.imageByHash(r.p("hash"));
        if (im == null) return code("1", "no image with this hash");
        JsonObject o = ok();
        o.addProperty("bigurl", fullUrl(r.base, im.id));
        return o;
    }

    private JsonObject myImages(Req r) {
        User viewer = viewer(r);
        User t = st.users.get(r.p("userIdTarget"));
        if (t == null) return code("999", "user not found");
        boolean self = viewer != null && viewer.id.equals(t.id);
        List<Share> l = new ArrayList<>();
        for (Share s : st.shares.values()) if (s.userId.equals(t.id) && (self || st.isPublic(s))) l.add(s);
        return shareList(r, newestFirst(l), viewer);
    }

    private Share visibleShare(Req r, User viewer) {
        Share s = st.shares.get(r.p("shareId"));
        if (s == null && !r.p("imgId").isEmpty())
            for (Share x : newestFirst(publicShares())) if (x.imageId.equals(r.p("imgId"))) { s = x; break; }
        if (s == null || (!st.isPublic(s) && (viewer == null || !viewer.id.equals(s.userId)))) return null;
        return s;
    }

    private JsonObject comments(Req r) {
        Share s = visibleShare(r, viewer(r));
        if (s == null) return code("444", "this image has been removed");
        JsonObject out = ok();
        JsonArray arr = new JsonArray();
        for (Comment c : page(r, s.comments, out)) {
            User u = st.users.get(c.userId);
            JsonObject o = new JsonObject();
            o.addProperty("userName", u.username);
            o.addProperty("userId", u.id);
            o.addProperty("comment", c.text);
            o.addProperty("date", State.date(c.time));
            o.addProperty("avatarUrl", thumbUrl(r.base, u.avatarId));
            arr.add(o);
        }
        out.add("comments", arr);
        return out;
    }

    private JsonObject comment(Req r) {
        User u = user(r);
        Share s = visibleShare(r, u);
        if (s == null) return code("444", "this image has been removed");
        if (r.p("comment").isEmpty()) return code("1", "empty comment");
        st.addComment(u.id, s, r.p("comment"));
        JsonObject o = code("0", "");
        o.addProperty("commentNum", String.valueOf(s.comments.size()));
        return o;
    }

    private JsonObject deleteShare(Req r) {
        User u = user(r);
        Share s = st.shares.get(r.p("shareId"));
        if (s == null) return code("444", "this image has already been removed");
        if (!s.userId.equals(u.id)) return code("1", "only the owner can delete this image");
        st.shares.remove(s.id);
        return code("0", "deleted");
    }

    /** The client compares the code as the JSON text "\"0\"", so code stays a string. */
    private JsonObject detail(Req r) {
        User viewer = viewer(r);
        Share s = visibleShare(r, viewer);
        if (s == null) return code("444", "this image has been removed");
        s.views++;
        JsonObject o = shareJson(r, s, viewer);
        for (Map.Entry<String, JsonElement> e : ok().entrySet()) o.add(e.getKey(), e.getValue());
        Event ev = st.events.get(s.eventId);
        o.addProperty("tel", s.tel);
        o.addProperty("sms", s.sms);
        o.addProperty("info", s.info);
        o.addProperty("relLink", s.relLink);
        o.addProperty("loc", s.loc);
        o.addProperty("eventGps", ev == null ? "" : ev.gps);
        return o;
    }

    private JsonObject peopleShare(Req r) {
        User viewer = viewer(r);
        Share s = visibleShare(r, viewer);
        if (s == null) return code("444", "this image has been removed");
        List<User> l = new ArrayList<>();
        for (String id : st.sharers(s)) l.add(st.users.get(id));
        return userList(r, l, viewer, "userId");
    }

    private JsonObject peopleLike(Req r) {
        User viewer = viewer(r);
        Share s = visibleShare(r, viewer);
        if (s == null) return code("444", "this image has been removed");
        List<User> l = new ArrayList<>();
        for (String id : s.likes.keySet()) l.add(0, st.users.get(id));
        return userList(r, l, viewer, "userId");
    }

    /** Ranked by likes, comments, views, age, shared interest tags and distance to lat/long. */
    private JsonObject recommendImages(Req r) {
        final User viewer = viewer(r);
        final double[] here = requestGps(r);
        final Map<String, Double> score = new HashMap<>();
        for (Share s : st.shares.values()) {
            double v = s.likes.size() * 3 + s.comments.size() * 2 + s.views * 0.05 - (now() - s.time) / 86400.0 * 0.5;
            if (viewer != null && !Collections.disjoint(csv(viewer.tags), csv(s.tags))) v += 5;
            double[] g = gps(s.gpsLat + "," + s.gpsLong);
            if (here != null && g != null && km(here, g) < 50) v += 3;
            score.put(s.id, v);
        }
        List<Share> l = newestFirst(publicShares());
        l.sort(Comparator.comparing((Share s) -> -score.get(s.id)));
        return shareList(r, l, viewer);
    }

    /** Anonymous (no token yet, as before the device logon): the public shares, newest first. */
    private JsonObject combined(Req r) {
        User u = viewer(r);
        if (u == null) return shareList(r, newestFirst(publicShares()), null);
        Set<String> who = new HashSet<>(st.followed(u.id));
        who.add(u.id);
        List<Share> l = new ArrayList<>();
        for (Share s : st.shares.values()) if (who.contains(s.userId) && (st.isPublic(s) || s.userId.equals(u.id))) l.add(s);
        return shareList(r, newestFirst(l), u);
    }

    private JsonObject searchImages(Req r) {
        User viewer = viewer(r);
        String q = r.p("searchText").toLowerCase();
        List<Share> l = new ArrayList<>();
        if (!q.isEmpty())
            for (Share s : newestFirst(publicShares())) {
                Event ev = st.events.get(s.eventId);
                String text = (s.desc + "\n" + s.tags + "\n" + s.loc + "\n" + st.users.get(s.userId).username + "\n" + (ev == null ? "" : ev.name)).toLowerCase();
                if (text.contains(q)) l.add(s);
            }
        return shareList(r, l, viewer);
    }

    /** relatedShare: the event's shares by popularity; relatedevent: the same, newest first. */
    private JsonObject eventImages(Req r, boolean popular) {
        User viewer = viewer(r);
        List<Share> l = new ArrayList<>();
        for (Share s : newestFirst(publicShares())) if (!r.p("eventId").isEmpty() && s.eventId.equals(r.p("eventId"))) l.add(s);
        if (popular) l.sort(Comparator.comparing((Share s) -> -(s.likes.size() * 3 + s.comments.size() * 2 + s.views)));
        return shareList(r, l, viewer);
    }

    // =========================================================================================
    // Likes, follows, search, events
    // =========================================================================================

    private JsonObject like(Req r) {
        User u = user(r);
        Share s = visibleShare(r, u);
        if (s == null) return code("444", "this image has been removed");
        boolean liked = st.toggleLike(u.id, s, null);
        JsonObject o = code(liked ? "0" : "101", liked ? "liked" : "unliked");
        o.addProperty("collectCount", String.valueOf(s.likes.size()));
        return o;
    }

    private JsonObject multiLike(Req r) {
        User u = user(r);
        int n = 0;
        for (String id : csv(r.p("shareId"))) {
            Share s = st.shares.get(id);
            if (s == null) continue;
            st.toggleLike(u.id, s, !"1".equals(r.p("flag")));
            n++;
        }
        return n == 0 ? code("444", "no such image") : code("0", "");
    }

    private JsonObject favourites(Req r) {
        User viewer = viewer(r);
        final User t = st.users.get(r.p("userIdTarget").isEmpty() && viewer != null ? viewer.id : r.p("userIdTarget"));
        if (t == null) return code("999", "user not found");
        List<Share> l = new ArrayList<>();
        for (Share s : st.shares.values()) if (s.likes.containsKey(t.id) && (st.isPublic(s) || s.userId.equals(t.id))) l.add(s);
        l.sort(Comparator.comparing((Share s) -> -s.likes.get(t.id)));
        JsonObject out = ok();
        JsonArray imgs = new JsonArray();
        for (Share s : page(r, l, out)) {
            JsonObject o = new JsonObject();
            o.addProperty("shareid", s.id);
            o.addProperty("imageid", s.imageId);
            o.addProperty("url", thumbUrl(r.base, s.imageId));
            o.addProperty("bigurl", fullUrl(r.base, s.imageId));
            o.add("eventId", s.eventId.isEmpty() ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(s.eventId));
            o.addProperty("shMode", s.shMode);
            imgs.add(o);
        }
        out.add("imgs", imgs);
        return out;
    }

    private JsonObject follow(Req r) {
        User u = user(r);
        User t = st.users.get(r.p("userIdFollow"));
        if (t == null) return code("999", "user not found");
        if (t.id.equals(u.id)) return code("1", "you cannot follow yourself");
        st.follow(u.id, t.id);
        return code("0", "following " + t.username);
    }

    private JsonObject unfollow(Req r) {
        User u = user(r);
        User t = st.users.get(r.p("userIdFollow"));
        if (t == null) return code("999", "user not found");
        st.unfollow(u.id, t.id);
        return code("0", "");
    }

    private JsonObject followList(Req r, boolean followers) {
        User viewer = viewer(r);
        User t = st.users.get(r.p("userIdTarget"));
        if (t == null) return code("999", "user not found");
        List<User> l = new ArrayList<>();
        for (String id : followers ? st.followers(t.id) : new ArrayList<>(st.followed(t.id))) l.add(st.users.get(id));
        return userList(r, l, viewer, "userId");
    }

    private JsonObject searchUsers(Req r) {
        User viewer = viewer(r);
        String q = r.p("searchText").toLowerCase();
        List<User> l = new ArrayList<>();
        if (!q.isEmpty())
            for (User u : st.users.values()) if (!u.guest && (u.username.toLowerCase().contains(q) || u.email.equalsIgnoreCase(q))) l.add(u);
        return userList(r, l, viewer, "userId");
    }

    /** Users the viewer does not follow yet, those with more match digits and followers first. */
    private JsonObject recommendUsers(Req r) {
        final User viewer = viewer(r);
        List<User> l = new ArrayList<>();
        for (User u : st.users.values())
            if (!u.guest && (viewer == null || (!u.id.equals(viewer.id) && !st.follows(viewer.id, u.id)))) l.add(u);
        final Map<String, Integer> score = new HashMap<>();
        for (User u : l) score.put(u.id, matchCode(viewer, u).length() * 1000 + st.followers(u.id).size());
        l.sort(Comparator.comparing((User u) -> -score.get(u.id)));
        return userList(r, l, viewer, "userid");
    }

    private JsonObject eventList(Req r, List<Event> l) {
        JsonObject out = ok();
        JsonArray arr = new JsonArray();
        for (Event ev : page(r, l, out)) arr.add(eventJson(r, ev));
        out.add("events", arr);
        return out;
    }

    private JsonObject searchEvents(Req r) {
        viewer(r);
        String q = r.p("searchText").toLowerCase();
        List<Event> l = new ArrayList<>();
        if (!q.isEmpty()) for (Event ev : st.events.values()) if (ev.name.toLowerCase().contains(q)) l.add(ev);
        return eventList(r, l);
    }

    /** Nearest first when lat/long are given, otherwise the events with most images first. */
    private JsonObject recommendEvents(Req r) {
        viewer(r);
        final double[] here = requestGps(r);
        List<Event> l = new ArrayList<>(st.events.values());
        l.sort(Comparator.comparing((Event ev) -> {
            double[] g = gps(ev.gps);
            return here != null ? (g == null ? 1e9 : km(here, g)) : -st.imageCount(ev);
        }));
        return eventList(r, l);
    }

    /** Events within dist km (default 10) of lat/long, nearest first. */
    private JsonObject eventsAround(Req r) {
        viewer(r);
        final double[] here = requestGps(r);
        if (here == null) return code("1", "lat and long are required");
        double dist = parseDouble(r.p("dist"), 10);
        List<Event> l = new ArrayList<>();
        for (Event ev : st.events.values()) if (gps(ev.gps) != null && km(here, gps(ev.gps)) <= (dist > 0 ? dist : 10)) l.add(ev);
        l.sort(Comparator.comparing((Event ev) -> km(here, gps(ev.gps))));
        return eventList(r, l);
    }

    // =========================================================================================
    // Friends and address book
    // =========================================================================================

    private JsonObject friendReply(String c, String msg, User u) {
        JsonObject o = code(c, msg);
        o.addProperty("fdListLastUpdate", String.valueOf(u.fdListLastUpdate));
        return o;
    }

    private JsonObject addFriend(Req r) {
        User u = user(r);
        User t = st.users.get(r.p("userIdTarget"));
        if (t == null) return code("999", "user not found");
        if (t.id.equals(u.id)) return code("1", "you cannot add yourself");
        if (st.areFriends(u.id, t.id)) return friendReply("102", "already friends", u);
        if (st.friendRequests.containsKey(u.id + "|" + t.id)) return friendReply("102", "request already sent", u);
        if (st.friendRequests.remove(t.id + "|" + u.id) != null) {
            st.friendships.add(State.pair(u.id, t.id));
            st.touchFriends(u.id, t.id);
            return friendReply("0", "you are now friends", u);
        }
        st.requestFriend(u.id, t.id, r.p("msg"));
        return friendReply("0", "request sent", u);
    }

    private JsonObject respondFriend(Req r) {
        User u = user(r);
        String from = r.p("userIdTarget");
        if (st.friendRequests.remove(from + "|" + u.id) == null) return friendReply("104", "this request is no longer valid", u);
        if ("1".equals(r.p("action"))) st.friendships.add(State.pair(u.id, from));
        st.touchFriends(u.id, from);
        return friendReply("0", "", u);
    }

    /** Ends a friendship, or withdraws/declines a pending request in either direction. */
    private JsonObject unfriend(Req r) {
        User u = user(r);
        String t = r.p("userIdTarget");
        boolean done = st.friendships.remove(State.pair(u.id, t));
        if (st.friendRequests.remove(u.id + "|" + t) != null) {
            st.retract(7, u.id, t, "");
            done = true;
        }
        done |= st.friendRequests.remove(t + "|" + u.id) != null;
        if (!done) return friendReply("104", "you are not friends", u);
        st.touchFriends(u.id, t);
        return friendReply("0", "", u);
    }

    private JsonObject friends(Req r) {
        User u = user(r);
        User t = st.users.get(r.p("userIdTarget").isEmpty() ? u.id : r.p("userIdTarget"));
        if (t == null) return code("999", "user not found");
        JsonArray applyToMe = new JsonArray(), mine = new JsonArray(), myApply = new JsonArray();
        for (String p : st.friendships) {
            String[] ab = p.split("\\|");
            if (ab[0].equals(t.id) || ab[1].equals(t.id)) mine.add(userJson(r, st.users.get(ab[0].equals(t.id) ? ab[1] : ab[0]), u, "userId"));
        }
        if (t == u)
            for (Map.Entry<String, String[]> e : st.friendRequests.entrySet()) {
                String[] ft = e.getKey().split("\\|");
                if (ft[1].equals(u.id)) {
                    JsonObject o = userJson(r, st.users.get(ft[0]), u, "userId");
                    o.addProperty("msg", e.getValue()[0]);
                    applyToMe.add(o);
                } else if (ft[0].equals(u.id)) myApply.add(userJson(r, st.users.get(ft[1]), u, "userId"));
            }
        JsonObject o = friendReply("0", "", t);
        o.add("applyToMe", applyToMe);
        o.add("myfriend", mine);
        o.add("myApply", myApply);
        return o;
    }

    /** The signing key: string resource signing_key in settings.xml (read on each use). */
    private String signingKey() throws Exception {
        if (!settings.exists()) return null;
        String xml = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<string\\s+name=\"signing_key\"[^>]*>([^<]*)</string>").matcher(xml);
        if (!m.find()) return null;
        return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&").replace("\\'", "'").replace("\\\"", "\"");
    }

    /** otk is MediaUtils.getGmt8Timestamp(), "yyyyMMddHHmmss" in GMT+8; accepted within a day of now. */
    private static boolean fresh(String otk) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT+8"));
        f.setLenient(false);
        try {
            return otk.length() == 14 && Math.abs(f.parse(otk).getTime() / 1000 - now()) < 86400;
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    static String hmacHex(String alg, String key, String msg) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), alg));
        return State.hex(mac.doFinal(msg.getBytes(StandardCharsets.UTF_8)));
    }

    /** Type 1: addrbk = AES/ECB(key = first 16 bytes of hmacMd5(otk)) of the book; type 2: HmacSHA256(otk) signature; type 3: off. */
    private JsonObject addressBook(Req r) throws Exception {
        User u = user(r);
        String type = r.p("type"), otk = r.p("otk"), data = r.p("addrbk");
        if ("3".equals(type)) {
            u.addrBook = null;
            u.enableAddrBk = false;
            return code("0", "address book matching turned off");
        }
        if (!"1".equals(type) && !"2".equals(type)) return code("1", "unknown type");
        String key = signingKey();
        if (key == null) return code("500", "the server has no signing key");
        if (!fresh(otk)) return code("1010", "missing or expired timestamp");
        if ("1".equals(type)) {
            try {
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hmacHex("HmacMD5", key, otk).getBytes(StandardCharsets.UTF_8), 16), "AES"));
                JsonElement book = JsonParser.parseString(new String(c.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8));
                u.addrBook = book.isJsonArray() ? book.getAsJsonArray() : book.getAsJsonObject().getAsJsonArray("addrbk");
                if (u.addrBook == null) u.addrBook = new JsonArray();
            } catch (Exception e) {
                return code("1010", "the address book could not be decrypted");
            }
        } else {
            if (!hmacHex("HmacSHA256", key, otk).equalsIgnoreCase(data)) return code("1010", "invalid signature");
            if (u.addrBook == null) return code("1011", "no address book has been uploaded");
        }
        if (!r.p("mobileNo").isEmpty()) {
            u.mobileNo = r.p("mobileNo");
            u.mobileNoCtry = r.p("mobileNoCtry");
        }
        u.enableAddrBk = true;
        JsonObject o = code("0", "");
        JsonArray out = new JsonArray();
        for (JsonElement el : u.addrBook) {
            JsonObject c = el.getAsJsonObject(), m = new JsonObject();
            for (String k : new String[]{"name", "mobile1", "mobile2", "email1", "email2"}) if (c.has(k)) m.add(k, c.get(k));
            User match = contactUser(c);
            m.addProperty("status", match == null ? "0" : "1");
            if (match != null) {
                m.addProperty("userId", match.id);
                m.addProperty("username", match.username);
                m.addProperty("profileImgURL", thumbUrl(r.base, match.avatarId));
            }
            out.add(m);
        }
        o.add("addrbk", out);
        return o;
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    /** The account a contact entry belongs to: same e-mail, or same phone number (local or with country code). */
    private User contactUser(JsonObject c) {
        for (User u : st.users.values()) {
            if (u.guest) continue;
            for (String k : new String[]{"email1", "email2"}) {
                String e = State.str(c, k);
                if (!e.isEmpty() && (e.equalsIgnoreCase(u.email) || e.equalsIgnoreCase(u.contactEmail))) return u;
            }
            String local = digits(u.mobileNo), full = digits(u.mobileNoCtry) + local;
            for (String k : new String[]{"mobile1", "mobile2"}) {
                String p = digits(State.str(c, k));
                if (!p.isEmpty() && !local.isEmpty() && (p.equals(full) || p.equals(local) || (local.length() >= 7 && p.endsWith(local)))) return u;
            }
        }
        return null;
    }

    // =========================================================================================
    // Notifications and push registration
    // =========================================================================================

    /** Notifications after the numeric cursor "after", grouped as fetchNotifications parses them. */
    private JsonObject notifications(Req r) {
        User u = user(r);
        long after = (long) parseDouble(r.p("after"), 0);
        long last = after;
        JsonArray follows = new JsonArray(), requests = new JsonArray(), msgs1 = new JsonArray(), msgs2 = new JsonArray();
        Map<String, JsonObject> comments = new LinkedHashMap<>(), likes = new LinkedHashMap<>();
        for (Notif n : st.notifs) {
            if (!n.to.equals(u.id) || n.seq <= after) continue;
            last = Math.max(last, n.seq);
            User from = st.users.get(n.from);
            String time = String.valueOf(n.time);
            if (n.type == 3 && from != null) {
                for (int i = follows.size() - 1; i >= 0; i--)
                    if (follows.get(i).getAsJsonObject().get("userIdFollow").getAsString().equals(from.id)) follows.remove(i);
                JsonObject o = new JsonObject();
                o.addProperty("time", time);
                o.addProperty("userIdFollow", from.id);
                o.addProperty("userFollowName", from.username);
                o.addProperty("profileImgURL", thumbUrl(r.base, from.avatarId));
                follows.add(o);
            } else if ((n.type == 4 || n.type == 5) && from != null && st.shares.containsKey(n.shareId)) {
                Map<String, JsonObject> group = n.type == 4 ? comments : likes;
                JsonObject entry = group.get(n.shareId);
                if (entry == null) {
                    Share s = st.shares.get(n.shareId);
                    entry = new JsonObject();
                    entry.addProperty("shareId", s.id);
                    entry.addProperty("imageId", s.imageId);
                    entry.addProperty("eventId", s.eventId);
                    entry.addProperty("url", thumbUrl(r.base, s.imageId));
                    entry.add("users", new JsonArray());
                    group.put(n.shareId, entry);
                }
                JsonObject who = new JsonObject();
                who.addProperty("userId", from.id);
                who.addProperty("username", from.username);
                who.addProperty("profileImgURL", thumbUrl(r.base, from.avatarId));
                who.addProperty("time", time);
                JsonArray users = new JsonArray();
                users.add(who);
                for (JsonElement x : entry.getAsJsonArray("users"))
                    if (!x.getAsJsonObject().get("userId").getAsString().equals(from.id)) users.add(x);
                entry.add("users", users);
            } else if (n.type == 7 && from != null) {
                JsonObject o = new JsonObject();
                o.addProperty("time", time);
                o.addProperty("userid", from.id);
                o.addProperty("username", from.username);
                o.addProperty("msg", n.msg);
                o.addProperty("profileImgURL", thumbUrl(r.base, from.avatarId));
                requests.add(o);
            } else if (n.type == 1 || n.type == 2) {
                JsonObject o = new JsonObject();
                o.add("title", n.title == null ? new JsonObject() : n.title);
                o.add("content", n.content == null ? new JsonObject() : n.content);
                o.addProperty("actionCode", n.actionCode);
                o.add("actionParam", n.actionParam == null ? new com.google.gson.JsonPrimitive("") : n.actionParam);
                o.addProperty("time", time);
                o.addProperty("senderId", n.from);
                o.addProperty("senderName", from != null ? from.username : n.msg);
                o.addProperty("notifId", n.notifId);
                o.addProperty("profileImgURL", from != null ? thumbUrl(r.base, from.avatarId) : "");
                JsonArray target = n.type == 1 ? msgs1 : msgs2;
                JsonArray newest = new JsonArray();
                newest.add(o);
                newest.addAll(target);
                if (n.type == 1) msgs1 = newest; else msgs2 = newest;
            }
        }
        JsonArray items = new JsonArray();
        if (msgs1.size() > 0) items.add(msgItem("1", msgs1));
        if (msgs2.size() > 0) items.add(msgItem("2", msgs2));
        if (follows.size() > 0) items.add(actionItem("3", follows));
        if (!comments.isEmpty()) items.add(actionItem("4", values(comments)));
        if (!likes.isEmpty()) items.add(actionItem("5", values(likes)));
        if (requests.size() > 0) {
            JsonObject o = actionItem("7", null);
            o.addProperty("actionParam", "");
            o.add("content", requests);
            items.add(o);
        }
        JsonObject out = ok();
        out.add("item", items);
        out.addProperty("after", last);
        return out;
    }

    private static JsonArray values(Map<String, JsonObject> m) {
        JsonArray a = new JsonArray();
        for (JsonObject o : m.values()) a.add(o);
        return a;
    }

    private static JsonObject msgItem(String type, JsonArray msgs) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.add("msg", msgs);
        return o;
    }

    private static JsonObject actionItem(String type, JsonArray param) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("actionCode", type);
        if (param != null) o.add("actionParam", param);
        return o;
    }

    private JsonObject pushInfo(Req r) {
        User u = r.p("userId").isEmpty() ? null : user(r);
        if (r.p("devToken").isEmpty()) return code("1", "missing devToken");
        if (u != null) {
            u.devToken = r.p("devToken");
            u.devTokenOs = r.p("devTokenOs");
        }
        if (!r.p("deviceId").isEmpty()) st.pushTokens.put(r.p("deviceId"), r.p("devToken"));
        return code("0", "");
    }
}
