// Stand-in for the app's backend, which can't be had: the in-memory state of the stub server
// (accounts, sessions, images, shares, social graph, notifications, CMS beacon devices), seeded
// from stubs/server/seed.json and changed only by the requests the server answers.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** All mutable server state. Callers hold the monitor of this object while they use it. */
public final class State {

    public static final class User {
        public String id, numid, email = "", username = "", location = "", mobileNo = "", mobileNoCtry = "";
        public String organization = "", title = "", website = "", contactEmail = "", tags = "", gender = "", birthday = "";
        public String avatarId = "", devToken = "", devTokenOs = "";
        String salt = "", pwHash = "", tempPwHash = "";
        public boolean guest, mustChangePwd, enableAddrBk;
        public long fdListLastUpdate, fansListLastUpdate;
        public JsonArray addrBook;          // decrypted address book (my/addrbk type 1), null if none
    }

    public static final class Image {
        public String id, hash, ownerId;
        public byte[] full, thumb;
        public int w = 1, h = 1;
    }

    public static final class Share {
        public String id, imageId, userId, eventId = "", desc = "", tags = "", loc = "", tel = "", sms = "", info = "";
        public String relLink = "", restrictLocation = "", shMode = "", gpsLat = "", gpsLong = "", domain = "";
        public long time;
        public int views;
        public final LinkedHashMap<String, Long> likes = new LinkedHashMap<>();
        public final List<Comment> comments = new ArrayList<>();
    }

    public static final class Comment {
        public String userId, text;
        public long time;
    }

    public static final class Event {
        public String id, name = "", type = "", gps = "", time = "", imageKey = "";
    }

    /** One notification for user {@code to}; rendered into the my/notify shape when delivered. */
    public static final class Notif {
        public long seq, time;
        public String to, from = "", shareId = "", msg = "", notifId = "", actionCode = "";
        public int type;                         // 1/2 message, 3 follow, 4 comment, 5 like, 7 friend request
        public JsonObject title, content;
        public JsonElement actionParam;
    }

    public static final class Retrieval {
        public String code, email, userId, numid;
        public long expires;
        public int attempts;
    }

    public static final class Mail {
        public String to, subject, body;
        public long time;
    }

    /** A CMS beacon device with its playlist, as described in seed.json "devices". */
    public static final class Device {
        public List<String> ids = new ArrayList<>();
        public JsonObject spec;
        public String playlistUpdated;
    }

    final SecureRandom random = new SecureRandom();
    public final JsonObject seed;
    public final long startTime = System.currentTimeMillis() / 1000;
    private long nextId = 1000, nextSeq = 0;

    public final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> userByEmail = new HashMap<>();
    public final Map<String, String> sessions = new HashMap<>();       // token -> userId
    public final Map<String, String> deviceAccounts = new HashMap<>(); // device uuid -> userId
    public final Map<String, String> pushTokens = new HashMap<>();     // deviceId (MAC) -> devToken
    public final Map<String, Image> images = new LinkedHashMap<>();
    final Map<String, String> imageByHash = new HashMap<>();
    final Map<String, String> imageByKey = new HashMap<>();            // seed image name -> image id
    public final Map<String, Share> shares = new LinkedHashMap<>();
    public final Map<String, Event> events = new LinkedHashMap<>();
    public final Map<String, Set<String>> following = new HashMap<>(); // follower -> followed
    public final Set<String> friendships = new HashSet<>();            // "a|b" with a < b
    public final Map<String, String[]> friendRequests = new LinkedHashMap<>(); // "from|to" -> {msg, time}
    public final Map<String, Map<String, String>> pendingUploads = new HashMap<>(); // "userId|hash" -> step-1 fields
    public final List<Notif> notifs = new ArrayList<>();
    public final Map<String, Retrieval> retrievals = new LinkedHashMap<>();
    public final List<Mail> mails = new ArrayList<>();
    public final List<String> debugMessages = new ArrayList<>();
    public final List<String> usageLogs = new ArrayList<>();
    public final List<JsonObject> pushes = new ArrayList<>();
    public final List<JsonObject> cmsRequests = new ArrayList<>();
    public final List<Device> devices = new ArrayList<>();

