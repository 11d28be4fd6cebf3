package com.pelvinor.utility;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.model.AdObject;
import com.pelvinor.model.CPBeacon;
import com.pelvinor.model.DeviceDetailsObject2;
import com.pelvinor.model.DragDat;
import com.pelvinor.model.NewBeaconData;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.a.a.b.d_2;
import org.a.a.v;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates API calls: geocoding, locale, beacon data, ads and playlists
 */
@SuppressLint("SimpleDateFormat")
public class SocialApi {
    public static String baseUrl = "";
    public static String shareUrl = "";
    public static String cmsBaseUrl = "";

    public static JSONObject fetchGeocodeJson(String addressKey) {
        String GEOCODING_URL = "http://maps.google.com/maps/api/geocode/json?sensor=false&language=";
        // addressKey must start with "&" and already be URL-encoded. An underscore in the locale
        // becomes a hyphen, so "zh_TW" becomes "zh-TW".
        String url = GEOCODING_URL + UiHelper.getLocaleCode().replace("_", "-") + addressKey;
        org.a.a.b.a.d httpget = new org.a.a.b.a.d(url);
        org.a.a.b.g httpclient = new org.a.a.f.b.h();

        String response = "";
        try {
            response = org.a.a.k.d.a(httpclient.execute(httpget).b(), "UTF-8");
        } catch (d_2 e) {
        } catch (IOException e) {
        }

        // Network and parse failures both give an empty object, never null, so the parse helpers
        // fall back to their defaults.
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
        }
        return json;
    }

    public static LatLng parseLatLng(JSONObject jsonObject) {
        Double lon = 0.0;
        Double lat = 0.0;
        try {
            lon = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");

            lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lat");
        } catch (JSONException e) {
        }
        // Missing or malformed results give (0.0, 0.0).
        return new LatLng(lat, lon);
    }

    public static String parseFormattedAddress(JSONObject jsonObject) {
        String formattedAddress = "";
        try {
            formattedAddress = ((JSONArray) jsonObject.get("results"))
                    .getJSONObject(0).getString("formatted_address");
        } catch (JSONException e) {
        }
        // Returns "" when there is no first result or no formatted_address field.
        return formattedAddress;
    }

    public static LatLng geocodeAddress(String address) {
        try {
            address = URLEncoder.encode(address, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return parseLatLng(fetchGeocodeJson("&address=" + address));
    }

    public static String reverseGeocode(LatLng latLng) {
        return parseFormattedAddress(fetchGeocodeJson("&latlng=" + latLng.a + "," + latLng.b));
    }

    public static String fetchCountryCode() {
        // Defaults to "105" when the reply is empty, fails to parse or has no country_code. "cn"
        // in any case gives "048", and any other non-empty code gives "105".
        String countryCode = "105";
        String url = baseUrl + "getLocale.php";
        String resp = request(1, url, null);
        if (resp.length() > 0) {
            try {
                com.google.a.l jobject = new com.google.a.n().a(resp).l();
                String code = "";
                if (jobject.a("country_code"))
                    code = jobject.b("country_code").c();

                if (!code.isEmpty()) {
                    countryCode = code.equalsIgnoreCase("cn") ? "048" : "105";
                }
            } catch (Exception e) {
            }
        }
        return countryCode;
    }

    public static String buildShareLink(Resources res, String imgId, String shareId, boolean hasFormat) {
        String link = "";
        // Returns "" unless both ids are non-empty. For example, imgId "12" and shareId "34" give
        // shareUrl + "?imgID=12&shareID=34", and the values are not URL-encoded.
        if (!imgId.isEmpty() && !shareId.isEmpty()) {
            link = String.format("?imgID=%s&shareID=%s", imgId, shareId);
            // With hasFormat the link is wrapped in an anchor whose text comes from
            // share_msg_link.
            if (hasFormat) {
                link = String.format("<a href='%s'>%s</a>", shareUrl + link, res.getString(R.string.share_msg_link));
            } else {
                link = shareUrl + link;
            }
        }
        return link;
    }

    /**
     * Returns null when the response is empty, code is not "0", the name is rejected, or any
     * lookup or parse step throws. Otherwise the map has four keys.
     */
    public static HashMap<String, String> fetchBeaconData(CPBeacon cpb) {
        List nameValuePairs = new ArrayList<>();
        String ibeacon = cpb.getProximityUUID() + "_" + cpb.getMajor() + "_" + cpb.getMinor();
        nameValuePairs.add(new org.a.a.h.l("ibeaconId", ibeacon));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        nameValuePairs.add(new org.a.a.h.l("action", "get"));
        String response = request(0, cpb.cloudDomain + "d.php", nameValuePairs);
        HashMap<String, String> result = null;
        if (response.length() > 0) {
            try {
                com.google.a.l jobject = new com.google.a.n().a(response).l();
                String code = jobject.b("code").c();
                if (code.equals("0")) {
                    // ibRefresh arrives in seconds and is turned into milliseconds, so "2.5" gives
                    // 2500.0. The default is 10000.0.
                    float timer = 10000.0F;
                    if (jobject.a("ibRefresh") && jobject.b("ibRefresh").c().length() > 0)
                        timer = Float.parseFloat(jobject.b("ibRefresh").c()) * 1000;
                    String dragX = "361";
                    if (jobject.a("dragX") && !jobject.b("dragX").k() && !jobject.b("dragX").c().isEmpty())
                        dragX = jobject.b("dragX").c();
                    String range = "";
                    if (jobject.a("ibRange") && !jobject.b("ibRange").k())
                        range = jobject.b("ibRange").c();
                    com.google.a.l areaobject = jobject.b("area1").l().b("slideshow").m().a(0).l();
                    // The first step may hold its own "steps" array. In that case only the first
                    // inner step is used, one level deep.
                    com.google.a.l obj = areaobject.b("steps").m().a(0).l();
                    if (obj.a("steps"))
                        obj = obj.b("steps").m().a(0).l();
                    String imgid = obj.b("imgId").c();
                    // The file name is built from server values, so a name holding '/', '\\' or
                    // NUL is rejected and null is returned before anything is written under
                    // dragDir.
                    if (!isPlainFileName(imgid + "_" + dragX))
                        return result;
                    DragDat dragDat = new DragDat(
                            imgid,
                            obj.a("format") ? obj.b("format").c() : "jpg",
                            areaobject.a("event") ? areaobject.b("event").c() : "",
                            obj.a("tel") ? obj.b("tel").c() : "",
                            obj.a("sms") ? obj.b("sms").c() : "",
                            obj.a("loc") ? obj.b("loc").c() : "",
                            obj.a("tag") ? obj.b("tag").c() : "",
                            obj.a("allowLoc") ? obj.b("allowLoc").c() : "",
                            (obj.a("url") && !obj.b("url").k()) ? obj.b("url").toString().replace("\"_0\"", "\"0\"").replace("\"_2\"", "\"2\"") : "",
                            obj.a("desc") ? obj.b("desc").c() : "",
                            obj.a("info") ? obj.b("info").c() : "",
                            obj.a("sh") ? obj.b("sh").c() : "",
                            obj.a("shTm") ? obj.b("shTm").c() : "",
                            obj.a("mediaId") ? obj.b("mediaId").c() : ""
                    );
                    dragDat.setDevice(jobject.a("device") ? jobject.b("device").c() : "");
                    dragDat.setEventGPS(areaobject.a("eventGps") ? areaobject.b("eventGps").c() : "");
                    dragDat.setEventId(areaobject.a("eventId") ? areaobject.b("eventId").c() : "");
                    dragDat.setEventTime(areaobject.a("eventTime") ? areaobject.b("eventTime").c() : "");
                    dragDat.setEventType(areaobject.a("eventType") ? areaobject.b("eventType").c() : "");
                    dragDat.setDragAction(obj.a("dragAction") ? obj.b("dragAction").c() : "");
                    String hashTemp = obj.a("hashDrag") ? obj.b("hashDrag").c() : "";
                    // The stored hash is hashDrag plus "_" plus mediaId. downloadIfChanged below
                    // gets hashDrag alone.
                    dragDat.setHash(hashTemp + "_" + (obj.a("mediaId") ? obj.b("mediaId").c() : ""));
                    dragDat.setDel(obj.a("del") ? obj.b("del").c() : "");
                    dragDat.setDomain(obj.a("domain") ? obj.b("domain").c() : "");

                    // The .dat file name is the server's imgId joined to dragX, for example "ab12"
                    // and "361" give "ab12_361.dat". A file that already exists is not rewritten,
                    // so later metadata for the same name is not stored here.
                    File fitem = new File(StoragePaths.dragDir + "/" + imgid + "_" + dragX + ".dat", dragDat.toJSON());
                    if (!fitem.exists()) {
                        String desPath = StoragePaths.dragDir + "/" + imgid + "_" + dragX + ".dat";
                        AppFileUtil.writeTextFile(desPath, dragDat.toJSON());
                    }
                    String prefix = obj.b("prefix").c();
                    String drag = obj.b("drag").c();
                    String url = prefix + drag;
                    downloadIfChanged(url, StoragePaths.dragDir, imgid + "_" + dragX, hashTemp);

                    result = new HashMap<String, String>();
                    // The format is name:range, for example "ab12_361:3.0", or "ab12_361:" when
                    // ibRange is absent.
                    result.put("response", imgid + "_" + dragX + ":" + range);
                    result.put("ibRefreshRangeControl", String.valueOf(timer));
                    result.put("ibRange", range);
                    result.put("mPath", StoragePaths.dragDir + "/" + imgid + "_" + dragX + ".dat");
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Returns true only when the name contains no forward slash, backslash or NUL character, so it
     * cannot step into another directory.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    public static String fetchAdUrl(int scrWidth, int scrHeight) {
        String adUrl = null;
        List nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new org.a.a.h.l("action", "get"));
        nameValuePairs.add(new org.a.a.h.l("width", String.valueOf(scrWidth)));
        nameValuePairs.add(new org.a.a.h.l("height", String.valueOf(scrHeight)));
        String response = request(0, cmsBaseUrl + "ad.php", nameValuePairs);
        if (response.length() != 0) {
            com.google.a.e gson = new com.google.a.e();
            AdObject ad = gson.a(response, AdObject.class);
            // Returns null unless the reply parses to code "0" with show "true".
            if (ad != null && ad.getCode().equals("0") && ad.getShow().equals("true"))
                adUrl = ad.getUrl();
        }
        return adUrl;
    }

    /**
     * Returns -1 when the playlist file is missing or its mode cannot be parsed as an integer.
     */
    public static int readPlaylistMode(String id) {
        // The id is appended straight to dragDir with no separator, unlike the .dat paths.
        if (new File(StoragePaths.dragDir + id + ".playlist").exists()) {
            String responseData = AppFileUtil.readTextFile(StoragePaths.dragDir + id + ".playlist");
            com.google.a.e gson = new com.google.a.e();
            try {
                NewBeaconData beaconData = gson.a(responseData, NewBeaconData.class);
                return Integer.valueOf(beaconData.mode);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Returns "-1" when there is no stored playlist, its area1 is empty, it cannot be parsed, the
     * reply is not 200, the request fails, or the requested range exceeds the stored ibRange.
     */
    public static String requestPlaylistMode(String id, double range, String ver, String cyphyid) {
        String mode = "-1";
        String responseData = AppFileUtil.readTextFile(StoragePaths.dragDir + id + ".playlist");
        if (responseData == null || responseData.length() <= 0 || responseData.contains("\"area1\":[]"))
            return mode;

        NewBeaconData beaconData = null;
        try {
            com.google.a.e gson = new com.google.a.e();
            beaconData = gson.a(responseData, NewBeaconData.class);
            if (beaconData == null)
                return mode;
        } catch (Exception e) {
            return mode;
        }

        String url = "";
        // The domain flag and the upload flag pick the host together. cmsBaseUrl is used when
        // domain is "0" while uploading, or when domain is not "0" while not uploading.
        if (beaconData.domain.equals("0")) {
            if (StoragePaths.isUploading)
                url = cmsBaseUrl + "cms/api/cpp.php";
            else
                url = "https://service-alt.example/cms/api/cpp.php";
        } else {
            if (!StoragePaths.isUploading)
                url = cmsBaseUrl + "cms/api/cpp.php";
            else
                url = "https://service-main.example/cms/api/cpp.php";
        }
        HttpRequest conn = null;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            // Connect and read timeouts are 5000 ms each. A timeout leaves mode at "-1".
            conn = new HttpRequest(url, "POST", 5000, 5000);
            params.put("ibeaconId", id);
            params.put("action", "get");
            params.put("data", "android:" + ver);
            params.put("cyphyid", cyphyid);
            conn.encodeForm(params);
            conn.connect();
            if (conn.getResponseCode() == 200) {
                String jsonResult = conn.readResponseBody();
                //an empty slideshow area means there is nothing to play
                if (jsonResult.contains("\"area1\":[]"))
                    return mode;

                com.google.a.e gson = new com.google.a.e();
                String newMode = gson.a(jsonResult, NewBeaconData.class).mode;
                //check range against the stored playlist
                if (Double.valueOf(beaconData.ibRange) < range)
                    mode = "-1";
                else
                    mode = newMode;
            }
        } catch (SocketTimeoutException ex) {
        } catch (Exception ex) {
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return mode;
    }

    /**
     * Returns an empty map when ids is null or empty. Network and parse failures in either pass
     * leave only what was already collected.
     */
    public static HashMap<String, org.a.a.h.l> fetchDeviceItems(List<String> ids, String deviceVName, String cyphyid) {
        HashMap<String, org.a.a.h.l> items = new HashMap<String, org.a.a.h.l>();
        if (ids != null && ids.size() > 0) {
            //first query the configured CMS
            String url = cmsBaseUrl + "cms/api/cpp2.php";
            String id = "";
            for (int i = 0; i < ids.size(); i++) {
                // Joins ids with commas, so ["a","b"] gives "a,b".
                id += (i == 0 ? "" : ",") + ids.get(i);
            }
            // data always names the full id list, and the second pass sends it unchanged.
            String data = "android:" + deviceVName + " -> " + id;
            HttpRequest conn = null;
            String jsonResult = "";
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                conn = new HttpRequest(url, "POST", 5000, 5000);
                params.put("ibeaconId", id);
                params.put("action", "get");
                params.put("data", data);
                params.put("cyphyid", cyphyid);
                conn.encodeForm(params);
                conn.connect();
                if (conn.getResponseCode() == 200) {
                    jsonResult = conn.readResponseBody();
                }
            } catch (SocketTimeoutException ex) {
            } catch (Exception ex) {
            } finally {
                if (conn != null)
                    conn.disconnect();
            }

            if (jsonResult == null || jsonResult.length() <= 0)
                jsonResult = "";
            if (!jsonResult.equals("")) {
                // A body containing "code":"404" is treated the same as no answer.
                if (jsonResult.contains("\"code\":\"404\""))
                    jsonResult = "";
                else if (jsonResult.trim().length() <= 0)
                    jsonResult = "";
            }
            if (jsonResult == null || jsonResult.length() > 0)
                try {
                    com.google.a.e gson = new com.google.a.e();
                    DeviceDetailsObject2 object = gson.a(jsonResult, DeviceDetailsObject2.class);
                    if (object != null && object.devices != null && object.devices.size() > 0) {
                        for (DeviceDetailsObject2.Device dev : object.devices) {
                            String deviceId = dev.ibeaconId;
                            // The two passes tag regions in opposite ways. This pass uses 0 while
                            // uploading, and the second pass uses 1.
                            int region = StoragePaths.isUploading ? 0 : 1;
                            if (dev != null && dev.area1 != null && dev.area1.slideshow != null && dev.area1.slideshow.size() > 0) {
                                String playlistId = dev.area1.slideshow.get(0).playlistId;
                                String playlistUpdatedTime = dev.area1.slideshow.get(0).playlistUpdatedTime;
                                String breakTime = dev.area1.slideshow.get(0).breakTime;
                                String repushMins = dev.repushMins;
                                String rePushTimes = dev.rePushTimes;
                                String ibRange = dev.ibRange;
                                if (deviceId != null && deviceId.length() > 0) {
                                    String[] deviceIds = deviceId.split(",");
                                    if (deviceIds != null && deviceIds.length > 0) {
                                        for (String addressID : deviceIds) {
                                            if (ids.contains(addressID)) {
                                                // One device entry may list several ids separated by
                                                // commas. Only ids that were asked for are kept, and
                                                // a later entry for the same id replaces an earlier
                                                // one.
                                                v vp = checkPlaylistUpdate(addressID, playlistId, playlistUpdatedTime, region, breakTime, repushMins, rePushTimes, ibRange);
                                                items.put(addressID, new org.a.a.h.l(vp.a(), vp.b()));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

            // Ids not answered by the first pass go to the second server. The second pass still
            // runs when this list is empty, and then sends an empty ibeaconId.
            List<String> idOthers = new ArrayList<String>();
            for (String addressID : ids) {
                if (!items.keySet().contains(addressID))
                    idOthers.add(addressID);
            }

            //then query the cloud server for the remaining ids
            id = "";
            for (int i = 0; i < idOthers.size(); i++) {
                id += (i == 0 ? "" : ",") + idOthers.get(i);
            }
            if (StoragePaths.isUploading)
                url = "https://service-main.example/cms/api/cpp2.php";
            else
                url = "https://service-alt.example/cms/api/cpp2.php";

            conn = null;
            jsonResult = "";
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                conn = new HttpRequest(url, "POST", 5000, 5000);
                params.put("ibeaconId", id);
                params.put("action", "get");
                params.put("data", data);
                params.put("cyphyid", cyphyid);
                conn.encodeForm(params);
                conn.connect();
                if (conn.getResponseCode() == 200) {
                    jsonResult = conn.readResponseBody();
                    //remove empty url fields
                    jsonResult = jsonResult.replaceAll(",\"url\":\"\"", "");
                }
            } catch (SocketTimeoutException ex) {
            } catch (Exception ex) {
            } finally {
                if (conn != null)
                    conn.disconnect();
            }

            if (jsonResult == null || jsonResult.length() <= 0)
                jsonResult = "";
            if (!jsonResult.equals("")) {
                if (jsonResult.contains("\"code\":\"404\""))
                    jsonResult = "";
                else if (jsonResult.trim().length() <= 0)
                    jsonResult = "";
            }
            if (jsonResult == null || jsonResult.length() > 0)
                try {
                    com.google.a.e gson = new com.google.a.e();
                    DeviceDetailsObject2 object = gson.a(jsonResult, DeviceDetailsObject2.class);
                    if (object != null && object.devices != null && object.devices.size() > 0) {
                        for (DeviceDetailsObject2.Device dev : object.devices) {
                            String deviceId = dev.ibeaconId;
                            int region = StoragePaths.isUploading ? 1 : 0;
                            if (dev != null && dev.area1 != null && dev.area1.slideshow != null && dev.area1.slideshow.size() > 0) {
                                String playlistId = dev.area1.slideshow.get(0).playlistId;
                                String playlistUpdatedTime = dev.area1.slideshow.get(0).playlistUpdatedTime;
                                String breakTime = dev.area1.slideshow.get(0).breakTime;
                                String repushMins = dev.repushMins;
                                String rePushTimes = dev.rePushTimes;
                                String ibRange = dev.ibRange;
                                if (deviceId != null && deviceId.length() > 0) {
                                    String[] deviceIds = deviceId.split(",");
                                    if (deviceIds != null && deviceIds.length > 0) {
                                        for (String addressID : deviceIds) {
                                            if (ids.contains(addressID)) {
                                                v vp = checkPlaylistUpdate(addressID, playlistId, playlistUpdatedTime, region, breakTime, repushMins, rePushTimes, ibRange);
                                                // Unlike the first pass, a "-1" result here is
                                                // skipped, so it never replaces or adds an entry.
                                                if (vp.b().equals("-1"))
                                                    continue;
                                                items.put(addressID, new org.a.a.h.l(vp.a(), vp.b()));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
        }
        return items;
    }
}
