// Stand-in for the app's backend, which can't be had: every non-API host. CMS hosts (cloud.*,
// service-alt/-main: server list, ads, beacon devices and playlists), push hosts (sys.*:
// notification), www.vendor.example (config files), maps.google.com (geocoding from the seed's
// place table), share hosts (share page) and the web hosts (legal pages).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import stubserver.State.Device;
import stubserver.State.Image;
import stubserver.State.Notif;
import stubserver.State.Share;
import stubserver.State.User;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static stubserver.State.str;
import static stubserver.StubServer.code;
import static stubserver.StubServer.csv;

final class Cms {
    private final State st;

    Cms(State st) {
        this.st = st;
    }

    /** "0" for the China (CN) hosts, "1" for the global ones. */
    static String region(String host) {
        return host.contains("mainland") || host.contains("-cn") || host.contains("cn-host") || host.startsWith("service-alt") ? "0" : "1";
    }

    Res handle(Req r) {
        String h = r.host, p = r.path;
        if (h.startsWith("cloud") || h.startsWith("service-")) {
            if (p.equals("/cms/config/list.php")) return Res.json(State.obj(State.obj(st.seed, "serverLists"), region(h)));
            if (p.equals("/ad.php") || p.equals("/cms/ad.php")) return Res.json(ad(r));
            if (p.equals("/d.php") || p.equals("/cms/api/d.php")) return Res.json(oneDevice(r, false));
            if (p.equals("/cms/api/cpp.php")) return Res.json(oneDevice(r, true));
            if (p.equals("/cms/api/deviceDetailsApi.php")) return Res.json(oneDevice(r, false));
            if (p.equals("/cms/api/cpp2.php") || p.equals("/cms/api/deviceDetailsApi2.php")) return Res.json(devices(r));
            if (p.matches("/tags/\\w+\\.png")) return tagIcon(p.substring(6, p.length() - 4));
        } else if (h.startsWith("sys")) {
            if (p.equals("/notification")) return Res.text(200, push(r));
        } else if (h.equals("www.vendor.example")) {
            if (p.equals("/dev/config_android_hash.txt")) {
                JsonObject o = new JsonObject();
                o.addProperty("hash", State.sha1Hex(vendorFile(r, "/dev/config_android.txt").getBytes(StandardCharsets.UTF_8)));
                return Res.json(o);
            }
            String f = vendorFile(r, p);
            if (f != null) return Res.text(200, f);
        } else if (h.equals("maps.google.com")) {
            if (p.equals("/maps/api/geocode/json")) return Res.json(geocode(r));
        } else if (h.startsWith("share")) {
            return sharePage(r);
        } else if (h.startsWith("www.app")) {
            return Res.html("<html><head><title>Legal</title></head><body><h1>Terms of use and privacy policy</h1>"
                    + "<p>" + h + r.path + "</p><p>This service is provided as is.</p></body></html>");
        } else if (h.equals("localhost") && p.equals("/")) {
            return Res.text(200, "stub server: " + st.users.size() + " users, " + st.shares.size() + " shares, " + st.devices.size() + " devices");
        }
        return Res.text(404, "not found: " + h + p);
    }

    // ---------------------------------------------------------------------------------------
    // CMS
    // ---------------------------------------------------------------------------------------