    State(File seedFile) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        loadSeed();
    }

    // ---------------------------------------------------------------------------------------
    // Seed
    // ---------------------------------------------------------------------------------------

    private void loadSeed() {
        long now = startTime;
        for (Map.Entry<String, JsonElement> e : obj(seed, "images").entrySet()) {
            JsonObject spec = e.getValue().getAsJsonObject();
            byte[] jpg = renderImage(spec.get("w").getAsInt(), spec.get("h").getAsInt(), Color.decode(str(spec, "color")), e.getKey());
            imageByKey.put(e.getKey(), addImage(jpg, null, "").id);
        }
        Map<String, String> userKeys = new HashMap<>();
        for (JsonElement el : arr(seed, "users")) {
            JsonObject u = el.getAsJsonObject();
            User user = createUser(str(u, "email"), sha1Hex(str(u, "password")), str(u, "username"), false);
            user.location = str(u, "location");
            user.mobileNo = str(u, "mobileNo");
            user.mobileNoCtry = str(u, "mobileNoCtry");
            user.organization = str(u, "organization");
            user.title = str(u, "title");
            user.website = str(u, "website");
            user.tags = str(u, "tags");
            user.gender = str(u, "gender");
            user.birthday = str(u, "birthday");
            user.contactEmail = user.email;
            user.mustChangePwd = u.has("mustChangePassword") && u.get("mustChangePassword").getAsBoolean();
            if (u.has("avatar")) user.avatarId = imageByKey.get(str(u, "avatar"));
            if (user.avatarId != null && !user.avatarId.isEmpty()) images.get(user.avatarId).ownerId = user.id;
            userKeys.put(str(u, "key"), user.id);
        }
        for (JsonElement el : arr(seed, "events")) {
            JsonObject o = el.getAsJsonObject();
            Event ev = new Event();
            ev.id = str(o, "eventId");
            ev.name = str(o, "event");
            ev.type = str(o, "eventType");
            ev.gps = str(o, "eventGps");
            ev.time = str(o, "eventTime");
            ev.imageKey = str(o, "image");
            events.put(ev.id, ev);
        }
        Map<String, String> shareKeys = new HashMap<>();
        for (JsonElement el : arr(seed, "shares")) {
            JsonObject o = el.getAsJsonObject();
            String imageId = imageByKey.get(str(o, "image"));
            Share s = addShare(userKeys.get(str(o, "user")), imageId, now - (long) (o.get("hoursAgo").getAsDouble() * 3600));
            s.eventId = str(o, "eventId");
            s.desc = str(o, "desc");
            s.tags = str(o, "tags");
            s.loc = str(o, "loc");
            s.tel = str(o, "tel");
            s.info = str(o, "info");
            s.relLink = str(o, "relLink");
            s.shMode = str(o, "shMode");
            s.gpsLat = str(o, "gpsLat");
            s.gpsLong = str(o, "gpsLong");
            s.views = o.has("views") ? o.get("views").getAsInt() : 0;
            if (images.get(imageId).ownerId.isEmpty()) images.get(imageId).ownerId = s.userId;
            shareKeys.put(str(o, "key"), s.id);
        }
        // Relations go through the same code as live requests, so they also leave notifications.
        for (JsonElement el : arr(seed, "follows"))
            follow(userKeys.get(el.getAsJsonArray().get(0).getAsString()), userKeys.get(el.getAsJsonArray().get(1).getAsString()));
        for (JsonElement el : arr(seed, "friends")) {
            String a = userKeys.get(el.getAsJsonArray().get(0).getAsString()), b = userKeys.get(el.getAsJsonArray().get(1).getAsString());
            friendships.add(pair(a, b));
            users.get(a).fdListLastUpdate = users.get(b).fdListLastUpdate = now;
        }
        for (JsonElement el : arr(seed, "friendRequests")) {
            JsonArray a = el.getAsJsonArray();
            requestFriend(userKeys.get(a.get(0).getAsString()), userKeys.get(a.get(1).getAsString()), a.get(2).getAsString());
        }
        for (JsonElement el : arr(seed, "likes")) {
            JsonArray a = el.getAsJsonArray();
            toggleLike(userKeys.get(a.get(0).getAsString()), shares.get(shareKeys.get(a.get(1).getAsString())), Boolean.TRUE);
        }
        for (JsonElement el : arr(seed, "comments")) {
            JsonArray a = el.getAsJsonArray();
            addComment(userKeys.get(a.get(0).getAsString()), shares.get(shareKeys.get(a.get(1).getAsString())), a.get(2).getAsString());
        }
        for (JsonElement el : arr(seed, "messages")) {
            JsonObject o = el.getAsJsonObject();
            Notif n = newNotif(userKeys.get(str(o, "to")), o.get("type").getAsInt(), str(o, "senderId"));
            n.msg = str(o, "senderName");
            n.title = o.getAsJsonObject("title");
            n.content = o.getAsJsonObject("content");
            n.actionCode = str(o, "actionCode");
            n.actionParam = o.get("actionParam");
            n.notifId = "m" + n.seq;
        }
        for (JsonElement el : arr(seed, "devices")) {
            JsonObject o = el.getAsJsonObject();
            Device d = new Device();
            d.spec = o;
            for (JsonElement id : o.getAsJsonArray("ibeaconIds")) d.ids.add(id.getAsString().toUpperCase());
            d.playlistUpdated = str(o.getAsJsonObject("playlist"), "playlistUpdatedTime");
            if (o.has("sender")) d.spec.addProperty("senderId", userKeys.get(str(o, "sender")));
            devices.add(d);
        }
        // The notification circles' icons (config notif.circleOrder), drawn last so the other ids stay put.
        for (Map.Entry<String, JsonElement> e : obj(seed, "circles").entrySet()) {
            JsonObject spec = e.getValue().getAsJsonObject();
            imageByKey.put("circle" + e.getKey(), addImage(renderImage(spec.get("w").getAsInt(), spec.get("h").getAsInt(), Color.decode(str(spec, "color")), e.getKey()), null, "").id);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Accounts and sessions
    // ---------------------------------------------------------------------------------------

    String newId() { return String.valueOf(++nextId); }

    User createUser(String email, String pwSha1, String username, boolean guest) {
        User u = new User();
        u.id = newId();
        u.numid = String.valueOf(600000 + Long.parseLong(u.id));
        u.email = email == null ? "" : email;
        u.username = username == null || username.isEmpty() ? (guest ? String.format("user_%012d", Long.parseLong(u.numid)) : u.email.replaceAll("@.*", "")) : username;
        u.guest = guest;
        u.contactEmail = u.email;
        setPassword(u, pwSha1);
        users.put(u.id, u);
        if (!u.email.isEmpty()) userByEmail.put(u.email.toLowerCase(), u.id);
        return u;
    }

    public User userByEmail(String email) {
        String id = email == null ? null : userByEmail.get(email.trim().toLowerCase());
        return id == null ? null : users.get(id);
    }

    /** Passwords arrive as the client's SHA-1 hex; they are stored salted and hashed again. */
    void setPassword(User u, String pwSha1) {
        u.salt = randomHex(8);
        u.pwHash = pwSha1 == null || pwSha1.isEmpty() ? "" : sha256Hex(u.salt + pwSha1.toLowerCase());
    }

    boolean checkPassword(User u, String pwSha1) {
        return !u.pwHash.isEmpty() && pwSha1 != null && MessageDigest.isEqual(
                u.pwHash.getBytes(StandardCharsets.US_ASCII), sha256Hex(u.salt + pwSha1.toLowerCase()).getBytes(StandardCharsets.US_ASCII));
    }

    boolean checkTempPassword(User u, String pwSha1) {
        return !u.tempPwHash.isEmpty() && pwSha1 != null && u.tempPwHash.equals(sha256Hex(u.salt + pwSha1.toLowerCase()));
    }

    String newSession(User u) {
        String token = randomHex(16);
        sessions.put(token, u.id);
        return token;
    }

    /** Ends every session of the user; the next request with an old token gets code 401. */
    public void expireSessions(String userId) {
        sessions.values().removeIf(v -> v.equals(userId));
    }

    void mail(String to, String subject, String body) {
        Mail m = new Mail();
        m.to = to;
        m.subject = subject;
        m.body = body;
        m.time = System.currentTimeMillis() / 1000;
        mails.add(m);
        System.out.println("[stub-server] mail to " + to + ": " + subject + " / " + body);
    }

    // ---------------------------------------------------------------------------------------
    // Images and shares
    // ---------------------------------------------------------------------------------------

    /** Stores image bytes; {@code hash} defaults to their SHA-1. Decodable images get a thumbnail. */
    Image addImage(byte[] bytes, String hash, String ownerId) {
        Image im = new Image();
        im.id = newId();
        im.hash = hash == null || hash.isEmpty() ? sha1Hex(bytes) : hash.toLowerCase();
        im.ownerId = ownerId;
        im.full = bytes;
        im.thumb = bytes;
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
            if (src != null) {
                im.w = src.getWidth();
                im.h = src.getHeight();
                int tw = Math.min(240, im.w), th = Math.max(1, im.h * tw / im.w);
                BufferedImage t = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = t.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(src, 0, 0, tw, th, null);
                g.dispose();
                im.thumb = jpeg(t);
            }
        } catch (IOException ignored) {
        }
        images.put(im.id, im);
        imageByHash.put(im.hash, im.id);
        return im;
    }

    public Image imageByHash(String hash) {
        String id = hash == null ? null : imageByHash.get(hash.toLowerCase());
        return id == null ? null : images.get(id);
    }

    public String imageIdOfSeed(String key) { return imageByKey.get(key); }

    Share addShare(String userId, String imageId, long time) {
        Share s = new Share();
        s.id = newId();
        s.userId = userId;
        s.imageId = imageId;
        s.time = time;
        shares.put(s.id, s);
        return s;
    }

    boolean isPublic(Share s) { return !"02".equals(s.shMode); }

    /** Distinct users who shared the image of {@code s} publicly, the share's own user first. */
    List<String> sharers(Share s) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(s.userId);
        for (Share o : shares.values()) if (o.imageId.equals(s.imageId) && isPublic(o)) ids.add(o.userId);
        return new ArrayList<>(ids);
    }

    Event ensureEvent(String eventId, String name, String type, String gps) {
        if ((eventId == null || eventId.isEmpty()) && (name == null || name.isEmpty())) return null;
        Event ev = eventId == null || eventId.isEmpty() ? null : events.get(eventId);
        if (ev == null && (eventId == null || eventId.isEmpty()))
            for (Event e : events.values()) if (e.name.equalsIgnoreCase(name)) ev = e;
        if (ev == null) {
            ev = new Event();
            ev.id = eventId == null || eventId.isEmpty() ? newId() : eventId;
            ev.name = name == null ? "" : name;
            ev.type = type == null ? "" : type;
            ev.gps = gps == null ? "" : gps;
            ev.time = date(System.currentTimeMillis() / 1000);
            events.put(ev.id, ev);
        }
        return ev;
    }

    int imageCount(Event ev) {
        int n = 0;
        for (Share s : shares.values()) if (s.eventId.equals(ev.id) && isPublic(s)) n++;
        return n;
    }

    // ---------------------------------------------------------------------------------------
    // Social graph (each action notifies its target, as the server's notification feed shows)
    // ---------------------------------------------------------------------------------------

    Set<String> followed(String userId) {
        Set<String> s = following.get(userId);
        if (s == null) following.put(userId, s = new LinkedHashSet<>());
        return s;
    }

    List<String> followers(String userId) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : following.entrySet()) if (e.getValue().contains(userId)) out.add(e.getKey());
        return out;
    }

    boolean follows(String a, String b) { return a != null && following.containsKey(a) && following.get(a).contains(b); }

    boolean follow(String from, String to) {
        if (!followed(from).add(to)) return false;
        users.get(to).fansListLastUpdate = System.currentTimeMillis() / 1000;
        newNotif(to, 3, from);
        return true;
    }

    boolean unfollow(String from, String to) {
        if (!followed(from).remove(to)) return false;
        users.get(to).fansListLastUpdate = System.currentTimeMillis() / 1000;
        retract(3, from, to, "");
        return true;
    }

    static String pair(String a, String b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }

    boolean areFriends(String a, String b) { return friendships.contains(pair(a, b)); }

    void requestFriend(String from, String to, String msg) {
        friendRequests.put(from + "|" + to, new String[]{msg == null ? "" : msg, String.valueOf(System.currentTimeMillis() / 1000)});
        touchFriends(from, to);
        newNotif(to, 7, from).msg = msg == null ? "" : msg;
    }

    void touchFriends(String a, String b) {
        long now = System.currentTimeMillis() / 1000;
        users.get(a).fdListLastUpdate = now;
        users.get(b).fdListLastUpdate = now;
    }

    /** like = TRUE/FALSE forces the state, null toggles. Returns true when the share is now liked. */
    boolean toggleLike(String userId, Share s, Boolean like) {
        boolean liked = s.likes.containsKey(userId);
        boolean want = like == null ? !liked : like;
        if (want && !liked) {
            s.likes.put(userId, System.currentTimeMillis() / 1000);
            if (!s.userId.equals(userId)) newNotif(s.userId, 5, userId).shareId = s.id;
        } else if (!want && liked) {
            s.likes.remove(userId);
            retract(5, userId, s.userId, s.id);
        }
        return want;
    }

    void addComment(String userId, Share s, String text) {
        Comment c = new Comment();
        c.userId = userId;
        c.text = text;
        c.time = System.currentTimeMillis() / 1000;
        s.comments.add(c);
        if (!s.userId.equals(userId)) newNotif(s.userId, 4, userId).shareId = s.id;
    }

    /** Drops the notifications an undone action (unlike, unfollow, withdrawn request) had left. */
    void retract(int type, String from, String to, String shareId) {
        notifs.removeIf(n -> n.type == type && n.from.equals(from) && n.to.equals(to) && n.shareId.equals(shareId));
    }

    Notif newNotif(String to, int type, String from) {
        Notif n = new Notif();
        n.seq = ++nextSeq;
        n.time = System.currentTimeMillis() / 1000;
        n.to = to;
        n.type = type;
        n.from = from;
        notifs.add(n);
        return n;
    }

    // ---------------------------------------------------------------------------------------
    // CMS devices
    // ---------------------------------------------------------------------------------------

    public Device device(String ibeaconId) {
        for (Device d : devices) if (d.ids.contains(ibeaconId.trim().toUpperCase())) return d;
        return null;
    }

    /** What a CMS edit does: the playlist of the device with this beacon id counts as updated now. */
    public void touchPlaylist(String ibeaconId) {
        Device d = device(ibeaconId);
        if (d != null) d.playlistUpdated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String date(long seconds) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000)); }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static JsonArray arr(JsonObject o, String key) { return o.has(key) ? o.getAsJsonArray(key) : new JsonArray(); }

    static JsonObject obj(JsonObject o, String key) { return o.has(key) ? o.getAsJsonObject(key) : new JsonObject(); }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String digestHex(String alg, byte[] data) {
        try {
            return hex(MessageDigest.getInstance(alg).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1Hex(byte[] data) { return digestHex("SHA-1", data); }

    static String sha1Hex(String s) { return sha1Hex(s.getBytes(StandardCharsets.UTF_8)); }

    static String sha256Hex(String s) { return digestHex("SHA-256", s.getBytes(StandardCharsets.UTF_8)); }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A seed picture: a colour field with stripes and a disc, varied by the image's name. */
    static byte[] renderImage(int w, int h, Color c, String key) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        int seed = Math.abs(key.hashCode());
        g.setColor(c.brighter());
        for (int x = -h; x < w; x += 24 + seed % 17) g.fillPolygon(new int[]{x, x + 8, x + 8 + h, x + h}, new int[]{0, 0, h, h}, 4);
        g.setColor(c.darker());
        int r = Math.min(w, h) / 3;
        g.fillOval(seed % Math.max(1, w - r), (seed / 7) % Math.max(1, h - r), r, r);
        g.dispose();
        try {
            return jpeg(img);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
