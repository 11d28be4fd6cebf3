package com.pelvinor.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.pelvinor.R;
import com.pelvinor.base.Application;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.model.DragDat;
import com.pelvinor.model.NewBeaconData;
import com.pelvinor.model.NewBeaconData.Step;
import com.pelvinor.model.UrlMetaData;
import com.pelvinor.service.ByteUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers: hashes, stream and bitmap helpers, version and unit conversions, the beacon
 * playlist (".playlist") and drag record (".dat") lookups, and the address-book signing and
 * encryption.
 */
public class MediaUtils {

	/**
	 * dragX used in ".dat" names when a playlist gives none, as in AppFileUtil.saveDragData.
	 */
	private static final String DEFAULT_DRAG_X = "361";
	/**
	 * How long a notification without content is kept, in seconds (one day).
	 */
	private static final long NOTIFICATION_LIFETIME = 24 * 60 * 60;

	// ---------------------------------------------------------------- hashes

	/**
	 * Lowercase hex MD5 of the UTF-8 text, 32 characters. Used as the cache file name of a URL
	 * (netImgDir, dragLogoDir), so every caller must name files through this method.
	 */
	public static String md5Hex(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return toHex(digest.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Lowercase hex SHA-1 of the UTF-8 text, 40 characters. Passwords are sent in this form only.
	 */
	public static String stringSha1(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			return toHex(digest.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Lowercase hex SHA-1 of a file's content, or "" when the file cannot be read.
	 */
	public static String fileSha1(String path) {
		FileInputStream fis = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			fis = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = fis.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
			return toHex(digest.digest());
		} catch (Exception e) {
			return "";
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- streams and bitmaps

	/**
	 * Copies every byte of the input to the output. Neither stream is closed.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
		os.flush();
	}

	/**
	 * Returns a blurred copy of the bitmap: three box-blur passes of the given radius in pixels,
	 * each horizontal then vertical, which comes close to a Gaussian blur. The source bitmap is
	 * left as it is. A null bitmap or a radius below 1 is returned unchanged.
	 */
	public static Bitmap blurBitmap(Bitmap source, int radius) {
		if (source == null || radius < 1) {
			return source;
		}
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 3; pass++) {
			// Each call blurs the rows and writes them transposed, so two calls blur both ways and
			// leave the pixels in their original order.
			boxBlurTransposed(pixels, temp, w, h, radius);
			boxBlurTransposed(temp, pixels, h, w, radius);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Averages each pixel of a w x h image with the radius pixels on either side in its row
	 * (edges repeat the border pixel) and writes the result as an h x w image.
	 */
	private static void boxBlurTransposed(int[] in, int[] out, int w, int h, int radius) {
		int window = radius * 2 + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[row + clamp(i, w)];
				a += (p >>> 24);
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				out[x * h + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
				int pOut = in[row + clamp(x - radius, w)];
				int pIn = in[row + clamp(x + radius + 1, w)];
				a += (pIn >>> 24) - (pOut >>> 24);
				r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int clamp(int i, int size) {
		return i < 0 ? 0 : (i >= size ? size - 1 : i);
	}

	/**
	 * Writes the bitmap as a JPEG to exactly this path, creating the folder if needed. The bitmap
	 * is not recycled. A failed write is ignored.
	 */
	public static void saveBitmapJpeg(Bitmap bitmap, String path) {
		BufferedOutputStream bos = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			bos = new BufferedOutputStream(new FileOutputStream(file));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
		} catch (Exception e) {
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
			}
		}
	}

	// ---------------------------------------------------------------- versions, device, units

	/**
	 * True when the dotted version verA is lower than verB, comparing part by part as numbers:
	 * "1.5.2" < "1.6.0", "1.10" > "1.9", and a missing part counts as 0 ("1.6" equals "1.6.0").
	 * Only the leading digits of a part count ("2b" is 2, "beta" is 0).
	 */
	public static boolean isLessThan(String verA, String verB) {
		String[] partsA = verA.trim().split("\\.");
		String[] partsB = verB.trim().split("\\.");
		int count = Math.max(partsA.length, partsB.length);
		for (int i = 0; i < count; i++) {
			long a = i < partsA.length ? leadingNumber(partsA[i]) : 0;
			long b = i < partsB.length ? leadingNumber(partsB[i]) : 0;
			if (a != b) {
				return a < b;
			}
		}
		return false;
	}

	private static long leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}

	/**
	 * "tablet" on a large or extra-large screen, otherwise "phone".
	 */
	public static String getDeviceType() {
		Context context = Application.getAppContext();
		if (context != null && isTablet(context)) {
			return "tablet";
		}
		return "phone";
	}

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static float dpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static float pxToDp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The country of the SIM card, else of the mobile network, else of the device locale, in the
	 * location code form the server uses: "048" for China and "105" for anywhere else. It does
	 * no network access, so it may run on the UI thread.
	 */
	public static String getCountryCode() {
		String iso = "";
		Context context = Application.getAppContext();
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				iso = tm.getSimCountryIso();
				if (iso == null || iso.isEmpty()) {
					iso = tm.getNetworkCountryIso();
				}
			}
		}
		if (iso == null || iso.isEmpty()) {
			iso = Locale.getDefault().getCountry();
		}
		return "cn".equalsIgnoreCase(iso) ? "048" : "105";
	}

	// ---------------------------------------------------------------- names and links

	/**
	 * Makes an event name safe as the second part of a "<eventId>_<event>" folder name: "_"
	 * becomes "%5F" and "/" becomes "%2F", as ContentActivity does. unescapeUnderscore reverses it.
	 */
	public static String escapeUnderscore(String text) {
		return text.replace("_", "%5F").replace("/", "%2F");
	}

	public static String unescapeUnderscore(String text) {
		return text.replace("%2F", "/").replace("%5F", "_");
	}

	/**
	 * The upper-cased beacon key "UUID_MAJOR_MINOR" (major and minor padded to 5 digits), which
	 * is also the name of the beacon's ".playlist" file.
	 */
	public static String buildFileName(String uuid, String major, String minor) {
		return ByteUtils.buildKey(uuid, major, minor).toUpperCase(Locale.US);
	}

	/**
	 * True for an http or https address.
	 */
	public static boolean isUrl(String text) {
		if (text == null) {
			return false;
		}
		String lower = text.trim().toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * Adds the device, user and item details of meta to a web link as query parameters devType,
	 * mac, token, userid, imgid, eventid and devid (URL-encoded, empty values left out), before
	 * any "#fragment". A link that is not http(s), or a null meta, is returned unchanged.
	 * Example: "http://g.example/play?x=1" gives "http://g.example/play?x=1&userid=42&imgid=ab_7".
	 */
	public static String rewriteGameUrl(String url, UrlMetaData meta) {
		if (meta == null || !isUrl(url)) {
			return url;
		}
		StringBuilder query = new StringBuilder();
		appendParam(query, "devType", meta.getDevType());
		appendParam(query, "mac", meta.getMac());
		appendParam(query, "token", meta.getToken());
		appendParam(query, "userid", meta.getUserid());
		appendParam(query, "imgid", meta.getImgid());
		appendParam(query, "eventid", meta.getEventid());
		appendParam(query, "devid", meta.getDevid());
		if (query.length() == 0) {
			return url;
		}
		String base = url;
		String fragment = "";
		int hash = url.indexOf('#');
		if (hash >= 0) {
			base = url.substring(0, hash);
			fragment = url.substring(hash);
		}
		String separator;
		if (base.indexOf('?') < 0) {
			separator = "?";
		} else if (base.endsWith("?") || base.endsWith("&")) {
			separator = "";
		} else {
			separator = "&";
		}
		return base + separator + query + fragment;
	}

	private static void appendParam(StringBuilder query, String name, String value) {
		if (value == null || value.isEmpty()) {
			return;
		}
		try {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (Exception e) {
		}
	}

	// ---------------------------------------------------------------- time

	/**
	 * The current time in GMT+8 as "yyyyMMddHHmmss", e.g. "20150301143005".
	 */
	public static String getGmt8Timestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return sdf.format(new Date());
	}

	/**
	 * True when a notification time (seconds since 1970) is more than one day old, or cannot be
	 * read.
	 */
	public static boolean isExpired(String time) {
		try {
			long seconds = Long.parseLong(time.trim());
			return System.currentTimeMillis() / 1000 - seconds > NOTIFICATION_LIFETIME;
		} catch (Exception e) {
			return true;
		}
	}

	// ---------------------------------------------------------------- signing and encryption

	/**
	 * The address-book signing key, a setting (string resource signing_key).
	 */
	public static String getSigningKey() {
		return Application.getAppContext().getString(R.string.signing_key);
	}

	/**
	 * Lowercase hex HmacMD5 of the timestamp under the signing key; the address-book encryption
	 * key for that timestamp.
	 */
	public static String hmacMd5(String timestamp) {
		return hmacHex("HmacMD5", getSigningKey(), timestamp);
	}

	/**
	 * AES/ECB/PKCS5Padding encryption of the UTF-8 data with the first 16 bytes of the UTF-8 key
	 * (zero-filled if shorter), as Base64 without line breaks. "" on failure.
	 */
	public static String aesEncrypt(String key, String data) {
		try {
			byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
			return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The text that signMessage signs for a request: the timestamp itself.
	 */
	public static String buildMessage(String timestamp) {
		return timestamp;
	}

	/**
	 * Lowercase hex HmacSHA256 of the message under the key.
	 */
	public static String signMessage(String message, String key) {
		return hmacHex("HmacSHA256", key, message);
	}

	private static String hmacHex(String algorithm, String key, String message) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), algorithm));
			return toHex(mac.doFinal(message.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	// ---------------------------------------------------------------- playlists and drag records
	//
	// A beacon's playlist is dragDir/<BEACON_ID>.playlist (NewBeaconData JSON). For each top-level
	// step of its first slideshow a drag record dragDir/<imgId>_<dragX>.dat (DragDat JSON) is
	// written, from the step itself or, when the step has child steps, from its first child; the
	// drag image itself is dragDir/<imgId>_<dragX>.

	/**
	 * The breakTime (seconds) of the beacon's playlist, or "" when there is no readable playlist.
	 */
	public static String getBreakTime(String beaconId) {
		NewBeaconData data = readPlaylist(beaconId.toUpperCase(Locale.US));
		if (data == null || data.area1.slideshow.get(0).breakTime == null) {
			return "";
		}
		return data.area1.slideshow.get(0).breakTime;
	}

	/**
	 * Path of the drag record of the media id: the ".dat" written for the top-level step that is,
	 * or holds, the step with that media id. "" when no step has it.
	 */
	public static String findDatPath(List<Step> steps, String mediaId, String dragX) {
		if (steps == null || mediaId == null || mediaId.isEmpty()) {
			return "";
		}
		for (Step step : steps) {
			if (step != null && (mediaId.equals(step.mediaId) || findStepByMediaId(step.steps, mediaId) != null)) {
				Step owner = (step.steps != null && step.steps.size() > 0) ? step.steps.get(0) : step;
				return datPath(owner.imgId, dragX);
			}
		}
		return "";
	}

	/**
	 * The cover step of the beacon's cached playlist: the step with the media id of playlistCover,
	 * else of cpp, else the first step (its first child when it has children). Null when there
	 * is no readable playlist or no such step.
	 */
	public static Step findCoverStep(String itemId) {
		NewBeaconData data = readPlaylist(itemId);
		if (data == null) {
			return null;
		}
		return findStepByMediaId(data.area1.slideshow.get(0).steps, coverMediaId(data));
	}

	/**
	 * Path of the drag record of the beacon playlist's cover step, or "" when there is none.
	 */
	public static String getCoverDatPath(String beaconId) {
		NewBeaconData data = readPlaylist(beaconId);
		if (data == null) {
			return "";
		}
		return findDatPath(data.area1.slideshow.get(0).steps, coverMediaId(data), data.dragX);
	}

	/**
	 * The drag image address (prefix + drag) of the playlist step that the drag record describes,
	 * or "" when the record, the playlist or the step cannot be found.
	 */
	public static String findDragForFile(String datPath, String beaconId) {
		Step step = findStepForDat(datPath, beaconId);
		if (step == null || step.drag == null || step.drag.isEmpty()) {
			return "";
		}
		return (step.prefix == null ? "" : step.prefix) + step.drag;
	}

	/**
	 * The related link (url "_0", else "_2") of the playlist step that the drag record describes,
	 * or "" when there is none.
	 */
	public static String findUrlForFile(String datPath, String beaconId) {
		Step step = findStepForDat(datPath, beaconId);
		if (step == null || step.url == null) {
			return "";
		}
		if (step.url._0 != null && step.url._0.length() > 0) {
			return step.url._0;
		}
		if (step.url._2 != null && step.url._2.length() > 0) {
			return step.url._2;
		}
		return "";
	}

	/**
	 * Writes one drag record per step, as AppFileUtil.saveDragData does for
	 * DeviceDetailsObject2 steps: a step with child steps is recorded from its first child, and the
	 * file is dragDir/<imgId>_<dragX>.dat (dragX "361" when empty). Missing step fields are
	 * written as "". hasCpp is not stored.
	 */
	public static void saveDragDats(List<Step> steps, String dragX, boolean hasCpp, String device,
			String eventId, String event, String eventTime, String eventType, String eventGps,
			String domain, String senderId, String senderName) {
		for (Step step : steps) {
			Step source = (step.steps != null && step.steps.size() > 0) ? step.steps.get(0) : step;
			String urlJson = "";
			if (source.url != null) {
				// {"_0":..,"_2":..} is stored as {"0":..,"2":..}, the keys ContentActivity reads.
				urlJson = new Gson().toJson(source.url).replace("\"_", "\"");
			}
			// "jpg" is the Step default for a missing type.
			DragDat dragDat = new DragDat(source.imgId, source.type == null ? "jpg" : source.type, event, text(source.tel),
					text(source.sms), text(source.gps), text(source.tag), text(source.allowLoc), urlJson,
					text(source.desc), text(source.info), text(source.sh), text(source.shTm),
					text(source.mediaId));
			dragDat.setDevice(device);
			dragDat.setEventGPS(eventGps);
			dragDat.setEventId(eventId);
			dragDat.setEventTime(eventTime);
			dragDat.setEventType(eventType);
			dragDat.setDragAction(text(source.dragAction));
			dragDat.setHash(text(source.hashDrag));
			dragDat.setDel(text(source.del));
			dragDat.setDomain(domain);
			dragDat.setSender(senderId, senderName);
			AppFileUtil.writeTextFile(datPath(source.imgId, dragX), dragDat.toJSON());
		}
	}

	/**
	 * Gson does not run the field initializers of NewBeaconData's inner classes, so a missing
	 * field is null instead of its "" default; the record gets "" (DragDat leaves out null keys,
	 * and readers such as ContentActivity expect "tel", "dragAction" and a hash).
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static String datPath(String imgId, String dragX) {
		if (dragX == null || dragX.length() <= 0) {
			dragX = DEFAULT_DRAG_X;
		}
		return StoragePaths.dragDir + "/" + imgId + "_" + dragX + ".dat";
	}

	/**
	 * The beacon's cached playlist, or null when it is missing, empty ("area1":[]), unreadable or
	 * has no slideshow.
	 */
	private static NewBeaconData readPlaylist(String beaconId) {
		String json = AppFileUtil.readTextFile(StoragePaths.dragDir + beaconId + ".playlist");
		if (json.trim().length() <= 0 || json.contains("\"area1\":[]")) {
			return null;
		}
		try {
			NewBeaconData data = new Gson().fromJson(json, NewBeaconData.class);
			if (data == null || data.area1 == null || data.area1.slideshow == null
					|| data.area1.slideshow.size() == 0 || data.area1.slideshow.get(0) == null) {
				return null;
			}
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The media id of the playlist's cover: playlistCover (as NewPushJob reads it), else cpp, else
	 * the first step (its first child when it has children).
	 */
	private static String coverMediaId(NewBeaconData data) {
		if (data.playlistCover != null) {
			return data.playlistCover.mediaId;
		}
		if (data.cpp != null) {
			return data.cpp.mediaId;
		}
		List<Step> steps = data.area1.slideshow.get(0).steps;
		if (steps == null || steps.size() == 0 || steps.get(0) == null) {
			return null;
		}
		Step first = steps.get(0);
		if (first.steps != null && first.steps.size() > 0 && first.steps.get(0) != null) {
			return first.steps.get(0).mediaId;
		}
		return first.mediaId;
	}

	/**
	 * Depth-first search of the steps and their children.
	 */
	private static Step findStepByMediaId(List<Step> steps, String mediaId) {
		if (steps == null || mediaId == null || mediaId.isEmpty()) {
			return null;
		}
		for (Step step : steps) {
			if (step == null) {
				continue;
			}
			if (mediaId.equals(step.mediaId)) {
				return step;
			}
			Step child = findStepByMediaId(step.steps, mediaId);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	private static Step findStepByImgId(List<Step> steps, String imgId) {
		if (steps == null) {
			return null;
		}
		for (Step step : steps) {
			if (step == null) {
				continue;
			}
			if (imgId.equals(step.imgId)) {
				return step;
			}
			Step child = findStepByImgId(step.steps, imgId);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The playlist step whose imgId is the one in the drag record.
	 */
	private static Step findStepForDat(String datPath, String beaconId) {
		if (datPath == null || datPath.isEmpty()) {
			return null;
		}
		String imgId = "";
		try {
			JsonObject dat = new JsonParser().parse(AppFileUtil.readTextFile(datPath)).getAsJsonObject();
			if (dat.has("imgId") && !dat.get("imgId").isJsonNull()) {
				imgId = dat.get("imgId").getAsString();
			}
		} catch (Exception e) {
			return null;
		}
		if (imgId.isEmpty()) {
			return null;
		}
		NewBeaconData data = readPlaylist(beaconId);
		if (data == null) {
			return null;
		}
		return findStepByImgId(data.area1.slideshow.get(0).steps, imgId);
	}
}