    /** An interest tag's icon (ref_data's tags[].icon): a small picture drawn for the tag's code. */
    private static Res tagIcon(String code) {
        try {
            java.awt.Color c = new java.awt.Color(java.awt.Color.HSBtoRGB(Math.abs(code.hashCode() % 360) / 360f, 0.45f, 0.85f));
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(State.renderImage(96, 96, c, code)));
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return new Res(200, "image/png", out.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The enabled ad whose picture's aspect ratio is closest to the screen's. */
    private JsonObject ad(Req r) {
        if (!"get".equals(r.p("action"))) return code("1", "unknown action");
        double want = Math.log(Math.max(1, parseInt(r.p("width"))) / (double) Math.max(1, parseInt(r.p("height"))));
        Image best = null;
        double bestDiff = Double.MAX_VALUE;
        for (JsonElement el : State.arr(st.seed, "ads")) {
            JsonObject a = el.getAsJsonObject();
            if (a.has("enabled") && !a.get("enabled").getAsBoolean()) continue;
            Image im = st.images.get(st.imageIdOfSeed(str(a, "image")));
            double diff = Math.abs(Math.log(im.w / (double) im.h) - want);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = im;
            }
        }
        JsonObject o = code("0", "");
        o.addProperty("show", best == null ? "false" : "true");
        o.addProperty("url", best == null ? "" : r.base + "img/" + best.id + ".jpg");
        return o;
    }

    private void logCms(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("host", r.host);
        o.addProperty("path", r.path);
        for (Map.Entry<String, String> e : r.params.entrySet()) o.addProperty(e.getKey(), e.getValue());
        st.cmsRequests.add(o);
    }

    /** A device answers only on the CMS hosts of its own region (its "domain"). */
    private Device find(Req r, String id) {
        Device d = st.device(id);
        return d != null && str(d.spec, "domain").equals(region(r.host)) ? d : null;
    }

    private JsonObject oneDevice(Req r, boolean cpp) {
        logCms(r);
        if (!"get".equals(r.p("action"))) return code("1", "unknown action");
        Device d = find(r, r.p("ibeaconId"));
        if (d == null) {
            JsonObject o = code("404", "device not found");
            if (cpp) o.add("area1", new JsonArray());
            return o;
        }
        return deviceJson(r, d, r.p("ibeaconId").toUpperCase());
    }

    /** {"devices":[…]}: one entry per device, its ibeaconId the requested ids it serves. */
    private JsonObject devices(Req r) {
        logCms(r);
        if (!"get".equals(r.p("action"))) return code("1", "unknown action");
        JsonArray arr = new JsonArray();
        List<Device> seen = new ArrayList<>();
        for (String id : csv(r.p("ibeaconId"))) {
            Device d = find(r, id);
            if (d == null || seen.contains(d)) continue;
            seen.add(d);
            StringBuilder ids = new StringBuilder();
            for (String x : csv(r.p("ibeaconId").toUpperCase())) if (d.ids.contains(x)) ids.append(ids.length() > 0 ? "," : "").append(x);
            arr.add(deviceJson(r, d, ids.toString()));
        }
        if (arr.size() == 0) return code("404", "no such device");
        JsonObject o = new JsonObject();
        o.add("devices", arr);
        return o;
    }

    /** The device and its playlist in the NewBeaconData / DeviceDetailsObject2 shape. */
    private JsonObject deviceJson(Req r, Device d, String ids) {
        JsonObject s = d.spec, pl = s.getAsJsonObject("playlist");
        JsonObject o = code("0", "");
        o.addProperty("ibeaconId", ids);
        for (String k : new String[]{"domain", "device", "dragX", "dragY", "ibRange", "ibRefresh", "repushMins", "rePushTimes", "pushStatus", "senderId"})
            o.addProperty(k, str(s, k));
        User sender = st.users.get(str(s, "senderId"));
        o.addProperty("senderName", sender == null ? "" : sender.username);
        String playlistId = str(pl, "playlistId");
        JsonArray steps = new JsonArray();
        List<String> mediaIds = new ArrayList<>();
        for (JsonElement el : pl.getAsJsonArray("steps")) {
            JsonObject spec = el.getAsJsonObject();
            mediaIds.add(str(spec, "mediaId"));
            steps.add(step(r, spec, str(s, "domain"), playlistId, sender));
        }
        int slide = s.has("slideSeconds") ? s.get("slideSeconds").getAsInt() : 0;
        if (slide > 0 && !mediaIds.isEmpty()) {
            long slot = System.currentTimeMillis() / 1000 / slide;
            int idx = (int) (slot % mediaIds.size());
            JsonObject cpp = new JsonObject();
            cpp.addProperty("parentPlaylistId", playlistId);
            cpp.addProperty("subPlaylistId", playlistId);
            cpp.addProperty("mediaId", mediaIds.get(idx));
            cpp.addProperty("reportedTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(slot * slide * 1000)));
            cpp.addProperty("playlistItem", String.valueOf(idx));
            o.add("cpp", cpp);
        }
        if (!mediaIds.isEmpty()) {
            JsonObject cover = new JsonObject();
            cover.addProperty("parentPlaylistId", playlistId);
            cover.addProperty("subPlaylistId", playlistId);
            cover.addProperty("mediaId", str(pl, "coverMediaId").isEmpty() ? mediaIds.get(0) : str(pl, "coverMediaId"));
            cover.addProperty("deviceId", d.ids.get(0));
            o.add("playlistCover", cover);
        }
        State.Event ev = st.events.get(str(pl, "eventId"));
        JsonObject show = new JsonObject();
        show.addProperty("breakTime", str(pl, "breakTime"));
        show.addProperty("transitionMode", 1);
        show.addProperty("eventDragOnce", "0");
        show.addProperty("playlistId", playlistId);
        show.addProperty("playlistUpdatedTime", d.playlistUpdated);
        show.addProperty("scheduleGps", "");
        show.addProperty("GpsTriggerRange", "");
        show.addProperty("eventId", ev == null ? "" : ev.id);
        show.addProperty("event", ev == null ? "" : ev.name);
        show.addProperty("eventType", ev == null ? "" : ev.type);
        show.addProperty("eventTime", ev == null ? "" : ev.time);
        show.addProperty("eventGps", ev == null ? "" : ev.gps);
        show.add("steps", steps);
        JsonArray slideshow = new JsonArray();
        slideshow.add(show);
        JsonObject area = new JsonObject();
        area.add("slideshow", slideshow);
        o.add("area1", area);
        return o;
    }

    /**
     * One playlist step. imgId and hashDrag are the SHA-1 of the drag image (prefix+drag), which
     * is also the hash image/upload and image/getbigimage know it by.
     */
    private JsonObject step(Req r, JsonObject spec, String domain, String playlistId, User sender) {
        Image im = st.images.get(st.imageIdOfSeed(str(spec, "image")));
        JsonObject o = new JsonObject();
        o.addProperty("imgId", im.hash);
        o.addProperty("type", "jpg");
        o.addProperty("format", "jpg");
        o.addProperty("mediaId", str(spec, "mediaId"));
        o.addProperty("playlistId", playlistId);
        o.addProperty("domain", domain);
        o.addProperty("prefix", r.base + "img/");
        o.addProperty("img", im.id + "_s.jpg");
        o.addProperty("drag", im.id + ".jpg");
        o.addProperty("hash", State.sha1Hex(im.thumb));
        o.addProperty("hashDrag", State.sha1Hex(im.full));
        for (String k : new String[]{"desc", "tel", "sms", "info", "tag", "loc", "gps", "allowLoc", "dragAction", "dragActionAfterSec", "sh", "shTm", "del"})
            o.addProperty(k, str(spec, k));
        o.addProperty("dup", "0");
        o.addProperty("share_mode", str(spec, "sh"));
        if (spec.has("url")) o.add("url", spec.get("url"));
        Share social = null;
        for (Share x : st.shares.values()) if (x.imageId.equals(im.id) && st.isPublic(x) && (social == null || (sender != null && x.userId.equals(sender.id)))) social = x;
        o.addProperty("shareid", social == null ? "" : social.id);
        o.addProperty("imageid", im.id);
        o.addProperty("prefix_social", r.base + "img/");
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // Push: a beacon push becomes a type-2 notification of the user whose numid is extraUser
    // ---------------------------------------------------------------------------------------

    private String push(Req r) {
        if (!"mobile".equals(r.p("from"))) return "push failed: unknown sender type";
        User to = null;
        for (User u : st.users.values()) if (u.numid.equals(r.p("extraUser"))) to = u;
        if (to == null) return "push failed: unknown user " + r.p("extraUser");
        Notif n = st.newNotif(to.id, 2, r.p("senderid"));
        if (!st.users.containsKey(n.from)) n.msg = r.p("sender_name");
        n.notifId = "p" + n.seq;
        n.title = new JsonObject();
        n.title.addProperty("en", r.p("title"));
        if (!r.p("tw_title").isEmpty()) n.title.addProperty("zh_TW", r.p("tw_title"));
        if (!r.p("cn_title").isEmpty()) n.title.addProperty("zh_CN", r.p("cn_title"));
        n.content = new JsonObject();
        n.content.addProperty("imageurl", r.p("imageurl"));
        n.content.addProperty("desc", r.p("desc"));
        n.actionCode = "2";
        JsonObject param = new JsonObject();
        for (String k : new String[]{"tel", "relLink", "info", "loc", "desc", "shMode", "url", "shareId", "imageId", "eventid"}) param.addProperty(k, r.p(k));
        n.actionParam = param;
        JsonObject rec = new JsonObject();
        rec.addProperty("to", to.id);
        rec.addProperty("devToken", to.devToken);
        rec.addProperty("sendType", r.p("send_type"));
        rec.addProperty("notifId", n.notifId);
        st.pushes.add(rec);
        if ("1".equals(r.p("milog")) && !r.p("logs").isEmpty()) st.usageLogs.add(r.p("logs"));
        return "push success";
    }

    // ---------------------------------------------------------------------------------------
    // Vendor files, geocoding, share page
    // ---------------------------------------------------------------------------------------

    /** A seed vendor file; "@img:name" strings become the URL of that seed image on this host. */
    private String vendorFile(Req r, String path) {
        JsonObject files = State.obj(st.seed, "vendorFiles");
        return files.has(path) ? StubServer.GSON.toJson(resolve(r, files.get(path))) : null;
    }

    private JsonElement resolve(Req r, JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsString().startsWith("@img:"))
            return new JsonPrimitive(r.base + "img/" + st.imageIdOfSeed(e.getAsString().substring(5)) + ".jpg");
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(resolve(r, x));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), resolve(r, x.getValue()));
            return o;
        }
        return e;
    }

    /** address=…: places whose name or address contains the text; latlng=…: the nearest place within 100 km. */
    private JsonObject geocode(Req r) {
        String lang = r.p("language").replace('-', '_');
        JsonArray results = new JsonArray();
        String address = r.p("address").toLowerCase();
        double[] at = null;
        String[] ll = r.p("latlng").split(",");
        if (ll.length == 2) at = new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
        JsonObject nearest = null;
        double best = 100;
        for (JsonElement el : State.arr(st.seed, "places")) {
            JsonObject pl = el.getAsJsonObject(), names = pl.getAsJsonObject("address");
            boolean hit = false;
            if (!address.isEmpty()) {
                hit = address.contains(str(pl, "name").toLowerCase()) || str(pl, "name").toLowerCase().contains(address);
                for (Map.Entry<String, JsonElement> n : names.entrySet()) hit |= n.getValue().getAsString().toLowerCase().contains(address);
                if (hit) results.add(place(pl, lang));
            } else if (at != null) {
                double km = Api.km(at, new double[]{pl.get("lat").getAsDouble(), pl.get("lng").getAsDouble()});
                if (km < best) {
                    best = km;
                    nearest = pl;
                }
            }
        }
        if (nearest != null) results.add(place(nearest, lang));
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return o;
    }

    private static JsonObject place(JsonObject pl, String lang) {
        JsonObject names = pl.getAsJsonObject("address");
        JsonObject loc = new JsonObject();
        loc.add("lat", pl.get("lat"));
        loc.add("lng", pl.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", loc);
        geometry.addProperty("location_type", "APPROXIMATE");
        JsonObject o = new JsonObject();
        o.addProperty("formatted_address", names.has(lang) ? str(names, lang) : str(names, "en"));
        o.add("geometry", geometry);
        o.addProperty("place_id", "stub-" + Integer.toHexString(str(pl, "name").hashCode()));
        return o;
    }

    /** The page a share link (shareUrl?imgID=…&amp;shareID=…) opens. */
    private Res sharePage(Req r) {
        Share s = st.shares.get(r.p("shareID"));
        if (s == null || !st.isPublic(s) || !s.imageId.equals(r.p("imgID")))
            return new Res(404, "text/html; charset=utf-8", "<html><body><p>This image is no longer shared.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        User u = st.users.get(s.userId);
        String img = r.base + "img/" + s.imageId + ".jpg";
        return Res.html("<html><head><meta charset=\"utf-8\"><title>" + esc(u.username) + "</title>"
                + "<meta property=\"og:image\" content=\"" + img + "\"></head><body><img src=\"" + img + "\" style=\"max-width:100%\">"
                + "<p>" + esc(s.desc) + "</p><p>" + esc(u.username) + " · " + s.likes.size() + " likes · " + s.comments.size() + " comments</p></body></html>");
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
