/*
 * Static client for the app's HTTP backend, shared by the whole app through static fields and
 * methods. A typical call builds name/value pairs, usually the stored user id, the locale code and
 * the session token. It posts them through request() to a path under baseUrl, cmsBaseUrl or
 * notificationBaseUrl and reads the Gson reply into a "code;errMsg" string, a filled list or a
 * map. List loaders append to the caller's list, add a "401" marker item when the session is
 * rejected, return null when there is no reply or it cannot be parsed, and store the next-page
 * cursor in an AppState field. The static initializer calls loadServerList(1), so the four base
 * URLs are chosen from a cached, bundled or default server list before any request runs. Other
 * groups handle config and file downloads, device location and network facts, Google geocoding,
 * and beacon playlists kept as .playlist and .dat files under StoragePaths.dragDir.
 */
package com.pelvinor.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.SparseArray;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvinor.R;
import com.pelvinor.base.AppState;
import com.pelvinor.base.Application;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.model.AdObject;
import com.pelvinor.model.CPBeacon;
import com.pelvinor.model.CommentItem;
import com.pelvinor.model.ContactsItem;
import com.pelvinor.model.DeviceDetailsObject2;
import com.pelvinor.model.DragDat;
import com.pelvinor.model.EventGPSItem;
import com.pelvinor.model.EventItem;
import com.pelvinor.model.FriendListItem;
import com.pelvinor.model.ImageItem;
import com.pelvinor.model.Item;
import com.pelvinor.model.NewBeaconData.Step;
import com.pelvinor.model.NewBeaconData;
import com.pelvinor.model.NotificationItem;
import com.pelvinor.model.ServerList;
import com.pelvinor.model.UserItem;
import com.pelvinor.model.draginfo.DragInfo;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warning about SimpleDateFormat built without an explicit Locale; the date
 * formats in this class use the default locale together with an explicit GMT+8 zone where one is
 * set.
 */
@SuppressLint("SimpleDateFormat")
public class SocialApi {

	/**
	 * Root of the main API. Account, profile, image, social and notification calls append a
	 * relative path such as "account/logon" to it. loadServerList assigns it from fixed defaults
	 * or from the "api" entry of a downloaded server list, and forceGlobalServer can override it.
	 */
	public static String baseUrl = "";

	/**
	 * Base of the public share page. buildShareLink appends "?imgID=..&shareID=.." to it. It is
	 * set together with the other bases in loadServerList from the "share" entry.
	 */
	public static String shareUrl = "";

	/**
	 * Root of the content server. It serves the server list download ("cms/config/list.php"), ads
	 * ("ad.php") and the beacon playlist APIs when the playlist's domain matches
	 * StoragePaths.useCnServer.
	 */
	public static String cmsBaseUrl = "";
	/**
	 * Root of the push server. sendPushNotification uses it only when the playlist domain matches
	 * useCnServer, and uses a fixed host otherwise.
	 */
	public static String notificationBaseUrl = "";

	/**
	 * Last region passed to loadServerList, starting at 1. login and autoLogonWithToken save it
	 * with PreferenceUtils.setDomain after a successful sign-in, so the stored session records
	 * which server set issued it.
	 */
	private static int regionIndex = 1;

	
	/**
	 * True when no check is requested, no next-notification time is stored,
	 * or the stored time (GMT+8) has already passed.
	 */
	private static boolean shouldNotify(boolean notify)
	{
		// Passing false skips the schedule check. With true, only an empty or already-passed
		// "nextNotify" time lets the fetch go ahead.
		if (notify)
		{
			Calendar cal = Calendar.getInstance();
			try
			{
				// Reads the text that scheduleNextNotify writes, so the pattern and zone below
				// must stay identical to the ones used there or every stored value will fail to
				// parse.
				String dateStr = PreferenceUtils.getString("nextNotify", "LogInfo");
				if (!dateStr.isEmpty())
				{
					// The trailing Z parses the "+0800" offset that scheduleNextNotify writes, so
					// the stored instant is read back exactly whatever the device's own zone is.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
					Date dateObj = sdf.parse(dateStr);
					Calendar cal2 = Calendar.getInstance();
					cal2.setTime(dateObj);
					// A stored time equal to or later than now blocks the fetch. For example, a
					// stored 12:05 checked at 12:00 returns false, and the same value checked at
					// 12:06 falls through to true.
					if (!cal2.before(cal))
						return false;
				}
			}
			catch (Exception e)
			{
				// A parse failure or a missing preference also suppresses the fetch rather than
				// allowing it, so a corrupted "nextNotify" value blocks scheduled fetches until
				// some other code writes a valid one.
				return false;
			}
			return true;
		}
		else
			return true;
	}
	
	/**
	 * Adds notification refresh period to current time and stores it as the next notification time
	 */
	private static void scheduleNextNotify()
	{
		// notifRefreshPeriod is read from the config file that downloadConfigFile saves under
		// externalFilesDir. It is taken in seconds and is required; a missing file or key leaves
		// the previous schedule in place through the empty catch.
		String cfgstr = AppFileUtil.readTextFile(StoragePaths.externalFilesDir+"config");
		try
		{
			com.google.gson.JsonObject cfg = new com.google.gson.JsonParser().parse(cfgstr).getAsJsonObject();
			Calendar cal = Calendar.getInstance();
			// Example: a period of 300 at the current instant stores that instant plus five
			// minutes, written in GMT+8 form such as "2000-01-01 10:05:00 +0800" when it is 10:00
			// in GMT+8.
			cal.add(Calendar.SECOND, cfg.get("notifRefreshPeriod").getAsInt());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			// fetchNotifications calls this only after a code "0" reply. Failed fetches therefore
			// do not push the schedule forward, and the next scheduled call retries immediately.
			PreferenceUtils.setString("nextNotify", sdf.format(cal.getTime()), "LogInfo");
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Retrieves the list of people who have shared or liked an image
	 * @param listToAdd  ArrayList to populate with users
	 * @param imgId  Target image for sharing or liking
	 * @param eventId  Event ID of event: empty if public gallery
	 * @param shareId  Share ID of share: empty if public gallery
	 * @param pageIndex  Unused
	 * @param userId  Unused
	 * @param listType  "photoShareList" to retrieve photo shares
	 * @return User list, or null on failure
	 */
	public static ArrayList<UserItem> loadPeopleList(ArrayList<UserItem> listToAdd, String imgId,
			String eventId, String shareId, final int pageIndex, String userId, String listType)
	{
		// ret starts as the caller's own list, so users are appended in place. Only the failure
		// branches replace the returned reference with null, and items already appended to
		// listToAdd stay there.
		ArrayList<UserItem> ret = listToAdd;
		String response = "";
		String code = "";
		com.google.gson.JsonArray userArr = null;
		String eachUserId = "";			
		String username = "";
		String profilePic = "";			
		String matchCode = "";
		boolean isFollow = false;
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("userId", PreferenceUtils.getUserId()));
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("imgId", imgId));
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("eventId", eventId));
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("shareId", shareId));
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));		        									
        // Any listType other than "photoShareList" queries the like list instead. pageIndex and
        // userId are not sent, so the server returns the whole list in one reply.
        if (listType.equals("photoShareList"))
        	response = request(0, baseUrl + "image/peopleshare", nameValuePairs);
        else
        	response = request(0, baseUrl + "image/peoplelike", nameValuePairs);

        // request() returns "" on a non-200 status or a transport error. That case returns null,
        // which callers can tell apart from an empty but successful list.
        if (response.length() > 0)
		{
			try {		        
				com.google.gson.JsonObject jresp = new com.google.gson.JsonParser().parse(response).getAsJsonObject();
				code = jresp.get("code").getAsString();
				if (jresp.has("users"))
					userArr = jresp.get("users").getAsJsonArray();
				
				if (code.equals("0"))
				{
		        	// A code "0" reply with an empty users array returns the list untouched, so
		        	// callers get an unchanged, non-null list for "nobody".
		        	if (userArr != null && userArr.size() == 0)
	        			ret = listToAdd;
					else
					{
						for (int i=0; i<userArr.size(); i++)
	        			{
							com.google.gson.JsonObject aUser = userArr.get(i).getAsJsonObject();
	        				// The per-user fields are reset for each entry, so a key missing from
	        				// one user does not carry over the previous user's value.
	        				eachUserId = "";			
							username = "";
							profilePic = "";			
							matchCode = "";
							isFollow = false;
							
	        				if (aUser.has("userId"))
	        					eachUserId = aUser.get("userId").getAsString(); 
	        				if (aUser.has("username"))
	        					username = aUser.get("username").getAsString();
	        				if (aUser.has("profileImgURL"))
	        					profilePic = aUser.get("profileImgURL").getAsString();
	        				if (aUser.has("isFollow"))
	        					isFollow = aUser.get("isFollow").getAsBoolean();
	        				if (aUser.has("matchCode"))
	        					matchCode = aUser.get("matchCode").getAsString();
	        				
	        				// The five-argument UserItem keeps matchCode and isFollow in addition
	        				// to id, name and avatar.
	        				listToAdd.add(new UserItem(eachUserId, username, profilePic, matchCode, isFollow));
	        			}
						ret = listToAdd;
					}
				}
				else if (code.equals("401"))
					listToAdd.add(new UserItem("401", "", ""));
				else
				{
					// Any other non-zero code is treated like a failure and returns null, even
					// though the server answered.
					ret = null;
				}
			}
	        catch (Exception e)
	        {
	        	// Malformed JSON, a missing "code" or a non-object entry in users returns null.
	        	// Users added before the failure remain in listToAdd.
	        	ret = null;
	        }				        
		} 
        else
        	ret = null;

        return ret;
	}

	
	
	/**
	 * Registers device to receive push notifications from server
	 * @param mContext 
	 * @return Response string from server: errcode;errmsg  ("0;" indicates success)
	 */
	public static String postPushInfo(Context mContext)
	{
		String code = "";
		String result = "";
		String response = "";
		String errmsg = "";
		// The user id is sent only when one is stored, so the device's push token can be
		// registered before anyone has signed in.
		String serverUserId = PreferenceUtils.getUserId();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		if (serverUserId != null && !serverUserId.isEmpty())
		{
			nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("userId", PreferenceUtils.getUserId()));
		}
		
		// devToken is the push registration id stored by AppFileUtil. devTokenOs is always "2" in
		// this request. deviceId is the colon-free MAC from getMacAddress.
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("devToken", AppFileUtil.getRegistrationId()));
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("devTokenOs", "2"));
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("deviceId", getMacAddress()));
				
		response = request(0, baseUrl + "my/pushinfo", nameValuePairs);
        // An empty response leaves result as "". A reply that is not the expected JSON gives
        // "Error:\n" followed by the raw body, so callers can tell the two apart.
        if (response.length() > 0)
        {
	        try
	        {		        
		        com.google.gson.JsonObject jresp = new com.google.gson.JsonParser().parse(response).getAsJsonObject();        
		        code = jresp.get("code").getAsString();
		        errmsg = jresp.get("errMsg").getAsString();
		        // Example: {"code":"0","errMsg":""} yields "0;", while {"code":"5","errMsg":"bad"}
		        // yields "5;bad".
		        result = code + ";" + errmsg;
	        }
	        catch (Exception e)
			{
	        	result = "Error:\n" + response;
			}				        
        }

        return result;
	}
	
	/**
	 * Same as postPushInfo except devToken is given. Stores the token on success.
	 * @param devToken  Push registration ID
	 * @return Response string from server: errcode;errmsg  ("0;" indicates success)
	 */
	public static String postPushInfoForToken(Context mContext, String devToken)
	{
		String code = "";
		String result = "";
		String response = "";
		String errmsg = "";
		String userId = PreferenceUtils.getUserId();
		String token = PreferenceUtils.getToken();

		
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
         
		// As in postPushInfo, the user id is omitted when nothing is stored. The session token is
		// read once and sent as is, which may be empty.
		if (userId != null && !userId.isEmpty())
		{
			nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("userId", userId));
		}
		
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("devToken", devToken));
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("devTokenOs", "2"));
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("token", token));
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("deviceId", getMacAddress()));
		
		response = request(0, baseUrl + "my/pushinfo", nameValuePairs);
        if (response.length() > 0)
        {
	        try
	        {		        
		        com.google.gson.JsonObject jresp = new com.google.gson.JsonParser().parse(response).getAsJsonObject();        
		        code = jresp.get("code").getAsString();
		        errmsg = jresp.get("errMsg").getAsString();
		        result = code + ";" + errmsg;
		        
		        // The new token is saved locally only after the server accepts it. A failed call
		        // keeps the previous registration id, which postPushInfo and the logon calls will
		        // keep sending.
		        if (code.equals("0"))
		        {
					AppFileUtil.setRegistrationId(devToken);
		        }
	        }
	        catch (Exception e)
			{
	        	result = "Error:\n" + response;
			}				        
        }

        return result;
	}
			
	/**
	 * Requests account retrieval for the given email.
	 * @param email
	 * @return Response string from server: errcode;errmsg  ("0;" indicates success)
	 */
	public static String requestAccountRetrieve(String email)
	{
		String result = "";
		String response = "";
		String errmsg = "";
		String code = "";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("email", email));
		// numid is the stored numeric id from PreferenceUtils, sent with the email. No token is
		// sent, so this works without a session.
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("numid", PreferenceUtils.getNumId()));

        response = request(0, baseUrl + "account/retrieve", nameValuePairs);
        if (response.length() > 0)
        {
	        try
	        {		        
		        com.google.gson.JsonObject jresp = new com.google.gson.JsonParser().parse(response).getAsJsonObject();        
		        code = jresp.get("code").getAsString();
		        errmsg = jresp.get("errMsg").getAsString();
		        result = code + ";" + errmsg;
	        }
	        catch (Exception e)
	        {
	        	result = "Error:\n" + response;
			}				        
        }

        return result;
	}

	
	/**
	 * Sends a debug message to the server.
	 * @param msg
	 */
	public static void sendDebugMessage(String msg)
	{ 
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("msg", msg));

        // The reply and any failure are discarded. No user id or token is attached, so the server
        // sees only the message text.
        request(0, baseUrl + "mi/debug", nameValuePairs);
	}


	/**
	 * Returns path component of bigurl, given gallery image hash
	 * @param hash
	 * @param domainTypeStr  "0" or "1" selects the server; empty uses baseUrl
	 * @return bigurl path, or "" if not available
	 */
	public static String fetchBigImageUrl(String hash, String domainTypeStr)
	{
		String response = "";
		String code = "";
		String bigUrlPath = "";
		String urlBase = "";
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new org.apache.http.message.BasicNameValuePair("hash", hash));
		
		// A non-empty domainTypeStr is parsed as an int. "0" and "1" pick two fixed hosts, and any
		// other number leaves urlBase empty. A null or empty string uses the configured baseUrl.
		if (domainTypeStr != null && domainTypeStr.length() > 0)
		{
			switch (Integer.parseInt(domainTypeStr))
			{
			case 0:
				urlBase = "https://api-cn.service.example/";
				break;
			case 1:
				urlBase = "https://api.service.example/";
				break;
			}
		}
		else
		{
			urlBase = baseUrl;
		}

		response = request(0, urlBase + "image/getbigimage", nvps);
        if (response.length() > 0)
        {
	        try
	        {		        
		        com.google.gson.JsonObject jresp = new com.google.gson.JsonParser().parse(response).getAsJsonObject();        
		        code = jresp.get("code").getAsString();
		        // Only a code "0" reply that carries bigurl returns it. Other codes, or a missing
		        // bigurl, fall through to "".
		        if (code.equals("0") && jresp.has("bigurl"))
		        	return jresp.get("bigurl").getAsString();
	        }
	        catch (Exception e)
			{
	        	// A reply that cannot be parsed returns its raw body behind "Error:\n". Callers
	        	// must check for that prefix before using the result as a URL path.
	        	return "Error:\n" + response;
			}				        
        }
        
        return "";
	}

	
	/**
	 * Sends MI log
	 * @param logJsonFile  Path of the JSON log file to send
	 * @param domainType  0, 1 or 2 selects the server
	 * @return Response string from server: errcode;errmsg, or "" on failure
	 */
	public static String sendLog(String logJsonFile, int domainType)
	{
		String urlBase = "";
		// While StoragePaths.isSyncing is set, every known domainType goes to the same sync host.
		// An unknown domainType leaves urlBase empty and the post goes to the bare "mi/log" path.
		switch (domainType)
		{
		case 0:
			if (StoragePaths.isSyncing)
				urlBase = "https://api0.service.example/";
			else
				urlBase = "https://api-cn.service.example/";
			break;
		case 1:
			if (StoragePaths.isSyncing)
				urlBase = "https://api0.service.example/";
			else
				urlBase = "https://api.service.example/";
			break;
		case 2:
			if (StoragePaths.isSyncing)
				urlBase = "https://api0.service.example/";
			else				
				urlBase = "https://api2.service.example/";

			break;
		}
		String url = urlBase + "mi/log";
		// A plain DefaultHttpClient is built without the timeouts from createHttpClient, so this
		// post uses the library's default timeouts.
		org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();
		String response = "";
        String content = "";
        String code = "";
        String errmsg = "";
        String result = "";
        
		// The whole log file is posted as a raw JSON body, not form-encoded like request(). A
		// missing file sends whatever readTextFile returns for it.
		content = AppFileUtil.readTextFile(logJsonFile);        
		try 
		{
	        org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(url);
	        org.apache.http.entity.StringEntity se = new org.apache.http.entity.StringEntity(content);
	        se.setContentType(new org.apache.http.message.BasicHeader("Content-Type", "application/json"));
	        httpPost.setEntity(se);
	        // The body is read whatever the HTTP status, so only its JSON shape decides the
	        // result. The raw reply is also logged as a warning.
	        org.apache.http.HttpResponse httpResponse = httpClient.execute(httpPost);
	        response = org.apache.http.util.EntityUtils.toString(httpResponse.getEntity());
	        Logger.logWarn("MIlog", "response=" + response);
	        if (response.length() > 0)
	        {
		        try
		        {		        
			        com.google.gson.JsonObject jresp = new com.google.gson.JsonParser().parse(response).getAsJsonObject();        
			        code = jresp.get("code").getAsString();
			        errmsg = jresp.get("errMsg").getAsString();
			        result = code + ";" + errmsg;
		        }
		        catch (Exception e)
		        {
		        	// A reply that is not JSON returns "" here, unlike the "Error:\n" convention
		        	// of the other methods. Transport failures also leave "".
		        	result = "";
		        }				        
	        } 
		}
		catch (Exception e)
		{
		}
		return result;
	}

	
	/**
	 * Downloads file from the given URL into the drag logo directory, unless already present
	 * @param urlStr
	 */
	public static void downloadFile(String urlStr)
	{
		// mkdir creates only the last directory level, so the parent of dragLogoDir must already
		// exist or the file write below fails.
		File dir = new File(StoragePaths.dragLogoDir);        
        if (!dir.exists())
      		dir.mkdir();
        // The cache file is named by the MD5 hex of the URL, so the same URL always maps to the
        // same file and is downloaded only once.
        File destFile = new File(StoragePaths.dragLogoDir, MediaUtils.md5Hex(urlStr));
        InputStream input = null;
        OutputStream output = null;
        
        // An existing file counts as cached and is never refreshed. Use downloadIfChanged when
        // content can change behind the same URL.
        if (destFile.exists())
        	return;
        
        
		try
		{
	        URL url = new URL(urlStr); 
	        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setRequestMethod("GET");
	        urlConnection.setConnectTimeout(30000);
	        urlConnection.setReadTimeout(30000);	        
	        urlConnection.setInstanceFollowRedirects(true);
	        // getResponseCode sends the request, but its status is not checked here. For error
	        // statuses getInputStream throws, which sends control to the cleanup below.
	        urlConnection.getResponseCode();
	
	        input = urlConnection.getInputStream();
	        output = new FileOutputStream(destFile);
	        MediaUtils.copyStream(input, output);
	        
	        // Streams are closed only on success here; the catch closes them itself. An exception
	        // thrown by close() also reaches the catch and deletes the file just written.
	        output.close();
	        input.close();
		}
		catch (Exception e)
		{
			try { if (output != null) output.close(); } catch (IOException ioe) {}
			try { if (input != null) input.close(); } catch (IOException ioe) {}
			// A partial or failed file is deleted, so the exists() check above never treats it as
			// a valid cached copy.
			destFile.delete();
		}
	}

	
    /**
     * Hashes the file in 1 KB chunks with SHA-1 and returns lowercase hex. It returns "" when the
     * file cannot be read or SHA-1 is unavailable. downloadIfChanged compares the result with a
     * server hash.
     */
    private static String sha1Hex(File mFile)
    {
    	String result = "";
    	FileInputStream fis = null;
    	try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            fis = new FileInputStream(mFile);
            byte[] byteArray = new byte[1024];
            int bytesCount = 0;

            while ((bytesCount = fis.read(byteArray)) != -1)
                digest.update(byteArray, 0, bytesCount);
            fis.close();

            byte[] bytes = digest.digest();

            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < bytes.length; i++)
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));

            result = sb.toString();

        } catch (IOException e) {
            result = "";
        } catch (NoSuchAlgorithmException e) {
            result = "";
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException e) {}
        }
        return result;
    }
    
    
    /**
     * Downloads file from the given URL if it is missing or its SHA-1 differs from the given hash
     * @param urlStr
     */
    public static void downloadIfChanged(String urlStr, String targetPath, final String targetFileName, String hash)
    {
        // mkdir creates only the last directory level; a missing parent makes the later download
        // fail and be caught.
        File dir = new File(targetPath);      
        if (!dir.exists())
          dir.mkdir();
        File destFile = new File(targetPath, targetFileName);

        if (destFile.exists())
       	{
           	String existingHash = sha1Hex(destFile);
           	// An unreadable file gives an empty hash and is treated as changed. The comparison is
           	// case-sensitive against lowercase hex, so the server's hash must be lowercase to
           	// match.
           	if (existingHash.length() == 0 || !existingHash.equals(hash))
           	{
           		HttpRequest request;
           		try {
           			// Both timeouts are 10 seconds. HttpRequest.downloadTo writes to destFile, and
           			// failures are only printed, never reported to the caller.
           			request = new HttpRequest(urlStr, "GET", 10000, 10000);
        			request.downloadTo(destFile);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
           	}
       	}
       	else
       	{
       		// A missing file is always downloaded, whatever the hash.
       		try {
       			HttpRequest request = new HttpRequest(urlStr, "GET", 10000, 10000);
				request.downloadTo(destFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
       	}
    }

	/**
	 * Gets network state
	 * @return 0 = no network or unavailable, 1 = available but not connected, 2 = connected
	 */
	public static int getNetworkType()
	{
        ConnectivityManager cm =
                (ConnectivityManager)Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network, for example in airplane mode, gives 0.
        if (networkInfo == null)
        	return 0;
        else if (networkInfo.isAvailable())
        {
        	// An available network that is still connecting gives 1; only a connected network
        	// gives 2.
        	if (networkInfo.isConnected())
        		return 2;
        	else
        		return 1;
        }
        else
        	return 0;
	}

	/**
	 * Issues a request: reqMethod 0 = POST with the form-encoded pairs, 1 = GET.
	 * @param reqMethod
	 * @param url
	 * @param nameValuePairs
	 * @return  Response without a leading byte order mark, or "" if failed
	 */
	private static String request(int reqMethod, String url, List<? extends NameValuePair> nameValuePairs)
	{
		// Every form call in this class funnels through here, and callers treat the "" return as
		// "no reply".
		String response = "";
		HttpRequest request = null;
        
		try
		{
	        org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient(createHttpClient());
			// reqMethod 0 posts form data and 1 issues a GET with no body. Any other value leaves
			// request null, and the resulting exception is caught and returns "".
			if (reqMethod == 0)
			{
				request = new HttpRequest(url, "POST", 10000, 10000);
				// The pairs are copied into a HashMap, so a name that appears twice keeps only its
				// last value and the field order is not kept.
				HashMap<String, String> postParams = new HashMap<String, String>();
				for (int i=0; i<nameValuePairs.size(); i++)
					postParams.put(nameValuePairs.get(i).getName(), nameValuePairs.get(i).getValue());					
				request.writeBody(postParams);
			}
			else if (reqMethod == 1)
			{
				request = new HttpRequest(url, "GET", 10000, 10000);
			}

			int respCode = request.getResponseCode();
			// Only status 200 yields a body. Redirects, client errors and server errors all return
			// "", which callers read as a failed request.
			if (respCode == 200)  // ok				
				response = request.readResponseBody();
			else
				response = "";
			if (request != null)
				request.disconnect();
		}
		catch (Exception e)
		{
			// The connection is released on failure too, before the empty response is returned.
			if (request != null)
				request.disconnect();
		}

        // A leading UTF-8 byte order mark would make the JSON parsers reject the reply, so it is
        // removed before callers see the text.
        if (response.startsWith("\uFEFF"))
        	response = response.substring(1);
        return response;
	}


	/**
	 * Posts a multipart body using the 10-second connect and 20-second socket timeouts. It returns
	 * the body only for status 200 and "" otherwise. Unlike request(), it does not strip a byte
	 * order mark.
	 */
	private static String postEntity(String url, org.apache.http.entity.mime.MultipartEntity entity)
	{
		String response = "";
        try 
        {
        	org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient(createHttpClient());
            org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(url);
            httpPost.setEntity(entity);
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpPost);
        	int responseCode = httpResponse.getStatusLine().getStatusCode();
        	if (responseCode == 200)
        		response = org.apache.http.util.EntityUtils.toString(httpResponse.getEntity());        	
        }
        catch (Exception e)
        {
        	response = "";
        }
		return response;
	}
	
	
	/**
	 * Adds a text part for a multipart upload. A null value becomes "", so every field is still
	 * present in the form. The encoding exception is swallowed and the part is then skipped.
	 */
	private static void addStringPart(org.apache.http.entity.mime.MultipartEntity mEntity, String key, String value)
	{
		try
		{
			if (value == null)
				value = "";			
			mEntity.addPart(key, new org.apache.http.entity.mime.content.StringBody(value));
		}
		catch (UnsupportedEncodingException ueex)
		{				
		}
	}
	
	
	/**
	 * Fetches the fixed config_android.txt and saves it under externalFilesDir with the name
	 * mFilename. It returns true only when a 200 body was written; any other status or error gives
	 * false.
	 */
	public static boolean downloadConfigFile(String mFilename)
	{
		org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient(createHttpClient());
        org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet();
		InputStream input = null;        
		OutputStream output = null;       
		boolean downloadSuccessful = true;
		
		try
		{
	        String urlStr = "https://www.vendor.example/dev/" + "config_android.txt";
	        request.setURI(new URI(urlStr));
	        org.apache.http.HttpResponse response = httpClient.execute(request);
	        org.apache.http.HttpEntity respEntity = response.getEntity();
	        if (response.getStatusLine().getStatusCode() == 200)
	        {
	        	// The output file is created only for a 200 reply, so a failed fetch leaves any
	        	// existing config file untouched.
	        	output = new FileOutputStream(new File(StoragePaths.externalFilesDir, mFilename));
	        	respEntity.writeTo(output);
	        	output.flush();
	        }
	        else
	        	downloadSuccessful = false;
		}
		catch (Exception e)
		{
			downloadSuccessful  = false;
		}
		finally
		{
			try 
			{
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} 
			catch (Exception e)
			{						
			}
		}
		return downloadSuccessful;
	}

	
	/**
	 * Fetches the published hash of the config file and compares it, ignoring case, with the SHA-1
	 * of the local config under externalFilesDir.
	 */
	public static boolean isConfigUpToDate()
	{
		String content = "";
		String hash = "";
		try
		{
			// request(1, ...) issues a GET, which never reads the pairs, so passing null is
			// allowed. Network or parse failures are swallowed and leave hash empty.
			content = request(1, "https://www.vendor.example/dev/config_android_hash.txt", null);
			com.google.gson.JsonObject respJson = new com.google.gson.JsonParser().parse(content).getAsJsonObject();
			hash = respJson.get("hash").getAsString();
		}
		catch (Exception e)
		{
		}
		return (MediaUtils.fileSha1(StoragePaths.externalFilesDir+"config").equalsIgnoreCase(hash));
	}
	
	
	/**
	 * Saves any 200 response to externalFilesDir under destFilename. A non-200 reply returns
	 * before the file is created, and errors are swallowed.
	 */
	public static void downloadUrlToFile(String urlStr, String destFilename)
	{
		org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient(createHttpClient());
        org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet();
		InputStream input = null;
		OutputStream output = null;
		
		try
		{
	        request.setURI(new URI(urlStr));
	        org.apache.http.HttpResponse response = httpClient.execute(request);
	        org.apache.http.HttpEntity respEntity = response.getEntity();
	        if (response.getStatusLine().getStatusCode() != 200)
	        	return;
	        output = new FileOutputStream(new File(StoragePaths.externalFilesDir, destFilename));
	        // The entity is streamed straight into the file, so a failure part way leaves a
	        // partial file behind.
	        respEntity.writeTo(output);
	        output.flush();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try 
			{
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} 
			catch (Exception e)
			{						
			}
		}
	}

	
	/**
	 * Refreshes the local "wifi_list" file from a fixed URL, using the same fetch pattern as
	 * downloadConfigFile but returning nothing.
	 */
	public static void downloadWifiList()
	{
		org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient(createHttpClient());
        org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet();
		InputStream input = null;        
		OutputStream output = null;   
		
		try
		{
	        String urlStr = "https://www.vendor.example/dev/" + "wifi_list.txt";
	        request.setURI(new URI(urlStr));
			org.apache.http.HttpResponse response = httpClient.execute(request);
	        org.apache.http.HttpEntity respEntity = response.getEntity();			
			// The local file is created only after the request has returned a 200 response.
	        if (response.getStatusLine().getStatusCode() != 200)
	        	return;
			output = new FileOutputStream(new File(StoragePaths.externalFilesDir, "wifi_list"));		
	        // A content length of zero, or -1 when the length is not declared, skips the write.
	        // The file is still created, so it is left empty.
	        if (respEntity.getContentLength() > 0)
	        	respEntity.writeTo(output);
	        output.flush();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try 
			{
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} 
			catch (Exception e)
			{						
			}
		}
	}

	
    /**
     * Returns connection parameters, not a client: 10 seconds to connect and 20 seconds socket
     * timeout. The DefaultHttpClient instances built in this class take these parameters, except
     * those in sendLog and fetchGeocodeJson.
     */
    private static org.apache.http.params.HttpParams createHttpClient() 
    {
        org.apache.http.params.BasicHttpParams httpParams = new org.apache.http.params.BasicHttpParams();
        org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams,
                10 * 1000);
        org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
        return httpParams;
    }

    
	/**
	 * Reads the two "domainEnable" flags from the config file.
	 * @return 0 if only the second flag is 1, 1 if only the first flag is 1, -1 otherwise
	 */
    public static int getPreferredDomain()
    {
		int retval = -1;
		
    	String cfgstr = AppFileUtil.readTextFile(StoragePaths.externalFilesDir+"config");
		// Reads the config file that downloadConfigFile saves. Nothing here catches errors, so a
		// missing file, key or array element throws to the caller.
		com.google.gson.JsonArray domainArr = new com.google.gson.JsonParser().parse(cfgstr).getAsJsonObject().get("domainEnable").getAsJsonArray();
		int domain0 = domainArr.get(0).getAsInt();		
		int domain1 = domainArr.get(1).getAsInt();
		
		// Worked cases: [0,1] gives 0, [1,0] gives 1, and [1,1] or [0,0] gives -1, meaning no
		// single preference. Note that the second flag maps to 0 and the first to 1.
		if (domain0 != domain1)
		{
			if (domain1 == 1)
				retval = 0;
			else if (domain0 == 1)
				retval = 1;
		}
		
    	return retval;
    }
    
    
	/**
	 * Detects user's region (China or not). Uses the last known location when available,
	 * otherwise the locale.
	 * @return 0 for China, 1 for other
	 */
    public static int detectRegion()
    {
    	// Without an application context, no system service can be reached, and the locale alone
    	// decides.
    	if (!Application.isContextUnset())
    	{ 
	    	LocationManager locationManager = (LocationManager)Application.getAppContext().getSystemService(Context.LOCATION_SERVICE);
	    	// The GPS fix is preferred; the network provider's last fix is used only when GPS has
	    	// none.
	    	Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    	if (location == null)
	    		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	if (location != null)
	    	{
	    	    Geocoder gcd = new Geocoder(Application.getAppContext());
	        	try
	        	{
	                // Geocoder.getFromLocation is a blocking lookup, so callers should run this
	                // off the main thread.
	                ArrayList<Address> addresses = (ArrayList<Address>) gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
	                if (addresses != null && addresses.size() > 0)
	                { 
	                	// Country code "CN" gives 0; any other country gives 1.
	                	return addresses.get(0).getCountryCode().equals("CN")?0:1;
	        		}
	        		else
	        			return UiHelper.getLocaleCode().equals("zh_CN")?0:1;
	        	}
	        	catch (IOException e) 
	        	{
	        	}
	    	}
    	}
		// Also reached when no location is known or the geocoder throws IOException. Locale
		// "zh_CN" gives 0 and every other locale gives 1.
		return UiHelper.getLocaleCode().equals("zh_CN")?0:1;
    }


    /**
     * Returns the Wi-Fi IPv4 address in dotted form, or "" before the application context is set.
     */
    public static String getWifiIpAddress() 
    {
		if (!Application.isContextUnset())
		{ 
	        WifiManager wifiManager = (WifiManager) Application.getAppContext().getSystemService(Context.WIFI_SERVICE);
	        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
	        return Formatter.formatIpAddress(ipAddress);
		}
		else 
			return "";
    }


    /**
     * Returns [lat, long] array: first, last-known GPS location, then last-known network location.
     * @return null if no location is known
     */
    public static String[] getLocationCoords()
    {
    	if (!Application.isContextUnset())
    	{ 
	    	LocationManager locationManager = (LocationManager)Application.getAppContext().getSystemService(Context.LOCATION_SERVICE);
	    	// Only the fixes already cached by the system are used. No new fix is requested, so
	    	// the values may be stale.
	    	Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

	    	if (location != null)
	    	{
	    		String[] latlong = new String[2];
	    		// Doubles become strings through default Java formatting, for example 22.3 becomes
	    		// "22.3". The same [lat, long] order is sent as "lat" and "long" by the callers.
	    		latlong[0] = location.getLatitude()+"";
	    		latlong[1] = location.getLongitude()+"";
	    		
	    		return latlong;
	    	}
	    	// Reached only when GPS has no cached fix.
	    	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	if (location != null)
	    	{
	    		String[] latlong = new String[2];
	    		latlong[0] = location.getLatitude()+"";
	    		latlong[1] = location.getLongitude()+"";
	    		
	    		return latlong;
	    	}
    	}
    	// Also returned when the application context is not yet set. Every caller checks for null
    	// before adding coordinates.
    	return null;
    }

    
    /**
     * Returns the device's MAC address without colons, cached in memory and preferences
     * @return null on failure
     */
    @SuppressLint("DefaultLocale") 
	public static String getMacAddress()
    {
    	String retStr = null;
    	
    	// The lookup goes in-memory cache first, then the "mac" preference in GenInfo, then
    	// WifiManager. Each later source fills the earlier caches, so the system is queried only
    	// once per install.
    	if (AppState.macAddress != null && !AppState.macAddress.isEmpty())
    	{
    		return AppState.macAddress;
    	}
    	
    	try{
    		String prefVal = PreferenceUtils.getString("mac", "GenInfo");
    		if (prefVal == null || prefVal.isEmpty())
    		{
    			WifiManager manager = (WifiManager) Application.getAppContext().getSystemService(Context.WIFI_SERVICE);  
    			WifiInfo info = manager.getConnectionInfo();  
        		retStr = info.getMacAddress();
            	// Example: "AA:BB:CC:00:11:22" becomes "aabbcc001122", and this form is stored.
            	retStr = retStr.replace(":", "").toLowerCase();
        		PreferenceUtils.setString("mac", retStr, "GenInfo");
        		AppState.macAddress = retStr;
    		}
    		else
    		{
    			retStr = prefVal;
    			AppState.macAddress = prefVal;
    		}
    	}
    	catch (Exception ex)
    	{
    		// Any failure, such as a null address from WifiInfo, returns null without caching, so
    		// the next call tries again.
    		retStr = null;
    	}
    		
    	return retStr;
    }


	//------------------------------------------------------------------------------------------------
	// Initialize
	//------------------------------------------------------------------------------------------------
	static {
		// Runs once when the class is first used, after the field initializers above, so the base
		// URLs are set before any request. Region 1 is the default.
		SocialApi.loadServerList( 1 );
	}

	public static void loadServerList( int regionIndex )
	{
		// Stored for getRegionIndex and for the setDomain call after sign-in.
		SocialApi.regionIndex = regionIndex;

		// server.txt is the list last saved by downloadServerList.
		File file = new File(StoragePaths.externalFilesDir + "server.txt");
		String cfg = "";

		if( file.exists() )
		{
			cfg = AppFileUtil.readTextFile(file.getAbsolutePath());
			// cached list belongs to the other region: fall back to the bundled one
			if( ( regionIndex == 0 && cfg.contains( ".com" )) ||
				( regionIndex == 1 && cfg.contains( ".cn" )) )
			{
				cfg = "";
				InputStream inputStream = null;
				try
				{
					Resources resources = Application.getAppContext().getResources();
					if (regionIndex == 0)
					{
						// regionIndex 0 reads the bundled list for one region and any other value
						// reads the list for the other; the same pair of resources is used in the
						// no-file branch below.
						inputStream = resources.openRawResource(R.raw.server_list_cn);
					} else
					{
						inputStream = resources.openRawResource(R.raw.server_list_com);
					}
					// The buffer is sized by available() and filled by a single read, then decoded
					// with the platform default charset.
					byte[] b = new byte[inputStream.available()];
					inputStream.read(b);
					cfg = new String(b);
				} catch (Exception e)
				{
				} finally
				{
					if (inputStream != null) try
					{
						inputStream.close();
					} catch (IOException e)
					{
					}
				}
			}
		} else
		{
			// No cached list yet, so the bundled resource for the region is used.
			InputStream inputStream = null;
			try
			{
				Resources resources = Application.getAppContext().getResources();
				if( regionIndex == 0 )
				{
					inputStream = resources.openRawResource(R.raw.server_list_cn);
				} else
				{
					inputStream = resources.openRawResource(R.raw.server_list_com);
				}
				byte[] b = new byte[inputStream.available()];
				inputStream.read(b);
				cfg = new String(b);
			}catch(Exception e)
			{
			}finally
			{
				if( inputStream!=null ) try { inputStream.close(); } catch (IOException e) {}
			}
		}

		// No list text at all, so fixed defaults are chosen by StoragePaths.useCnServer.
		if( cfg.length() <= 0 )
		{
			if( StoragePaths.useCnServer )
			{
				baseUrl = "https://api.mainland.example/";
				shareUrl = "http://share.mainland.example/sharing.php";
				cmsBaseUrl = "https://cloud.mainland.example/";
				notificationBaseUrl = "https://sys.mainland.example/";
			} else
			{
				baseUrl = "https://api.global.example/";
				shareUrl = "http://share.global.example/sharing.php";
				cmsBaseUrl = "https://cloud.global.example/";
				notificationBaseUrl = "https://sys.global.example/";
			}
		}else
		{
			Gson gSon = new Gson();
			ServerList list = gSon.fromJson( cfg, ServerList.class );
			// An unparseable list throws out of fromJson. A null list or one without domain
			// entries also falls back to the defaults.
			if( list == null || list.domain == null || list.domain.size() <= 0 )
			{
				if( StoragePaths.useCnServer )
				{
					baseUrl = "https://api.mainland.example/";
					shareUrl = "http://share.mainland.example/sharing.php";
					cmsBaseUrl = "https://cloud.mainland.example/";
					notificationBaseUrl = "https://sys.mainland.example/";
				} else
				{
					baseUrl = "https://api.global.example/";
					shareUrl = "http://share.global.example/sharing.php";
					cmsBaseUrl = "https://cloud.global.example/";
					notificationBaseUrl = "https://sys.global.example/";
				}
			} else
			{
				// The defaults are set first, so any base whose name does not appear in the list
				// keeps a usable value.
				if( StoragePaths.useCnServer )
				{
					baseUrl = "https://api.mainland.example/";
					shareUrl = "http://share.mainland.example/sharing.php";
					cmsBaseUrl = "https://cloud.mainland.example/";
					notificationBaseUrl = "https://sys.mainland.example/";
				} else
				{
					baseUrl = "https://api.global.example/";
					shareUrl = "http://share.global.example/sharing.php";
					cmsBaseUrl = "https://cloud.global.example/";
					notificationBaseUrl = "https://sys.global.example/";
				}

				// try each numbered server set until the config list can be downloaded
				String[] strNums = list.domain.get(0).number.split(",");
				// number is a comma-separated list of server numbers taken from the first domain
				// entry only. Each number is tried in order until a server list downloads.
				for(int c=0;c<strNums.length;c++) {
					for(int i=0;i<list.domain.size();i++){
						switch (list.domain.get(i).name) {
							case "share":
								shareUrl = "https://" + (list.domain.get(i).link.replace("%d", Integer.valueOf(strNums[c]) == 1 ? "" : strNums[c])) + "/";
								break;
							case "cloud":
								cmsBaseUrl = "https://" + (list.domain.get(i).link.replace("%d", Integer.valueOf(strNums[c]) == 1 ? "" : strNums[c])) + "/";
								break;
							case "api":
								baseUrl = "https://" + (list.domain.get(i).link.replace("%d", Integer.valueOf(strNums[c]) == 1 ? "" : strNums[c])) + "/";
								break;
							case "sys":
								notificationBaseUrl = "https://" + (list.domain.get(i).link.replace("%d", Integer.valueOf(strNums[c]) == 1 ? "" : strNums[c])) + "/";
								break;
						}
					}
					// downloadServerList uses the cmsBaseUrl just built, so each pass tests that
					// numbered set. Success overwrites server.txt and stops the loop. Otherwise
					// the last set tried stays in the fields.
					if( downloadServerList( Application.getAppContext(), file ) )
					{
						break;
					}
				}
			}
		}

		// forceGlobalServer wins over everything above, including a freshly downloaded list.
		if( StoragePaths.forceGlobalServer )
		{
			baseUrl = "https://api.global.example/";
			shareUrl = "http://share.global.example/sharing.php";
			cmsBaseUrl = "https://cloud.global.example/";
			notificationBaseUrl = "https://sys.global.example/";
		}
	}

	// return false: failed, true: succeed
	public static boolean downloadServerList( Context context, File file)
	{
		// Returns true only when the server answered 200 with a non-empty body that was written to
		// file. loadServerList uses this to pick the first working server set.
		boolean result = false;
		HttpRequest httpRequest = null;
		// Uses the current cmsBaseUrl, so loadServerList must set it before calling.
		String serverUrl = cmsBaseUrl + "cms/config/list.php";
		try
		{
			int nResponseCode = 0;
			// A POST with no body, using 5000 ms and 10000 ms timeouts.
			httpRequest = new HttpRequest(serverUrl, "POST", 5000, 10000);
			httpRequest.connect();

			{
				nResponseCode = httpRequest.getResponseCode();
				if (nResponseCode == HttpURLConnection.HTTP_OK)
				{
					result = true;
				}
			}

			if( result )
			{
				String strResponse = httpRequest.readResponseBody();
				if( strResponse != null && strResponse.length() > 0 )
				{
					// The old file is deleted before writing, so the new list replaces it
					// completely.
					if( file.exists() )
					{
						file.delete();
					}
					AppFileUtil.writeTextFile( file.getAbsolutePath(), strResponse );
				}
				else
				{
					// A 200 reply with an empty body counts as a failure, and the existing file is
					// kept.
					result = false;
				}
			}
		} catch (Exception e)
		{
			result = false;
		} finally
		{
			// The connection is always released, including after an exception.
			if( httpRequest!=null ) httpRequest.disconnect();
		}
		return result;
	}

	public static int getRegionIndex()
	{
		return regionIndex;
	}

	public static String autoLogon( String strIpAddr )
	{
		// Same as autoLogonWithToken without a retrieve token, so only the device uuid identifies
		// the account.
		return autoLogonWithToken( strIpAddr, null );
	}

	/**
	 * synchronized so two concurrent logons cannot interleave their writes of token, numid and
	 * userId.
	 */
	public static synchronized String autoLogonWithToken( String strIpAddr, String retrieveToken )
	{
		String strResult = "";
		String t = "";

		String strUrlPath = "account/autoLogon";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		// The device is identified by its uuid from Application. No email or password is sent.
		String uuid = Application.getDeviceUuid();

		params.add(new BasicNameValuePair("uuid", uuid));
		params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode() ));
		// location carries the caller's strIpAddr value, while ipAddr below carries the Wi-Fi
		// address.
		params.add(new BasicNameValuePair("location", strIpAddr ));
		params.add(new BasicNameValuePair("deviceType", MediaUtils.getDeviceType()));
		params.add(new BasicNameValuePair("deviceOS", PreferenceUtils.getString("deviceOs", "GenInfo")));
		params.add(new BasicNameValuePair("appVer", PreferenceUtils.getString("appVer", "GenInfo")));

		// lat and long are sent only when a last-known fix exists.
		String[] coords = getLocationCoords();
		if (coords != null) {
			params.add(new BasicNameValuePair("lat", coords[0]));
			params.add(new BasicNameValuePair("long", coords[1]));
		}

		params.add(new BasicNameValuePair("ipAddr", getWifiIpAddress() + "" ));
		params.add(new BasicNameValuePair("deviceId", getMacAddress()));
		params.add(new BasicNameValuePair("devToken", AppFileUtil.getRegistrationId() ));
		params.add(new BasicNameValuePair("devTokenOs", "2" ));

		// retrieveToken is sent only when non-empty.
		if( retrieveToken!=null && !retrieveToken.isEmpty())
		{
			params.add(new BasicNameValuePair("retrieveToken", retrieveToken ));
		}

		String strPostUrl = baseUrl + strUrlPath;
		String strResponse = request( 0, strPostUrl, params );
		if( strResponse.length() > 0 )
		{
			try
			{
				JsonObject jsonValue = new JsonParser().parse(strResponse).getAsJsonObject();
				t = jsonValue.get("code").getAsString();
				strResult = t + ";" + jsonValue.get("errMsg").getAsString();
				// Only code "0" stores the session. token, numid and userId are required there,
				// while username, profileImgURL, location and enableAddrBk are saved only when
				// present.
				if( t.equals( "0" ) )
				{
					PreferenceUtils.setToken(jsonValue.get("token").getAsString());
					PreferenceUtils.setNumId(jsonValue.get("numid").getAsString());
					PreferenceUtils.setUserId(jsonValue.get("userId").getAsString());

					if (jsonValue.has("username"))
					{
						PreferenceUtils.saveProfileInfo("username", jsonValue.get("username").getAsString());
					}
					if (jsonValue.has("profileImgURL"))
					{
						PreferenceUtils.saveProfileInfo("profileImgURL", jsonValue.get("profileImgURL").getAsString());
					}
					if (jsonValue.has("location"))
					{
						PreferenceUtils.saveProfileInfo("location", jsonValue.get("location").getAsString());
					}
					if (jsonValue.has("enableAddrBk"))
					{
						PreferenceUtils.saveProfileInfo("enableAddrBk", jsonValue.get("enableAddrBk").getAsString());
					}

					// Records the region whose server set issued this session.
					PreferenceUtils.setDomain("" + regionIndex);
				}
			} catch (Exception e)
			{
				// When parsing fails after the code is read, codes 401 and 999 keep whatever
				// strResult already holds, possibly "". Any other code turns it into "Error:\n"
				// plus the raw body.
				if( !t.equals("401") && !t.equals("999") )
				{
					strResult = "Error:\n" + strResponse;
				}
			}
		}
		return strResult;
	}

	public static String login( Context context, String userEmail, String strPassword)
	{
		String t="";
		String strResult = "";
		// Only the SHA-1 of the password is sent.
		String strSHA = MediaUtils.stringSha1(strPassword);
		String strUrlPath = "account/logon";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("userEmail", userEmail));
		params.add(new BasicNameValuePair("userPassword", strSHA));
		params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		params.add(new BasicNameValuePair("deviceType", MediaUtils.getDeviceType()));
		params.add(new BasicNameValuePair("deviceOS", PreferenceUtils.getString("deviceOs","GenInfo")));
		params.add(new BasicNameValuePair("appVer", PreferenceUtils.getString("appVer","GenInfo")));

		String[] coords = getLocationCoords();

		if (coords != null) {
			params.add(new BasicNameValuePair("lat", coords[0]));
			params.add(new BasicNameValuePair("long", coords[1]));
		}

		params.add(new BasicNameValuePair("ipAddr", getWifiIpAddress() + ""));
		params.add(new BasicNameValuePair("deviceId", getMacAddress()));
		params.add(new BasicNameValuePair("devToken", AppFileUtil.getRegistrationId() ));
		params.add(new BasicNameValuePair("devTokenOs", "2" ));

		String strPostUrl = baseUrl + strUrlPath;

		String strResponse = request( 0, strPostUrl, params );
		if( strResponse.length() > 0 )
		{
			try
			{
				JsonObject jsonValue = new JsonParser().parse(strResponse).getAsJsonObject();
				t = jsonValue.get("code").getAsString();
				strResult = t + ";" + jsonValue.get("errMsg").getAsString();

				// Codes "0" and "100" both store the session. Unlike autoLogonWithToken, numid is
				// not updated here.
				if( t.equals( "0" ) || t.equals( "100" ) )
				{
				PreferenceUtils.setToken(jsonValue.get("token").getAsString() );
				PreferenceUtils.setUserId( jsonValue.get("userId").getAsString() );

				if (jsonValue.has("username"))
				{
					PreferenceUtils.saveProfileInfo("username", jsonValue.get("username").getAsString());
				}
				if (jsonValue.has("profileImgURL"))
				{
					PreferenceUtils.saveProfileInfo("profileImgURL", jsonValue.get("profileImgURL").getAsString());
				}
				if (jsonValue.has("location"))
				{
					PreferenceUtils.saveProfileInfo("location", jsonValue.get("location").getAsString());
				}
				if (jsonValue.has("enableAddrBk"))
				{
					PreferenceUtils.saveProfileInfo("enableAddrBk", jsonValue.get("enableAddrBk").getAsString());
				}
				// fdListLastUpdate and fansListLastUpdate go to the ProfileUpdatesInfo set, not to
				// profile info.
				if (jsonValue.has("fdListLastUpdate"))
				{
					PreferenceUtils.setString( "fdListLastUpdate", jsonValue.get("fdListLastUpdate").getAsString(),
							"ProfileUpdatesInfo" );
				}
				if (jsonValue.has("fansListLastUpdate"))
				{
					PreferenceUtils.setString( "fansListLastUpdate", jsonValue.get("fansListLastUpdate").getAsString(),
							"ProfileUpdatesInfo" );
				}

				PreferenceUtils.setDomain("" + regionIndex);
				}
			} catch (Exception e)
			{
				if( !t.equals("401") && !t.equals("999") )
				{
					strResult = "Error:\n" + strResponse;
				}
			}
		}
		return strResult;
	}

	public static String register( Context context )
	{
		String t = "";
		String strResult = "";

		// Every field is read from the "Register" preference set rather than taken as parameters.
		// The password is sent as its SHA-1.
		String strSHA = MediaUtils.stringSha1(PreferenceUtils.getString("userPassword", "Register"));
		String strUrlPath = "account/register";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("userEmail", PreferenceUtils.getString("userEmail", "Register")));
		params.add(new BasicNameValuePair("userPassword", strSHA));
		params.add(new BasicNameValuePair("username", PreferenceUtils.getString("username", "Register")));
		params.add(new BasicNameValuePair("location", PreferenceUtils.getString("location", "Register")));
		params.add(new BasicNameValuePair("mobileNo", PreferenceUtils.getString("mobileNo","Register")));
		params.add(new BasicNameValuePair("tags", PreferenceUtils.getString("tags", "Register")));

		params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		params.add(new BasicNameValuePair("deviceType", MediaUtils.getDeviceType()));
		params.add(new BasicNameValuePair("deviceOS", PreferenceUtils.getString("deviceOs","GenInfo")));
		params.add(new BasicNameValuePair("appVer", PreferenceUtils.getString("appVer","GenInfo")));

		params.add(new BasicNameValuePair("devToken", AppFileUtil.getRegistrationId() ));
		params.add(new BasicNameValuePair("deviceId", getMacAddress()));

		String strPostUrl = baseUrl + strUrlPath;

		String strResponse = request( 0, strPostUrl, params );
		if( strResponse.length() > 0 )
		{
			try
			{
				JsonObject jsonValue = new JsonParser().parse(strResponse).getAsJsonObject();
				t = jsonValue.get("code").getAsString();
				strResult = t + ";" + jsonValue.get("errMsg").getAsString();

				Bundle bundle = new Bundle();

				// userId, the profile copies and the token are stored before the code is checked.
				// A non-zero reply still writes them when its keys exist, and a missing key throws
				// to the catch below.
				PreferenceUtils.setUserId(jsonValue.get("userId").getAsString());
				PreferenceUtils.saveProfileInfo( "username", PreferenceUtils.getString("username", "Register") );
				PreferenceUtils.saveProfileInfo( "location", PreferenceUtils.getString("location", "Register") );
				PreferenceUtils.saveProfileInfo( "mobileNo", PreferenceUtils.getString("mobileNo", "Register"));
				PreferenceUtils.saveProfileInfo( "tags", PreferenceUtils.getString("tags", "Register") );
				// enableAddrBk always starts as "0" for a new account.
				PreferenceUtils.saveProfileInfo( "enableAddrBk", "0" );

				PreferenceUtils.setToken(jsonValue.get("token").getAsString());

				if( t.equals( "0" ) )
				{
					// When the "profile" flag is "1", the avatar saved as netImgDir/"register" is
					// uploaded and the flag is reset. The upload's result string then replaces the
					// registration result.
					if( PreferenceUtils.getString("profile", "Register").equals("1") )
					{
						strResult = uploadAvatar( context, "register" );
						PreferenceUtils.setString("profile", "0", "Register" );
					}
				}
			}catch (Exception e)
			{
				// Besides 401 and 999, code "1" is also exempt from the "Error:" prefix here.
				if( !t.equals("401") && !t.equals("999") && !t.equals("1") )
				{
					strResult = "Error:\n" + strResponse;
				}
			}
		}
		return strResult;
	}

	public static String changePassword( Context context, String strOldPassword, String strNewPassword)
	{
		String strResult = "";

		// Both passwords are sent as SHA-1 hashes, matching how login and register send them.
		String strSHA = MediaUtils.stringSha1(strOldPassword);
		String newSHA = MediaUtils.stringSha1(strNewPassword);
		String strUrlPath = "account/changepwd";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
		params.add(new BasicNameValuePair("userPassword", strSHA));
		params.add(new BasicNameValuePair("newPassword", newSHA));
		params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()) );

		String strPostUrl = baseUrl + strUrlPath;

		String strResponse = request( 0, strPostUrl, params );
		if( strResponse.length() > 0 )
		{
			try
			{
				JsonObject jsonValue = new JsonParser().parse(strResponse).getAsJsonObject();
				// Example: {"code":"0","errMsg":""} gives "0;". A reply that is not this JSON
				// gives "Error:\n" plus the body.
				strResult = jsonValue.get("code").getAsString() + ";" + jsonValue.get("errMsg").getAsString();
			} catch (Exception e)
			{
				strResult = "Error:\n" + strResponse;
			}
		}
		return strResult;
	}

	public static String forgetPassword( String email )
	{
		String strResult = "";

		String strUrlPath = "account/forget";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		// Only the email and locale are sent, so no session is needed.
		params.add(new BasicNameValuePair("userEmail", email));
		params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));

		String strPostUrl = baseUrl + strUrlPath;

		String strResponse = request( 0, strPostUrl, params );
		if( strResponse.length() > 0 )
		{
			try
			{
				JsonObject jsonValue = new JsonParser().parse(strResponse).getAsJsonObject();
				strResult = jsonValue.get("code").getAsString() + ";" + jsonValue.get("errMsg").getAsString();
			}catch (Exception e)
			{
			}
		}
		// Empty on both transport and parse failure, so callers cannot tell them apart.
		return strResult;
	}

	public static String uploadAvatar( Context context , String fileName )
	{
		String strError = "";
		String strResult = "";
		String strAvatarUrl = "";

		MultipartEntity entity = new MultipartEntity();

		try
		{
			// fileName is relative to StoragePaths.netImgDir; register passes "register".
			File filePath = new File( StoragePaths.netImgDir + fileName );
			entity.addPart("filedata", new FileBody( filePath, "image/jpg" ));

			addStringPart( entity, "userId", PreferenceUtils.getUserId() );
			addStringPart( entity, "locale", UiHelper.getLocaleCode() );
			addStringPart( entity, "token",  PreferenceUtils.getToken() );
		} catch (Exception e) {
		}

		String strApiUrl = baseUrl + "profile/avatar";
		String strPostUrl = strApiUrl;

		// postEntity returns "" on a non-200 status, which skips parsing and returns "".
		String strResponse = postEntity(strPostUrl, entity);
		if( strResponse.length() > 0 )
		{
			try {
				JsonObject jsonValue = new JsonParser().parse(strResponse).getAsJsonObject();
				strError = jsonValue.get("code").getAsString();
				strResult = strError + ";" + jsonValue.get("errMsg").getAsString();
				if( jsonValue.has("avatarUrl") )
				{
					strAvatarUrl = jsonValue.get("avatarUrl").getAsString();
				}
				// The result is code;errMsg;avatarUrl with the last part empty when absent. For
				// example, code 0 and errMsg "ok" without a URL give "0;ok;".
				strResult += ";" + strAvatarUrl;
			} catch (Exception e)
			{
				// strError is set before errMsg is read, so 401 and 999 replies without errMsg
				// return "".
				if( !strError.equals("401") && !strError.equals("999") )
				{
					strResult = "Error:\n" + strResponse;
				}
			}
		}
		return strResult;
	}




    /**
     * 加载用户主页
     */
    public static String[] loadUserProfile(Context context, String targetUserId) {
        String result = "";
        String response;
        // 24 slots, indexed by field; slots left unset stay null. [0] is the code or the error
        // text, [1] errMsg, [2..19] profile fields, [20] and [21] push data for the own profile,
        // [22] location and [23] numid.
        String[] returnArray = new String[24];
        returnArray[0] = "";

        // fetch profile parameters
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
        params.add(new BasicNameValuePair("userIdTarget", targetUserId));
        params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
        params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));

        String[] geo = getLocationCoords();
        if (geo != null) {
            params.add(new BasicNameValuePair("lat", geo[0]));
            params.add(new BasicNameValuePair("long", geo[1]));
        }

        // ipAddr is sent as "" plus the address, so a missing Wi-Fi still sends a value.
        params.add(new BasicNameValuePair("ipAddr", "" + getWifiIpAddress()));

        response = request(0, baseUrl + "profile/info", params);

        int responseLen = response.length();

        try {
            if (responseLen > 0) {
                // get JSONObject from response
                JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();

                returnArray[0] = jObject.get("code").getAsString();

                returnArray[1] = jObject.get("errMsg").getAsString();

                // A non-zero code returns just [0] and [1], with every other slot null.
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

                    // Values are saved to profile info only when the requested profile is the
                    // user's own. Tags are cleared when absent, while other missing fields keep
                    // their old saved values.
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
                            // The country code also becomes UiHelper's default subtitle.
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
                        if (jObject.has("notif")){
                            JsonObject notif = jObject.get("notif").getAsJsonObject();
                            // notif must contain both devToken and devTokenOs. Otherwise the read
                            // throws, and slot [0] becomes the error text.
                            returnArray[20] = notif.get("devToken").getAsString();
                            returnArray[21] = notif.get("devTokenOs").getAsString();
                        }
                        if (jObject.has("location") && !jObject.get("location").isJsonNull()) {
                            PreferenceUtils.saveProfileInfo("location", jObject.get("location").getAsString());
                        }
                        if (jObject.has("numid") && !jObject.get("numid").isJsonNull()) {
                            String currNumid = PreferenceUtils.getNumId();
                            String newNumid = jObject.get("numid").getAsString();

                            // numid is written only when it changed.
                            if (!currNumid.equals(newNumid)) {
                                PreferenceUtils.setNumId(newNumid);
                            }
                        }
                    } else {
                        // For another user, only the name is kept, under "targetUsername" in
                        // TempInfo.
                        PreferenceUtils.setString("targetUsername", returnArray[2], "TempInfo");
                    }
                }
            }
        } catch (Exception ex) {
            // Slot [0] holds the error text, while slots filled before the failure stay set.
            result = "Error:\n" + response;
            returnArray[0] = result;
        }

        return returnArray;
    }

    /**
     * 加载用户信息
     */
    public static SparseArray<UserItem> loadUsersInfo(String targetUserId, String userIds) {
        // userIds is not sent. It only supplies the keys, in the same order as the server's "user"
        // array, and each id must be numeric.
        String[] userIdArr = userIds.split(",");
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
                        // Entry i is keyed by the i-th requested id. A reply longer than that list
                        // throws, and the empty catch keeps the entries added so far.
                        spArrUser.put(Integer.parseInt(userIdArr[i]), user);
                    }
                }
            } catch (Exception e) {
            }
        }

        // An empty or failed reply gives an empty SparseArray, never null.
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
        // location comes from the saved profile info, not from a parameter.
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
                // Example: {"code":"0","errMsg":"saved"} gives "0;saved".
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
        String result = "";
        String Url = baseUrl + "image/upload";
        String response;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        String userid = PreferenceUtils.getUserId();
        // Step 1 sends only metadata and the hash. The server can answer 101 to ask for the image
        // file.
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

        // gpsLat and gpsLong must be non-null. They are sent only when both are non-empty.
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
                    // localImageId names a file without an extension in dragImgDir. A ".jpg" copy
                    // is made for the upload and deleted afterwards.
                    String localFile = StoragePaths.dragImgDir + localImageId;

                    AppFileUtil.copyFile(localFile, StoragePaths.dragImgDir, localImageId + ".jpg");

                    localFile = localFile + ".jpg";

                    // "999;" stays only if building the multipart form throws. It is reset to ""
                    // once every part is added.
                    result = "999;";

                    MultipartEntity mpEntity = new MultipartEntity();

                    try {
                        File file = new File(localFile);
                        FileBody cbFile = new FileBody(file, "image/jpg");

                        mpEntity.addPart("filedata", cbFile);
                        addStringPart(mpEntity, "userId", PreferenceUtils.getUserId());
                        addStringPart(mpEntity, "step", "2");
                        // Step 2 repeats the metadata, adds format "jpg" and, unlike step 1, also
                        // sends an empty string for any null field through addStringPart.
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

                    // Sent to the same "image/upload" path as step 1.
                    response = postEntity(baseUrl + "image/upload", mpEntity);
                    AppFileUtil.deleteFile(localFile);
                    // get JSONObject from response
                    if (response.length() > 0) {
                        try {
                            jObject = new JsonParser().parse(response).getAsJsonObject();
                            code = jObject.get("code").getAsString();
                            errMsg = jObject.get("errMsg").getAsString();
                            String imageid = jObject.get("imageid").getAsString();
                            String shareid = jObject.get("shareid").getAsString();
                            // Step 2 gives code;errMsg;imageid;shareid, and all four keys are
                            // required.
                            result = code + ";" + errMsg + ";" + imageid + ";" + shareid;
                        } catch (Exception ex) {
                            result = "Error:\n" + response;
                        }
                    }
                } else {
                    String imageid = "";
                    String shareid = "";

                    imageid = jObject.has("imageid") ? jObject.get("imageid").getAsString() : "";
                    shareid = jObject.has("shareid") ? jObject.get("shareid").getAsString() : "";
                    // Codes other than 101 report imageid and shareid when present, for example
                    // "0;;12;34".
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
        // userId is sent only when one is stored.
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

                // imgs must be present whatever the code. Otherwise parsing throws and the method
                // returns null.
                JsonArray imgArr = jObject.get("imgs").getAsJsonArray();
                if (code.equals("0")) {
                    CacheDbHelper dbHelper = new CacheDbHelper(activity);
                    // The logged-in user's profile cache table is created if needed and cleared on
                    // every code "0" page, even when another user's images are shown.
                    dbHelper.createProfileTable(userId);
                    dbHelper.clearProfileImages(userId);
                    // An empty page returns before the cursor below is stored, so the old cursor
                    // stays.
                    if (imgArr.size() == 0)
                        return imageList;

                    for (int i = 0; i < imgArr.size(); i++) {
                        // get JSONObject Item
                        JsonObject jObjectItem = imgArr.get(i).getAsJsonObject();

                        // These variables live outside the loop and are not reset, so an entry
                        // missing a key reuses the previous entry's value.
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

                        // The whole entry is kept as JSON text in the item.
                        item = jObjectItem.toString();

                        ImageItem imageItem = new ImageItem(imageId, shareId, eventId, url, bigUrl,
                                item);

                        // Only the user's own images are cached; hasProfileImage keeps rows from
                        // being inserted twice.
                        if (userId.equals(targetUserId) && !dbHelper.hasProfileImage(imageId, shareId, userId)) {
                            dbHelper.insertProfileImage(imageItem, userId);
                        }

                        imageListItem.add(imageItem);

                        // Images are grouped into rows of three. For example, seven images give
                        // rows of 3, 3 and 1, and the last row is added when the final index is
                        // reached.
                        if (imageListItem.size() == 3) {
                            imageList.add(imageListItem);
                            imageListItem = new LinkedList<ImageItem>();
                        } else if (i == imgArr.size() - 1) {
                            imageList.add(imageListItem);
                        }
                    }
                }

                // Cursors for the user's own page and for other users are kept in separate
                // AppState fields.
                if (jObject.has("after")) {
                    if (userId.equals(targetUserId))
                        AppState.myImagesAfter = jObject.get("after").getAsString();
                    else
                        AppState.otherImagesAfter = jObject.get("after").getAsString();
                }

                // A 401 reply returns null here, unlike the marker items used elsewhere.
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
        // Comments are looked up by share and event ids without a user id.
        response = request(0, baseUrl + "image/comments", params);
        if (response.length() > 0) {
            try {
                // get JSONObject from response
                JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();
                String code = jObject.get("code").getAsString();

                // The comments array is required for every code, or null is returned.
                JsonArray commentsArr = jObject.get("comments").getAsJsonArray();

                if (code.equals("0")) {
                    for (int i = 0; i < commentsArr.size(); i++) {
                        // get JSONObject Item
                        JsonObject jObjectItem = commentsArr.get(i).getAsJsonObject();

                        // A JSON null userName or comment is skipped. The previous entry's value
                        // then remains, since these variables persist across iterations.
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
                        // Comments are appended to the caller's list in reply order.
                        comments.add(commentItem);
                    }
                }

                if (code.equals("401")) {
                    comments = null;
                }
            } catch (Exception ex) {
                comments = null;
            }
        } else {
            // No reply returns null, the same as a parse failure.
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
                // The result is code;errMsg;commentNum, for example "0;;5", with the last part
                // empty when the count is absent.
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

        // The image is deleted by share id only.
        response = request(0, baseUrl + "image/del", params);
        if (response.length() > 0) {
            try {
                // get JSONObject from response
                JsonObject jObject = new JsonParser().parse(response).getAsJsonObject();

                String code = jObject.get("code").getAsString();
                String errMsg = jObject.get("errMsg").getAsString();

                result = code + ";" + errMsg;
            } catch (Exception ex) {
                result = "Error:\n" + response;
            }
        }
        return result;
    }


	/**
	 * Appends one page of recommended items to itemsList and stores the next-page cursor in
	 * AppState.recommendAfter. Returns null on an empty response, parse failure or code "401";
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
		List<org.apache.http.message.BasicNameValuePair> 			nvps 		= new ArrayList<org.apache.http.message.BasicNameValuePair>();
		nvps.add(new org.apache.http.message.BasicNameValuePair("userId", PreferenceUtils.getUserId()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("limit", "" + limit));
		nvps.add(new org.apache.http.message.BasicNameValuePair("after", after));
		nvps.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
		// Last-known coordinates, when available, are sent with the IP address and device id.
		coords = getLocationCoords();
		if (coords != null) {
			nvps.add(new org.apache.http.message.BasicNameValuePair("lat", coords[0]));
			nvps.add(new org.apache.http.message.BasicNameValuePair("long", coords[1]));
		}
		// add ip and mac address
        nvps.add(new org.apache.http.message.BasicNameValuePair("ipAddr", getWifiIpAddress() + ""));
        nvps.add(new org.apache.http.message.BasicNameValuePair("deviceId", getMacAddress()));
        
		String result = request(0, baseUrl + "image/recommend", nvps);
		if (result.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
				JsonObject 	json	= parser.parse(result).getAsJsonObject();
	        	String		code	= json.get("code").getAsString();
	        	// imgs is required even for non-zero codes. A reply without it returns null.
	        	JsonArray	imgs	= json.get("imgs").getAsJsonArray();
				
	        	if (code.equals("0")) {
		        	// cache the result for "recommendation" page
		        	AppFileUtil.writeTextFile(com.pelvinor.base.StoragePaths.externalFilesDir + "recCache", result);
		        	
		        	// The cache file is written before this check, so an empty page also replaces
		        	// the cached reply. An empty page also returns before the cursor is stored.
		        	if (imgs.size() == 0) {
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
						if (thisListing.has("desc") && !thisListing.get("desc").isJsonNull())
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
						// users is kept as raw JSON text.
						if (thisListing.has("users"))
							users		= thisListing.get("users").toString();
						if (thisListing.has("eventId"))		eventId		= thisListing.get("eventId").getAsString();
						// tag is read only by this feed. fetchCombinedItems uses the Item
						// constructor without a tag.
						if (thisListing.has("tag"))			tag = thisListing.get("tag").getAsString();

						item = new Item(shareId, userId, imageId, viewCount, collectCount,
								commentNum, username, desc, heightScale, date, gpsLat, gpsLong, url, bigUrl, 
								event, users, eventId, tag);
						item.setLiked(isLiked);
						itemsList.add(item);
					}
	        	}
				
				if (json.has("after"))
					AppState.recommendAfter = json.get("after").getAsString();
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
	 * Same contract as fetchRecommendItems for the "my/combine" feed. It differs in three ways: no
	 * location or device parameters, no response cache, and the cursor goes to
	 * AppState.combineAfter.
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
		List<org.apache.http.message.BasicNameValuePair> 			nvps 		= new ArrayList<org.apache.http.message.BasicNameValuePair>();
		nvps.add(new org.apache.http.message.BasicNameValuePair("userId", PreferenceUtils.getUserId()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("limit", "" + limit));
		nvps.add(new org.apache.http.message.BasicNameValuePair("after", after));
		nvps.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
		// The request is posted to "my/combine" with paging only.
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
						// The "userid" key fills userIdTarget, the item's owner, not the signed-in
						// user.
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

						// Built with the same constructor as the related-share methods, without a
						// tag.
						item = new Item(shareId, userIdTarget, imageId, viewCount, collectCount,
								commentNum, username, desc, heightScale, date, gpsLat, gpsLong, url, bigUrl, 
								event, users, eventId);
						item.setLiked(isLiked);
						itemsList.add(item);
					}
				}
				
				// The cursor is stored even when the code is not "0", as long as "after" is
				// present.
				if (json.has("after"))
					AppState.combineAfter = json.get("after").getAsString();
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
	
	public static String followUser (String toFollowUserId, String userFollowName) {
		String						result		= "";
		List<org.apache.http.message.BasicNameValuePair> 			nvps 		= new ArrayList<org.apache.http.message.BasicNameValuePair>();
		nvps.add(new org.apache.http.message.BasicNameValuePair("userId", PreferenceUtils.getUserId()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("userIdFollow", toFollowUserId));
		// userFollowName is passed through together with the target id.
		nvps.add(new org.apache.http.message.BasicNameValuePair("userFollowName", userFollowName));
		nvps.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
		
		String postResult = request(0, baseUrl + "user/follow", nvps);
		if (postResult.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
	        	JsonObject 	json	= parser.parse(postResult).getAsJsonObject();
				// Example: {"code":"0","errMsg":""} gives "0;"; unparseable text gives "Error:\n"
				// plus the body.
				result = 	json.get("code").getAsString()	+ ";" +
    						json.get("errMsg").getAsString();
			} catch (Exception e) {
				result = "Error:\n" + postResult;
			}
		}
		return result;
	}
	
	public static String unfollowUser (String toUnfollowUserId) {
		String						result		= "";
		List<org.apache.http.message.BasicNameValuePair> 			nvps 		= new ArrayList<org.apache.http.message.BasicNameValuePair>();
		nvps.add(new org.apache.http.message.BasicNameValuePair("userId", PreferenceUtils.getUserId()));
		// Uses the same "userIdFollow" key as followUser.
		nvps.add(new org.apache.http.message.BasicNameValuePair("userIdFollow", toUnfollowUserId));
		nvps.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
		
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
	
	public static ArrayList<UserItem> fetchFollowUsers (ArrayList<UserItem> usersList, Activity activity, String category, String targetUserId, String after, int limit) {
		String 						result		= "",
									userIdMe	= PreferenceUtils.getUserId(),
									userId		= "",
									userName	= "",
									profileImgUrl = "";
		boolean						isFollowed	= false;
		
		// get the response
		List<org.apache.http.message.BasicNameValuePair> 			nvps 		= new ArrayList<org.apache.http.message.BasicNameValuePair>();
		nvps.add(new org.apache.http.message.BasicNameValuePair("userId", userIdMe));
		nvps.add(new org.apache.http.message.BasicNameValuePair("userIdTarget", targetUserId));
		nvps.add(new org.apache.http.message.BasicNameValuePair("limit", "" + limit));
		nvps.add(new org.apache.http.message.BasicNameValuePair("after", after));
		nvps.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
		// category must be "followers" or "following". Any other value sends nothing and returns
		// null.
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
	        	// users is required for every code, or null is returned.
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

					// The cursor is shared by both categories and is set only for code "0".
					if (json.has("after"))
						AppState.followAfter = json.get("after").getAsString();
	        	}
				
				if (code.equals("401")) {
					// A 401 reply appends a marker rather than returning null.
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
	
	public static String cacheFollowUsers (Activity activity, String category) {
		String 						result		= "", 
									getResult	= "",
									userId		= "",
									userName	= "",
									profileImgUrl = "";
		boolean						isFollowed	= false;
		final String 				userIdMe	= PreferenceUtils.getUserId();
		
		// get the response
		List<org.apache.http.message.BasicNameValuePair> 			nvps 		= new ArrayList<org.apache.http.message.BasicNameValuePair>();
		nvps.add(new org.apache.http.message.BasicNameValuePair("userId", userIdMe));
		nvps.add(new org.apache.http.message.BasicNameValuePair("userIdTarget", userIdMe));
		// limit "99999" fetches the whole list in one page for caching. No cursor is sent.
		nvps.add(new org.apache.http.message.BasicNameValuePair("limit", "99999"));
		nvps.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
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
	        	// Any parsed reply gives code;errMsg, including non-zero codes.
	        	result =	code + ";" +
					  		json.get("errMsg").getAsString();
	        	JsonArray	users	= json.get("users").getAsJsonArray();
				
	        	if (code.equals("0")) {
	        		// The table is cleared before refilling, so hasFollowUser is true only for an
	        		// id repeated within this reply. Such an id is updated instead of inserted
	        		// again.
	        		CacheDbHelper helper = new CacheDbHelper(activity);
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
		// "" when there is no reply; otherwise code;errMsg or the "Error:" text.
		return result;
	}
	
	public static String likeImage (String shareId, String imgId, String eventId) {
		String						result		= "";
		List<org.apache.http.message.BasicNameValuePair> 			nvps 		= new ArrayList<org.apache.http.message.BasicNameValuePair>();
		nvps.add(new org.apache.http.message.BasicNameValuePair("userId", PreferenceUtils.getUserId()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("shareId", shareId));
		nvps.add(new org.apache.http.message.BasicNameValuePair("imgId", imgId));
		nvps.add(new org.apache.http.message.BasicNameValuePair("eventId", eventId));
		nvps.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
		
		String postResult = request(0, baseUrl + "fav/like", nvps);
		if (postResult.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
	        	JsonObject 	json	= parser.parse(postResult).getAsJsonObject();
				// The order is code;collectCount;errMsg, unlike the code;errMsg order elsewhere.
				// For example, a code "0" reply with count 15 gives "0;15;".
				result = 	json.get("code").getAsString()							+ ";" +
							(json.has("collectCount") ? json.get("collectCount").getAsString() : "")	+ ";" +
    						json.get("errMsg").getAsString();
			} catch (Exception e) {
				result = "Error:\n" + postResult;
			}
		}
		return result;
	}
	
	public static String multiLikeImages (String shareId, String imgId, String eventId, String flag) {
		String						result		= "";
		List<org.apache.http.message.BasicNameValuePair> 			nvps 		= new ArrayList<org.apache.http.message.BasicNameValuePair>();
		nvps.add(new org.apache.http.message.BasicNameValuePair("userId", PreferenceUtils.getUserId()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("shareId", shareId));
		// flag is passed through as given.
		nvps.add(new org.apache.http.message.BasicNameValuePair("flag", flag));
		nvps.add(new org.apache.http.message.BasicNameValuePair("imgId", imgId));
		nvps.add(new org.apache.http.message.BasicNameValuePair("eventId", eventId));
		nvps.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
		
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
	
	public static String checkUserExists (String	userEmail) {
		String						result		= "";
		List<org.apache.http.message.BasicNameValuePair> 			nvps 		= new ArrayList<org.apache.http.message.BasicNameValuePair>();
		nvps.add(new org.apache.http.message.BasicNameValuePair("userEmail", userEmail));
		nvps.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		
		String postResult = request(0, baseUrl + "account/checkexistuser", nvps);
		if (postResult.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
	        	JsonObject 	json	= parser.parse(postResult).getAsJsonObject();
				result = 	json.get("code").getAsString()	+ ";" +
    						json.get("errMsg").getAsString();
			} catch (Exception e) {}
		}
		// Returns "" on parse failure, with no "Error:" prefix.
		return result;
	}
	
	public static ArrayList<UserItem> searchUsers (Activity activity, ArrayList<UserItem> usersList, String searchText,
		String after, int limit, boolean clearOldList) {
		// clearOldList replaces the list with a new one and leaves the caller's list untouched, so
		// callers must use the return value.
		if (clearOldList) {
			usersList = new ArrayList<UserItem>();
		}
		
		String 						userId		= "",
									userName	= "",
									profileImgUrl = "";
		boolean						isFollowed	= false;
		final String				userIdMe	= PreferenceUtils.getUserId();
		
		// get the response
		List<org.apache.http.message.BasicNameValuePair> 			nvps 		= new ArrayList<org.apache.http.message.BasicNameValuePair>();
		nvps.add(new org.apache.http.message.BasicNameValuePair("userId", userIdMe));
		nvps.add(new org.apache.http.message.BasicNameValuePair("searchText", searchText));
		nvps.add(new org.apache.http.message.BasicNameValuePair("after", after));
		nvps.add(new org.apache.http.message.BasicNameValuePair("limit", "" + limit));
		nvps.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
		String result = request(0, baseUrl + "user/search", nvps);
		
		// parsing results
		if (result.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
				JsonObject 	json	= parser.parse(result).getAsJsonObject();
	        	String		code	= json.get("code").getAsString();
				if (code.equals("0")) {
					// The users array is read only for code "0".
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
					
					// The cursor is stored only after a non-empty code "0" page.
					if (json.has("after"))
						AppState.userSearchAfter = json.get("after").getAsString();
				}
				if (code.equals("401")) {
					// A 401 reply appends a marker item.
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
	 * AppState.eventSearchAfter.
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
		List<org.apache.http.message.BasicNameValuePair> 			nvps 		= new ArrayList<org.apache.http.message.BasicNameValuePair>();
		nvps.add(new org.apache.http.message.BasicNameValuePair("userId", PreferenceUtils.getUserId()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("searchText", searchText));
		nvps.add(new org.apache.http.message.BasicNameValuePair("after", after));
		nvps.add(new org.apache.http.message.BasicNameValuePair("limit", "" + limit));
		nvps.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		nvps.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
		
		String result = request(0, baseUrl + "event/search", nvps);
		// parsing results
		if (result.length() > 0) {
			try {
				JsonParser	parser	= new JsonParser();
				JsonObject 	json	= parser.parse(result).getAsJsonObject();
	        	String		code	= json.get("code").getAsString();
	        	// events is read only when present.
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
						// imageCount is parsed as an int; other fields are strings.
						if (thisEvent.has("imageCount"))	imgCount 	= thisEvent.get("imageCount").getAsInt();
						if (thisEvent.has("url"))			url			= thisEvent.get("url").getAsString();

						eventsList.add(new EventItem(eventId, event, eventType, imgCount, url));
					}
					
					if (json.has("after"))
						AppState.eventSearchAfter = json.get("after").getAsString();
				}
				if (code.equals("401")) {
					// The 401 marker has a count of 0.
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



  public static ArrayList<Item> searchImages(ArrayList<Item> imageList,
      String searchKey, String after, int rows, boolean isNew) {
    // isNew starts a new list, so callers must use the return value.
    if (isNew)
      imageList = new ArrayList<Item>();

    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
    params.add(new BasicNameValuePair("searchText", searchKey));

    params.add(new BasicNameValuePair("after", after));
    params.add(new BasicNameValuePair("limit", rows + ""));
    params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
    params.add(new BasicNameValuePair("token", PreferenceUtils.getToken()));
    String response = request(0, baseUrl + "image/search", params);
    String code = "";
    if (response.length() > 0) {
      try {
        JsonParser parser = new JsonParser();
        JsonObject j_object = parser.parse(response).getAsJsonObject();
        code = j_object.get("code").getAsString();// 0: success
        if (code.equals("0")) {
          JsonArray j_array = j_object.get("imgs").getAsJsonArray();
          if (j_array.size() == 0) {
            return imageList;
          }
          for (JsonElement obj : j_array) {
            JsonObject j_obj = obj.getAsJsonObject();
            // A new Item per entry, so missing keys keep Item's defaults instead of carrying over
            // the previous entry's values.
            Item item = new Item();

            if (j_obj.has("imageid"))
              item.setImageid(j_obj.get("imageid").getAsString());
            if (j_obj.has("shareid"))
              item.setShareid(j_obj.get("shareid").getAsString());
            if (j_obj.has("collectCount"))
              item.setCollectCount(j_obj.get("collectCount").getAsString());
            if (j_obj.has("commentNum"))
              item.setCommentNum(j_obj.get("commentNum").getAsString());
            if (j_obj.has("desc"))
              item.setDesc(j_obj.get("desc").getAsString());
            if (j_obj.has("isLike"))
              item.setLiked(j_obj.get("isLike").getAsBoolean());
            if (j_obj.has("heightScale"))
              item.setHeightScale(j_obj.get("heightScale").getAsString());
            if (j_obj.has("bigurl"))
              item.setBigurl(j_obj.get("bigurl").getAsString());
            if (j_obj.has("url"))
              item.setImgUrl(j_obj.get("url").getAsString());
            if (j_obj.has("eventId"))
              item.setEventId(j_obj.get("eventId").getAsString());
            if (j_obj.has("users"))
              item.setUsers(j_obj.get("users").getAsJsonArray().toString());
                      
            imageList.add(item);
          }

          if (j_object.has("after"))
            AppState.imageSearchAfter = j_object.get("after").getAsString();
        }
      } catch (Exception e) {
        // Parse failures return null directly.
        return null;
      }
      // The 401 check runs after the try, on the code read before any failure.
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
        JsonArray j_array = j_object.get("users").getAsJsonArray();
        if (code.equals("0")) {
          if (j_array.size() == 0) {
            return userList;
          }
          for (JsonElement obj : j_array) {
            JsonObject j_obj = obj.getAsJsonObject();
            // The id key is lowercase "userid" in this reply.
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
            // Values persist across entries, so a missing key reuses the previous user's value.
            userList.add(new UserItem(userId, userName, imgURL, matchCode,
                isFollow));
          }

          if (j_object.has("after"))
            AppState.userRecommendAfter = j_object.get("after").getAsString();
        }
      } catch (Exception e) {
        return null;
      }
      // The 401 marker uses the five-argument UserItem with an empty matchCode.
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
        // events is required for every code, or null is returned.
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
            if (j_obj.has("imageCount"))
              imgCount = j_obj.get("imageCount").getAsInt();
            if (j_obj.has("url"))
              url = j_obj.get("url").getAsString();
            eventList
                .add(new EventItem(eventId, event, eventType, imgCount, url));
          }

          // The cursor is stored only after a non-empty code "0" page.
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

  public static ArrayList<Item> fetchRelatedShares(ArrayList<Item> shareList,
      String eventId, String after, int rows) {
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
    // Shares related to the given event are paged with after and limit.
    String response = request(0, baseUrl + "image/relatedShare", params);
    String code = "";
    if (response.length() > 0) {
      try {
        JsonParser parser = new JsonParser();
        JsonObject j_object = parser.parse(response).getAsJsonObject();
        code = j_object.get("code").getAsString();// 0: success
        JsonArray j_array = j_object.get("imgs").getAsJsonArray();
        if (code.equals("0")) {
          // The page size is logged before parsing.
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
            if (j_obj.has("gpsLat") && j_obj.has("gpsLong") && !j_obj.get("gpsLat").isJsonNull() && !j_obj.get("gpsLong").isJsonNull() ){
              gpsLat = j_obj.get("gpsLat").getAsString();
              gpsLong = j_obj.get("gpsLong").getAsString();
            }
            
            if (j_obj.has("event"))
              event = j_obj.get("event").getAsString();
            
            if (j_obj.has("users"))
              users = j_obj.get("users").toString();
                        
            // The Item's eventId is the requested eventId, not a per-entry value.
            Item item = new Item(shareId, userId, imageId, viewCount,
                collectCount, commentNum, userName, desc, heightScale, date,
                gpsLat, gpsLong, url, bigurl, event, users, eventId);
            item.setLiked(isLiked);
            shareList.add(item);
          }
        }
          
        // fetchRelatedImages writes the same cursor, so the two share one position.
        if (j_object.has("after"))
          AppState.relatedImagesAfter = j_object.get("after").getAsString();
      } catch (Exception e) {
        return null;
      }
      if (code.equals("401")) {
        // The 401 marker has shareId and userId "401" and zero counts.
        shareList.add(new Item("401", "401", "", "", "0", "0", "", "", "", "",
            "", "", "", "", "", "", ""));
      }
    } else
      shareList = null;

    return shareList;
  }

  public static ArrayList<Item> fetchRelatedImages(ArrayList<Item> imageList,
      String eventId, String after, int rows) {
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
    // Parsed the same way as fetchRelatedShares, against "image/relatedevent".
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
          
        if (j_object.has("after"))
          AppState.relatedImagesAfter = j_object.get("after").getAsString();
      } catch (Exception e) {
        return null;
      }
      if (code.equals("401"))
        imageList.add(new Item("401", "401", "", "", "0", "0", "", "", "", "",
            "", "", "", "", "", "", ""));
    } else
      imageList = null;

    return imageList;
  }

  public static ArrayList<EventGPSItem> fetchNearbyEvents(
      ArrayList<EventGPSItem> nearbyList, String lat, String lon, double dist) {
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("userId", PreferenceUtils.getUserId()));
    params.add(new BasicNameValuePair("lat", lat));
    params.add(new BasicNameValuePair("long", lon));
    // dist is sent as Java's double text, so 5.0 becomes "5.0".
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
        // Without an events key, the list comes back unchanged whatever the code.
        if (j_object.has("events")){
          JsonArray j_array = j_object.get("events").getAsJsonArray();
          if (code.equals("0")) {
            if (j_array.size() == 0) {
              return nearbyList;
            }
      
            // These variables persist across events, so a missing key reuses the previous event's
            // value.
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
      // The 401 check uses the code read before any later failure.
      if (code.equals("401"))
        nearbyList.add(new EventGPSItem("401", "", "", ""));
    } else
      nearbyList = null;

    return nearbyList;
  }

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
        
        // toString() keeps JSON quotes, so a string code "0" is stored as "\"0\"", while a numeric
        // 0 is stored as "0".
        detailInfo.put("code", j_object.get("code").toString());
        detailInfo.put("errMsg", j_object.get("errMsg").getAsString());
        
        if (j_object.has("shareid")) detailInfo.put("shareid", j_object.get("shareid").getAsString());
        // users is stored as raw JSON text.
        if (j_object.has("users")) detailInfo.put("users", j_object.get("users").toString());
        if (j_object.has("viewCount")) detailInfo.put("viewCount", j_object.get("viewCount").getAsString());
        if (j_object.has("collectCount")) detailInfo.put("collectCount", j_object.get("collectCount").getAsString());
        if (j_object.has("commentNum")) detailInfo.put("commentNum", j_object.get("commentNum").getAsString());
        if (j_object.has("desc")) detailInfo.put("desc", j_object.get("desc").getAsString());
        if (j_object.has("heightScale")) detailInfo.put("heightScale", j_object.get("heightScale").getAsString());
        if (j_object.has("date")) detailInfo.put("date", j_object.get("date").getAsString());
        if (j_object.has("url")) detailInfo.put("url", j_object.get("url").getAsString());
        if (j_object.has("isLike")) detailInfo.put("isLike", j_object.get("isLike").getAsString());
        if (j_object.has("bigurl")) detailInfo.put("bigurl", j_object.get("bigurl").getAsString());
        
        if (j_object.has("tel")) detailInfo.put("tel", j_object.get("tel").getAsString());
        if (j_object.has("sms")) detailInfo.put("sms", j_object.get("sms").getAsString());
        if (j_object.has("info")) detailInfo.put("info", j_object.get("info").getAsString());
        if (j_object.has("relLink")) detailInfo.put("relLink", j_object.get("relLink").getAsString());
        // loc is kept only when non-null and non-empty.
        if (j_object.has("loc") && !j_object.get("loc").isJsonNull() && !j_object.get("loc").getAsString().isEmpty()) detailInfo.put("loc", j_object.get("loc").getAsString());
        // GPS values are kept only as a pair, both present and non-null.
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

    // An empty map means there was no reply. A map without "code" means parsing failed at the
    // first field.
    return detailInfo;
  }


    public static ArrayList<ImageItem> fetchFavoriteImages(final ArrayList<ImageItem> list, final Activity activity, final String targetUserId, final String after, final int limit) {
        String shareId = "";
        String imageId = "";
        String eventId = "";
        String url = "";
        String bigurl = "";
        final String userId = PreferenceUtils.getUserId();
        final List<org.apache.http.message.BasicNameValuePair> postParameters = new ArrayList<org.apache.http.message.BasicNameValuePair>();
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userId", userId));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userIdTarget", targetUserId));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("limit", "" + limit));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("after", after));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
        final String result = request(0, baseUrl + "my/fav", postParameters);
        if (result.length() > 0) {
            String code;
            try {
                final JsonParser defaultParser = new JsonParser();
                final JsonObject jo = defaultParser.parse(result).getAsJsonObject();
                code = jo.get("code").getAsString();
                // imgs is required for every code, or null is returned.
                final JsonArray jsonArray = jo.get("imgs").getAsJsonArray();
                if (code.equals("0")) {
                    final CacheDbHelper clearDbh = new CacheDbHelper(activity);
                    // The logged-in user's favourites cache is created if needed and cleared on
                    // every code "0" page before new rows are written.
                    clearDbh.createFavTable(userId);
                    clearDbh.clearFavImages(userId);
                    Logger.logWarn("likeList", "imgs.size()=" + jsonArray.size());
                    if (jsonArray.size() == 0) {
                        return list;
                    }
                    for (int i = 0; i < jsonArray.size(); ++i) {
                        final JsonObject explrObject = jsonArray.get(i).getAsJsonObject();
                        if (explrObject.has("shareid")) {
                            shareId = explrObject.get("shareid").getAsString();
                        }
                        if (explrObject.has("imageid")) {
                            imageId = explrObject.get("imageid").getAsString();
                        }
                        if (explrObject.has("url")) {
                            url = explrObject.get("url").getAsString();
                        }
                        // eventId is skipped when it is JSON null, keeping the previous entry's
                        // value.
                        if (explrObject.has("eventId") && !explrObject.get("eventId").isJsonNull()) {
                            eventId = explrObject.get("eventId").getAsString();
                        }
                        if (explrObject.has("bigurl")) {
                            bigurl = explrObject.get("bigurl").getAsString();
                        }
                        final ImageItem item = new ImageItem(imageId, shareId, eventId, url, bigurl, explrObject.toString());
                        if (explrObject.has("shMode")) {
                            item.setShMode(explrObject.get("shMode").getAsString());
                        }
                        // Rows are keyed by share id; a repeat within this reply is updated.
                        if (!clearDbh.hasFavImage(shareId, userId)) {
                            clearDbh.insertFavImage(item, userId);
                        }
                        else {
                            clearDbh.updateFavImage(item, userId);
                        }
                        list.add(item);
                    }
                }
                if (jo.has("after")) {
                    // The cursor goes to the shared AppState.afterCursor.
                    AppState.afterCursor = jo.get("after").getAsString();
                }
            }
            catch (Exception ignored) {
                return null;
            }
            if (code.equals("401")) {
                // The 401 marker has id "401" and empty fields.
                list.add(new ImageItem("401", "", "", "", "", ""));
            }
        }
        else {
            // No reply returns null, the same as a parse failure.
            return null;
        }
        return list;
    }

    public static String syncAddressBook(final Context ctx, final String sync, final String mobileNoCtry, final String mobileNo, final String otk, final String addressBook) {
        final String userId = PreferenceUtils.getUserId();
        String result = "";
        final List<org.apache.http.message.BasicNameValuePair> postParameters = new ArrayList<org.apache.http.message.BasicNameValuePair>();
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userId", userId));
        // sync is sent as "type". Values "1" and "2" let the returned address book replace the
        // local contacts cache.
        postParameters.add(new org.apache.http.message.BasicNameValuePair("type", sync));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("mobileNoCtry", mobileNoCtry));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("mobileNo", mobileNo));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("otk", otk));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("addrbk", addressBook));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
        final String str = baseUrl + "my/addrbk";
        final String returnedStr = request(0, str, postParameters);
        if (returnedStr.length() > 0) {
            try {
                final JsonParser defaultParser = new JsonParser();
                final JsonObject jo = defaultParser.parse(returnedStr).getAsJsonObject();
                final String code = jo.get("code").getAsString();
                final String message = jo.get("errMsg").getAsString();
                result = code + ";" + message;
                if (sync.equals("1") || sync.equals("2")) {
                    if (code.equals("0") && jo.has("addrbk")) {
                        final CacheDbHelper dbh = new CacheDbHelper(ctx);
                        dbh.createContactsTable(userId);
                        // Contacts are cleared before inserting, so the cache mirrors this reply.
                        dbh.clearContacts(userId);
                        final JsonArray jsonArray = jo.get("addrbk").getAsJsonArray();
                        for (int i = 0; i < jsonArray.size(); ++i) {
                            final JsonObject c = jsonArray.get(i).getAsJsonObject();
                            // Each contact starts from empty values, so nothing carries over
                            // between entries.
                            String sname = "";
                            String sstatus = "";
                            if (c.has("name") && !c.get("name").isJsonNull()) {
                                sname = c.get("name").getAsString();
                            }
                            if (c.has("status") && !c.get("status").isJsonNull()) {
                                sstatus = c.get("status").getAsString();
                            }
                            final ContactsItem item = new ContactsItem(sname, sstatus);
                            if (c.has("mobile1") && !c.get("mobile1").isJsonNull()) {
                                item.setMobile1(c.get("mobile1").getAsString());
                            }
                            if (c.has("mobile2") && !c.get("mobile2").isJsonNull()) {
                                item.setMobile2(c.get("mobile2").getAsString());
                            }
                            if (c.has("email1") && !c.get("email1").isJsonNull()) {
                                item.setEmail1(c.get("email1").getAsString());
                            }
                            if (c.has("email2") && !c.get("email2").isJsonNull()) {
                                item.setEmail2(c.get("email2").getAsString());
                            }
                            if (c.has("userId") && !c.get("userId").isJsonNull()) {
                                item.setUserid(c.get("userId").getAsString());
                            }
                            if (c.has("username") && !c.get("username").isJsonNull()) {
                                item.setUsername(c.get("username").getAsString());
                            }
                            if (c.has("profileImgURL") && !c.get("profileImgURL").isJsonNull()) {
                                item.setUrl(c.get("profileImgURL").getAsString());
                            }
                            dbh.insertContact(item, userId);
                        }
                    }
                }
            }
            catch (Exception ignored) {}
        }
        // Parse errors return whatever result held, "" or code;errMsg.
        return result;
    }

    public static String requestFriend(final String targetId, final String msg) {
        String result = "";
        final List<org.apache.http.message.BasicNameValuePair> postParameters = new ArrayList<org.apache.http.message.BasicNameValuePair>();
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userId", PreferenceUtils.getUserId()));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userIdTarget", targetId));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("msg", msg));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
        final String str = baseUrl + "my/addfd";
        final String returnedStr = request(0, str, postParameters);
        if (returnedStr.length() > 0) {
            try {
                final JsonParser defaultParser = new JsonParser();
                final JsonObject jo = defaultParser.parse(returnedStr).getAsJsonObject();
                final String code = jo.get("code").getAsString();
                final String message = jo.get("errMsg").getAsString();
                result = code + ";" + message;
                // fdListLastUpdate is stored under ProfileUpdatesInfo, the same key that login
                // writes.
                if (jo.has("fdListLastUpdate")) {
                    PreferenceUtils.setString("fdListLastUpdate", jo.get("fdListLastUpdate").getAsString(), "ProfileUpdatesInfo");
                }
            }
            catch (Exception e) {
                result = "Error:\n" + returnedStr;
            }
        }
        return result;
    }

    public static String unfriend(final String targetId) {
        String result = "";
        final List<org.apache.http.message.BasicNameValuePair> postParameters = new ArrayList<org.apache.http.message.BasicNameValuePair>();
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userId", PreferenceUtils.getUserId()));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userIdTarget", targetId));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
        final String str = baseUrl + "my/unfd";
        final String returnedStr = request(0, str, postParameters);
        if (returnedStr.length() > 0) {
            try {
                final JsonParser defaultParser = new JsonParser();
                final JsonObject jo = defaultParser.parse(returnedStr).getAsJsonObject();
                final String code = jo.get("code").getAsString();
                final String message = jo.get("errMsg").getAsString();
                result = code + ";" + message;
                if (jo.has("fdListLastUpdate")) {
                    // Same update-time handling as requestFriend.
                    PreferenceUtils.setString("fdListLastUpdate", jo.get("fdListLastUpdate").getAsString(), "ProfileUpdatesInfo");
                }
            }
            catch (Exception e) {
                result = "Error:\n" + returnedStr;
            }
        }
        return result;
    }

    public static String syncFriendList(final Context ctx) {
        String friendId = "";
        String username = "";
        String url = "";
        String msg = "";
        final String userId = PreferenceUtils.getUserId();
        String result = "";
        final List<org.apache.http.message.BasicNameValuePair> postParameters = new ArrayList<org.apache.http.message.BasicNameValuePair>();
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userId", userId));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userIdTarget", userId));
        // limit "99999" fetches the whole friend data in one reply.
        postParameters.add(new org.apache.http.message.BasicNameValuePair("limit", "99999"));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
        final String str = baseUrl + "my/fd";
        final String returnedStr = request(0, str, postParameters);
        if (returnedStr.length() > 0) {
            try {
                final JsonParser defaultParser = new JsonParser();
                final JsonObject jo = defaultParser.parse(returnedStr).getAsJsonObject();
                final String code = jo.get("code").getAsString();
                final String message = jo.get("errMsg").getAsString();
                result = code + ";" + message;
                if (code.equals("0")) {
                    final CacheDbHelper dbh = new CacheDbHelper(ctx);
                    dbh.createFriendTable(userId);
                    // All rows are cleared first. Then applyToMe rows are stored with status "2",
                    // myfriend rows with "1" and myApply rows with "0".
                    dbh.clearFriends(userId);
                    if (jo.has("applyToMe")) {
                        final JsonArray applToMeJsonArray = jo.get("applyToMe").getAsJsonArray();
                        for (int j = 0; j < applToMeJsonArray.size(); ++j) {
                            final JsonObject applyParam = applToMeJsonArray.get(j).getAsJsonObject();
                            // These variables are shared across all three loops and are not reset.
                            if (applyParam.has("userId")) {
                                friendId = applyParam.get("userId").getAsString();
                            }
                            if (applyParam.has("username")) {
                                username = applyParam.get("username").getAsString();
                            }
                            if (applyParam.has("profileImgURL")) {
                                url = applyParam.get("profileImgURL").getAsString();
                            }
                            if (applyParam.has("msg")) {
                                msg = applyParam.get("msg").getAsString();
                            }
                            final FriendListItem item = new FriendListItem(friendId, username, url, msg, "2");
                            // hasFriend is true only when the id appeared earlier in this reply;
                            // the later group's row replaces it.
                            if (dbh.hasFriend(friendId, userId)) {
                                dbh.updateFriend(item, userId);
                            }
                            else {
                                dbh.insertFriend(item, userId);
                            }
                        }
                    }
                    if (jo.has("myfriend")) {
                        final JsonArray friendJsonArray = jo.get("myfriend").getAsJsonArray();
                        for (int i = 0; i < friendJsonArray.size(); ++i) {
                            final JsonObject params = friendJsonArray.get(i).getAsJsonObject();
                            if (params.has("userId")) {
                                friendId = params.get("userId").getAsString();
                            }
                            if (params.has("username")) {
                                username = params.get("username").getAsString();
                            }
                            if (params.has("profileImgURL")) {
                                url = params.get("profileImgURL").getAsString();
                            }
                            final FriendListItem item2 = new FriendListItem(friendId, username, url, "", "1");
                            if (dbh.hasFriend(friendId, userId)) {
                                dbh.updateFriend(item2, userId);
                            }
                            else {
                                dbh.insertFriend(item2, userId);
                            }
                        }
                    }
                    if (jo.has("myApply")) {
                        final JsonArray friendApplyJsonArray = jo.get("myApply").getAsJsonArray();
                        for (int j = 0; j < friendApplyJsonArray.size(); ++j) {
                            final JsonObject params = friendApplyJsonArray.get(j).getAsJsonObject();
                            if (params.has("userId")) {
                                friendId = params.get("userId").getAsString();
                            }
                            if (params.has("username")) {
                                username = params.get("username").getAsString();
                            }
                            if (params.has("profileImgURL")) {
                                url = params.get("profileImgURL").getAsString();
                            }
                            final FriendListItem item2 = new FriendListItem(friendId, username, url, "", "0");
                            if (dbh.hasFriend(friendId, userId)) {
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

    public static ArrayList<FriendListItem> loadFriendList(final Context ctx, final ArrayList<FriendListItem> list, final String targetUserId) {
        String friendId = "";
        String username = "";
        String url = "";
        final String userId = PreferenceUtils.getUserId();
        final List<org.apache.http.message.BasicNameValuePair> postParameters = new ArrayList<org.apache.http.message.BasicNameValuePair>();
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userId", userId));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userIdTarget", targetUserId));
        // The target's whole friend list is requested without caching.
        postParameters.add(new org.apache.http.message.BasicNameValuePair("limit", "99999"));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
        final String str = baseUrl + "my/fd";
        final String returnedStr = request(0, str, postParameters);
        if (returnedStr.length() > 0) {
            try {
                final JsonParser defaultParser = new JsonParser();
                final JsonObject jo = defaultParser.parse(returnedStr).getAsJsonObject();
                final String code = jo.get("code").getAsString();
                if (code.equals("0")) {
                    if (jo.has("myfriend")) {
                        final JsonArray friendJsonArray = jo.get("myfriend").getAsJsonArray();
                        for (int j = 0; j < friendJsonArray.size(); ++j) {
                            final JsonObject params = friendJsonArray.get(j).getAsJsonObject();
                            if (params.has("userId")) {
                                friendId = params.get("userId").getAsString();
                            }
                            if (params.has("username")) {
                                username = params.get("username").getAsString();
                            }
                            if (params.has("profileImgURL")) {
                                url = params.get("profileImgURL").getAsString();
                            }
                            // Only myfriend entries are returned, with status "1".
                            final FriendListItem item = new FriendListItem(friendId, username, url, "", "1");
                            list.add(item);
                        }
                    }
                }
                if (code.equals("401")) {
                    // A 401 reply appends a marker item.
                    list.add(new FriendListItem("401", "", "", "", ""));
                }
            }
            catch (Exception e) {
                return null;
            }
        }
        // An empty reply returns the list unchanged, unlike the feed methods, which return null.
        return list;
    }

    public static String respondFriendRequest(final String targetId, final String action) {
        String result = "";
        final List<org.apache.http.message.BasicNameValuePair> postParameters = new ArrayList<org.apache.http.message.BasicNameValuePair>();
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userId", PreferenceUtils.getUserId()));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("userIdTarget", targetId));
        // action is passed through as given.
        postParameters.add(new org.apache.http.message.BasicNameValuePair("action", action));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
        postParameters.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
        final String str = baseUrl + "my/respfd";
        final String returnedStr = request(0, str, postParameters);
        if (returnedStr.length() > 0) {
            try {
                final JsonParser defaultParser = new JsonParser();
                final JsonObject jo = defaultParser.parse(returnedStr).getAsJsonObject();
                final String code = jo.get("code").getAsString();
                final String message = jo.get("errMsg").getAsString();
                result = code + ";" + message;
                if (jo.has("fdListLastUpdate")) {
                    PreferenceUtils.setString("fdListLastUpdate", jo.get("fdListLastUpdate").getAsString(), "ProfileUpdatesInfo");
                }
            }
            catch (Exception e) {
                result = "Error:\n" + returnedStr;
            }
        }
        return result;
    }

    /**
     * synchronized so two polls cannot run at once and insert the same items twice.
     */
    public static synchronized int fetchNotifications(final boolean force) {
        int count = 0;
        // force true applies the schedule check; false skips it.
        if (shouldNotify(force)) {
            final String userId = PreferenceUtils.getUserId();
            // With no stored user nothing is fetched, and 0 is returned.
            if (userId.length() > 0) {
                // The stored cursor resumes after the last processed notification.
                final String afterCursor = PreferenceUtils.getString("notifAfter", "ProfileUpdatesInfo");
                final List<org.apache.http.message.BasicNameValuePair> postParameters = new ArrayList<org.apache.http.message.BasicNameValuePair>();
                postParameters.add(new org.apache.http.message.BasicNameValuePair("userId", userId));
                postParameters.add(new org.apache.http.message.BasicNameValuePair("locale", UiHelper.getLocaleCode()));
                if (afterCursor != null && afterCursor.length() > 0) {
                    postParameters.add(new org.apache.http.message.BasicNameValuePair("after", afterCursor));
                }
                postParameters.add(new org.apache.http.message.BasicNameValuePair("token", PreferenceUtils.getToken()));
                final String[] loc = getLocationCoords();
                if (loc != null) {
                    postParameters.add(new org.apache.http.message.BasicNameValuePair("lat", loc[0]));
                    postParameters.add(new org.apache.http.message.BasicNameValuePair("long", loc[1]));
                }
                postParameters.add(new org.apache.http.message.BasicNameValuePair("ipAddr", getWifiIpAddress() + ""));
                final String str = baseUrl + "my/notify";
                final String returnedStr = request(0, str, postParameters);
                if (returnedStr.length() > 0) {
                    try {
                        final JsonParser defaultParser = new JsonParser();
                        final JsonObject jo = defaultParser.parse(returnedStr).getAsJsonObject();
                        final String code = jo.get("code").getAsString();
                        if (code.equals("0")) {
                            // Table for this user is created if needed; rows are never cleared
                            // here.
                            final NotificationDbHelper notifyDbh = new NotificationDbHelper(Application.getAppContext());
                            notifyDbh.createTable(userId);
                            if (jo.has("item")) {
                                final JsonArray jsonArray = jo.get("item").getAsJsonArray();
                                String type = "";
                                for (int i = 0; i < jsonArray.size(); ++i) {
                                    final JsonObject explrObject = jsonArray.get(i).getAsJsonObject();
                                    if (explrObject.has("type")) {
                                        // type is not reset per item, so an item without a type
                                        // reuses the previous type.
                                        type = explrObject.get("type").getAsString();
                                    }
                                    if (type.equals("1")) {
                                        // Type 1: each msg entry is counted and upserted by
                                        // notifId.
                                        final JsonArray msgJsonArray = explrObject.get("msg").getAsJsonArray();
                                        for (int j = 0; j < msgJsonArray.size(); ++j) {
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
                                            final JsonObject msgParam = msgJsonArray.get(msgJsonArray.size() - j - 1).getAsJsonObject();
                                            if (msgParam.has("title")) {
                                                // title and content must be JSON objects; their text
                                                // form is stored.
                                                msgTitle = msgParam.get("title").getAsJsonObject().toString();
                                            }
                                            if (msgParam.has("content")) {
                                                msgContent = msgParam.get("content").getAsJsonObject().toString();
                                            }
                                            if (msgParam.has("actionCode")) {
                                                msgActionCode = msgParam.get("actionCode").getAsString();
                                            }
                                            // actionParam may be an object, stored as JSON text,
                                            // or a primitive.
                                            if (msgParam.has("actionParam") && msgParam.get("actionParam").isJsonObject()) {
                                                msgActionParam = msgParam.get("actionParam").getAsJsonObject().toString();
                                            }
                                            else if (msgParam.has("actionParam")) {
                                                msgActionParam = msgParam.get("actionParam").getAsString();
                                            }
                                            if (msgParam.has("time")) {
                                                msgTime = msgParam.get("time").getAsString();
                                            }
                                            if (msgParam.has("senderId")) {
                                                msgSenderId = msgParam.get("senderId").getAsString();
                                            }
                                            if (msgParam.has("senderName")) {
                                                msgSenderName = msgParam.get("senderName").getAsString();
                                            }
                                            if (msgParam.has("notifId")) {
                                                msgNotifId = msgParam.get("notifId").getAsString();
                                            }
                                            if (msgParam.has("profileImgURL")) {
                                                remoteProfileImgURL = msgParam.get("profileImgURL").getAsString();
                                            }
                                            final NotificationItem item = new NotificationItem(type, msgTitle, msgContent, msgActionCode, msgActionParam);
                                            item.setTime(msgTime);
                                            item.setSenderId(msgSenderId);
                                            item.setSenderName(msgSenderName);
                                            item.setNotifId(msgNotifId);
                                            item.setProfileImgURL(remoteProfileImgURL);

                                            // A value of -1 or below means absent, so a row is
                                            // inserted; otherwise the existing row is updated.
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
                                        // Type 2 follows type 1 but keeps one row per sender.
                                        final JsonArray msgJsonArray = explrObject.get("msg").getAsJsonArray();
                                        for (int j = 0; j < msgJsonArray.size(); ++j) {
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
                                            final JsonObject msgParam = msgJsonArray.get(msgJsonArray.size() - j - 1).getAsJsonObject();
                                            if (msgParam.has("title")) {
                                                msgTitle = msgParam.get("title").getAsJsonObject().toString();
                                            }
                                            if (msgParam.has("content")) {
                                                msgContent = msgParam.get("content").getAsJsonObject().toString();
                                            }
                                            if (msgParam.has("actionCode")) {
                                                msgActionCode = msgParam.get("actionCode").getAsString();
                                            }
                                            if (msgParam.has("actionParam") && msgParam.get("actionParam").isJsonObject()) {
                                                msgActionParam = msgParam.get("actionParam").getAsJsonObject().toString();
                                            }
                                            else if (msgParam.has("actionParam")) {
                                                msgActionParam = msgParam.get("actionParam").getAsString();
                                            }
                                            if (msgParam.has("time")) {
                                                msgTime = msgParam.get("time").getAsString();
                                            }
                                            if (msgParam.has("senderId")) {
                                                msgSenderId = msgParam.get("senderId").getAsString();
                                            }
                                            if (msgParam.has("senderName")) {
                                                msgSenderName = msgParam.get("senderName").getAsString();
                                            }
                                            if (msgParam.has("notifId")) {
                                                msgNotifId = msgParam.get("notifId").getAsString();
                                            }
                                            if (msgParam.has("profileImgURL")) {
                                                remoteProfileImgURL = msgParam.get("profileImgURL").getAsString();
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
                                                // The sender's older row is deleted before the
                                                // upsert.
                                                notifyDbh.deleteById(senderIdDbCount, userId);
                                            }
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
                                        // Types 3, 4 and 5 insert one row per actionParam element,
                                        // with no duplicate check.
                                        String msgActionCode = "";
                                        if (explrObject.has("actionCode")) {
                                            msgActionCode = explrObject.get("actionCode").getAsString();
                                        }
                                        if (explrObject.has("actionParam")) {
                                            final JsonArray actionParamJsonArray = explrObject.get("actionParam").getAsJsonArray();
                                            String actionParamTime = "";
                                            // count rises in the loop header, once per element.
                                            for (int k = 0; k < actionParamJsonArray.size(); ++k, ++count) {
                                                if (type.equals("3") && actionParamJsonArray.get(k).getAsJsonObject().has("time")) {
                                                    actionParamTime = actionParamJsonArray.get(k).getAsJsonObject().get("time").getAsString();
                                                }
                                                if (type.equals("4") || type.equals("5")) {
                                                    // For types 4 and 5 the time comes from each
                                                    // element's first user, and that users array must
                                                    // exist.
                                                    final JsonObject userParam = actionParamJsonArray.get(k).getAsJsonObject().get("users").getAsJsonArray().get(0).getAsJsonObject();
                                                    if (userParam.has("time")) {
                                                        actionParamTime = userParam.get("time").getAsString();
                                                    }
                                                }
                                                final NotificationItem item2 = new NotificationItem(type, "", "", msgActionCode, actionParamJsonArray.get(k).getAsJsonObject().toString());
                                                item2.setTime(actionParamTime);
                                                notifyDbh.insertNotification(item2, userId);
                                            }
                                        }
                                    }
                                    else if (type.equals("7")) {
                                        // Type 7 takes one actionCode and actionParam per item and
                                        // adds one row per content element, each needing "time".
                                        String msgActionCode = "";
                                        String msgActionParam = "";
                                        if (explrObject.has("actionCode")) {
                                            msgActionCode = explrObject.get("actionCode").getAsString();
                                        }
                                        if (explrObject.has("actionParam")) {
                                            msgActionParam = explrObject.get("actionParam").getAsString();
                                        }
                                        if (explrObject.has("content")) {
                                            final JsonArray contentJsonArray = explrObject.get("content").getAsJsonArray();
                                            for (int k = 0; k < contentJsonArray.size(); ++k, ++count) {
                                                String notiContent = "";
                                                String eventTime = "";
                                                notiContent = contentJsonArray.get(k).getAsJsonObject().toString();
                                                eventTime = contentJsonArray.get(k).getAsJsonObject().get("time").getAsString();
                                                final NotificationItem item3 = new NotificationItem(type, "", notiContent, msgActionCode, msgActionParam);
                                                item3.setTime(eventTime);
                                                notifyDbh.insertNotification(item3, userId);
                                            }
                                        }
                                    }
                                }
                            }
                            if (jo.has("after")) {
                                // The cursor is read as a number and stored as its decimal text.
                                PreferenceUtils.setString("notifAfter", "" + jo.get("after").getAsLong(), "ProfileUpdatesInfo");
                            }
                            // Scheduling happens only after a code "0" reply.
                            scheduleNextNotify();
                        }
                    }
                    catch (Exception ignored) {}
                }
            }
        }
        // Counts processed messages, including updated rows. An exception keeps the count reached
        // so far.
        return count;
    }


    public static JSONObject fetchGeocodeJson(String addressKey) {
        // addressKey must begin with "&" and be URL-encoded, because it is appended right after
        // the language value.
        String GEOCODING_URL = "http://maps.google.com/maps/api/geocode/json?sensor=false&language=";
        // The locale "zh_CN" becomes the language "zh-CN".
        String url = GEOCODING_URL + UiHelper.getLocaleCode().replace("_", "-") + addressKey;
        org.apache.http.client.methods.HttpGet httpget = new org.apache.http.client.methods.HttpGet(url);
        org.apache.http.client.HttpClient httpclient = new org.apache.http.impl.client.DefaultHttpClient();

        String response = "";
        try {
            // The body is read as UTF-8 whatever the status.
            response = org.apache.http.util.EntityUtils.toString(httpclient.execute(httpget).getEntity(), "UTF-8");
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        // Text that is not valid JSON gives an empty object, so the parsers below fall back to
        // defaults.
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
        // Uses the first result. Without one, both values stay 0.0.
        return new LatLng(lat, lon);
    }

    public static String parseFormattedAddress(JSONObject jsonObject) {
        String formattedAddress = "";
        try {
            formattedAddress = ((JSONArray) jsonObject.get("results"))
                    .getJSONObject(0).getString("formatted_address");
        } catch (JSONException e) {
        }
        // "" when there are no results.
        return formattedAddress;
    }

    public static LatLng geocodeAddress(String address) {
        try {
            // Encoded so that spaces and non-ASCII characters survive in the query string.
            address = URLEncoder.encode(address, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return parseLatLng(fetchGeocodeJson("&address=" + address));
    }

    public static String reverseGeocode(LatLng latLng) {
        // Example: latitude 22.3 and longitude 114.2 give "&latlng=22.3,114.2".
        return parseFormattedAddress(fetchGeocodeJson("&latlng=" + latLng.latitude + "," + latLng.longitude));
    }

    public static String fetchCountryCode() {
        // "105" is returned on any failure or when country_code is missing.
        String countryCode = "105";
        String url = baseUrl + "getLocale.php";
        // A GET with no parameters.
        String resp = request(1, url, null);
        if (resp.length() > 0) {
            try {
                com.google.gson.JsonObject jobject = new com.google.gson.JsonParser().parse(resp).getAsJsonObject();
                String code = "";
                if (jobject.has("country_code"))
                    code = jobject.get("country_code").getAsString();

                if (!code.isEmpty()) {
                    // Country "cn", in any letter case, gives "048"; any other non-empty code
                    // gives "105".
                    countryCode = code.equalsIgnoreCase("cn") ? "048" : "105";
                }
            } catch (Exception e) {
            }
        }
        return countryCode;
    }

    public static String buildShareLink(Resources res, String imgId, String shareId, boolean hasFormat) {
        String link = "";
        // Either id being empty gives "".
        if (!imgId.isEmpty() && !shareId.isEmpty()) {
            // Example: ids "12" and "34" give "?imgID=12&shareID=34".
            link = String.format("?imgID=%s&shareID=%s", imgId, shareId);
            if (hasFormat) {
                // hasFormat wraps the link in an HTML anchor with localized link text.
                link = String.format("<a href='%s'>%s</a>", shareUrl + link, res.getString(R.string.share_msg_link));
            } else {
                link = shareUrl + link;
            }
        }
        return link;
    }

    public static HashMap<String, String> fetchBeaconData(CPBeacon cpb) {
        List nameValuePairs = new ArrayList<>();
        // The id is UUID_major_minor, for example "u_1_2".
        String ibeacon = cpb.getProximityUUID() + "_" + cpb.getMajor() + "_" + cpb.getMinor();
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("ibeaconId", ibeacon));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("action", "get"));
        // Posted to the beacon's own cloudDomain, not to baseUrl.
        String response = request(0, cpb.cloudDomain + "d.php", nameValuePairs);
        HashMap<String, String> result = null;
        if (response.length() > 0) {
            try {
                com.google.gson.JsonObject jobject = new com.google.gson.JsonParser().parse(response).getAsJsonObject();
                String code = jobject.get("code").getAsString();
                if (code.equals("0")) {
                    float timer = 10000.0F;
                    // ibRefresh is in seconds, so "2.5" gives 2500 ms. The default is 10000.
                    if (jobject.has("ibRefresh") && jobject.get("ibRefresh").getAsString().length() > 0)
                        timer = Float.parseFloat(jobject.get("ibRefresh").getAsString()) * 1000;
                    // dragX defaults to "361" and becomes part of the local file names.
                    String dragX = "361";
                    if (jobject.has("dragX") && !jobject.get("dragX").isJsonNull() && !jobject.get("dragX").getAsString().isEmpty())
                        dragX = jobject.get("dragX").getAsString();
                    String range = "";
                    if (jobject.has("ibRange") && !jobject.get("ibRange").isJsonNull())
                        range = jobject.get("ibRange").getAsString();
                    // Takes the first slideshow and its first step, going one level deeper when
                    // that step has steps of its own.
                    com.google.gson.JsonObject areaobject = jobject.get("area1").getAsJsonObject().get("slideshow").getAsJsonArray().get(0).getAsJsonObject();
                    com.google.gson.JsonObject obj = areaobject.get("steps").getAsJsonArray().get(0).getAsJsonObject();
                    if (obj.has("steps"))
                        obj = obj.get("steps").getAsJsonArray().get(0).getAsJsonObject();
                    String imgid = obj.get("imgId").getAsString();
                    // Any '/', '\' or NUL character in the name returns null before anything is
                    // written.
                    if (!isPlainFileName(imgid + "_" + dragX))
                        return result;
                    // The url JSON keeps its raw text, with "_0" and "_2" keys renamed to "0" and
                    // "2".
                    DragDat dragDat = new DragDat(
                            imgid,
                            obj.has("format") ? obj.get("format").getAsString() : "jpg",
                            areaobject.has("event") ? areaobject.get("event").getAsString() : "",
                            obj.has("tel") ? obj.get("tel").getAsString() : "",
                            obj.has("sms") ? obj.get("sms").getAsString() : "",
                            obj.has("loc") ? obj.get("loc").getAsString() : "",
                            obj.has("tag") ? obj.get("tag").getAsString() : "",
                            obj.has("allowLoc") ? obj.get("allowLoc").getAsString() : "",
                            (obj.has("url") && !obj.get("url").isJsonNull()) ? obj.get("url").toString().replace("\"_0\"", "\"0\"").replace("\"_2\"", "\"2\"") : "",
                            obj.has("desc") ? obj.get("desc").getAsString() : "",
                            obj.has("info") ? obj.get("info").getAsString() : "",
                            obj.has("sh") ? obj.get("sh").getAsString() : "",
                            obj.has("shTm") ? obj.get("shTm").getAsString() : "",
                            obj.has("mediaId") ? obj.get("mediaId").getAsString() : ""
                    );
                    dragDat.setDevice(jobject.has("device") ? jobject.get("device").getAsString() : "");
                    dragDat.setEventGPS(areaobject.has("eventGps") ? areaobject.get("eventGps").getAsString() : "");
                    dragDat.setEventId(areaobject.has("eventId") ? areaobject.get("eventId").getAsString() : "");
                    dragDat.setEventTime(areaobject.has("eventTime") ? areaobject.get("eventTime").getAsString() : "");
                    dragDat.setEventType(areaobject.has("eventType") ? areaobject.get("eventType").getAsString() : "");
                    dragDat.setDragAction(obj.has("dragAction") ? obj.get("dragAction").getAsString() : "");
                    String hashTemp = obj.has("hashDrag") ? obj.get("hashDrag").getAsString() : "";
                    // The hash is hashDrag_mediaId, for example "abc_7".
                    dragDat.setHash(hashTemp + "_" + (obj.has("mediaId") ? obj.get("mediaId").getAsString() : ""));
                    dragDat.setDel(obj.has("del") ? obj.get("del").getAsString() : "");
                    dragDat.setDomain(obj.has("domain") ? obj.get("domain").getAsString() : "");

                    File fitem = new File(StoragePaths.dragDir + "/" + imgid + "_" + dragX + ".dat");
                    // An existing .dat file is kept; only a missing one is written.
                    if (!fitem.exists()) {
                        String desPath = StoragePaths.dragDir + "/" + imgid + "_" + dragX + ".dat";
                        AppFileUtil.writeTextFile(desPath, dragDat.toJSON());
                    }
                    String prefix = obj.get("prefix").getAsString();
                    String drag = obj.get("drag").getAsString();
                    String url = prefix + drag;
                    // The image is fetched when missing or when its SHA-1 differs from hashDrag.
                    downloadIfChanged(url, StoragePaths.dragDir, imgid + "_" + dragX, hashTemp);

                    result = new HashMap<String, String>();
                    // response is "imgid_dragX:range".
                    result.put("response", imgid + "_" + dragX + ":" + range);
                    // The timer is stored as float text, for example "10000.0".
                    result.put("ibRefreshRangeControl", String.valueOf(timer));
                    result.put("ibRange", range);
                    result.put("mPath", StoragePaths.dragDir + "/" + imgid + "_" + dragX + ".dat");
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    private static boolean isPlainFileName(String name) {
        // True when the name has no '/', '\' or NUL character.
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    public static String fetchAdUrl(int scrWidth, int scrHeight) {
        String adUrl = null;
        List nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("action", "get"));
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("width", String.valueOf(scrWidth)));
        nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("height", String.valueOf(scrHeight)));
        // Screen size is sent with the ad request.
        String response = request(0, cmsBaseUrl + "ad.php", nameValuePairs);
        if (response.length() != 0) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            try {
                AdObject ad = gson.fromJson(response, AdObject.class);
                // A URL is returned only when code is "0" and show is "true"; otherwise the result
                // is null.
                if (ad != null && "0".equals(ad.getCode()) && "true".equals(ad.getShow()))
                    adUrl = ad.getUrl();
            } catch (Exception e) {
                adUrl = null;
            }
        }
        return adUrl;
    }

    public static int readPlaylistMode(String id) {
        // The path is dragDir joined directly with id, as in the other playlist methods.
        if (new File(StoragePaths.dragDir + id + ".playlist").exists()) {
            String responseData = AppFileUtil.readTextFile(StoragePaths.dragDir + id + ".playlist");
            com.google.gson.Gson gson = new com.google.gson.Gson();
            try {
                NewBeaconData beaconData = gson.fromJson(responseData, NewBeaconData.class);
                // -1 when the file is missing or mode does not parse.
                return Integer.valueOf(beaconData.mode);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public static String requestPlaylistMode(String id, double range, String ver, String cyphyid) {
        String mode = "-1";
        String responseData = AppFileUtil.readTextFile(StoragePaths.dragDir + id + ".playlist");
        // A missing, empty or empty-area1 playlist returns "-1" without contacting the server.
        if (responseData == null || responseData.length() <= 0 || responseData.contains("\"area1\":[]"))
            return mode;

        NewBeaconData beaconData = null;
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            beaconData = gson.fromJson(responseData, NewBeaconData.class);
            if (beaconData == null)
                return mode;
        } catch (Exception e) {
            return mode;
        }

        String url = "";
        // Domain "0" uses cmsBaseUrl only while useCnServer is set, and other domains only while
        // it is clear. Otherwise a fixed host is used.
        if (beaconData.domain.equals("0")) {
            if (StoragePaths.useCnServer)
                url = cmsBaseUrl + "cms/api/cpp.php";
            else
                url = "https://service-alt.example/cms/api/cpp.php";
        } else {
            if (!StoragePaths.useCnServer)
                url = cmsBaseUrl + "cms/api/cpp.php";
            else
                url = "https://service-main.example/cms/api/cpp.php";
        }
        HttpRequest conn = null;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            conn = new HttpRequest(url, "POST", 5000, 5000);
            params.put("ibeaconId", id);
            params.put("action", "get");
            // data carries "android:" plus ver.
            params.put("data", "android:" + ver);
            params.put("cyphyid", cyphyid);
            conn.writeBody(params);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String jsonResult = conn.readResponseBody();
                //an empty slideshow area means there is nothing to play
                if (jsonResult.contains("\"area1\":[]"))
                    return mode;

                com.google.gson.Gson gson = new com.google.gson.Gson();
                // mode comes from the fresh reply, but the range test uses the stored ibRange. For
                // example, a stored 5.0 with range 7.2 gives "-1".
                String newMode = gson.fromJson(jsonResult, NewBeaconData.class).mode;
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
     * Maps each id to a pair of media id and domain or "-1" from checkPlaylistUpdate. cmsBaseUrl
     * is queried first, then a fixed host for the ids left unanswered.
     */
    public static HashMap<String, org.apache.http.message.BasicNameValuePair> fetchDeviceItems(List<String> ids, String deviceVName, String cyphyid) {
        HashMap<String, org.apache.http.message.BasicNameValuePair> items = new HashMap<String, org.apache.http.message.BasicNameValuePair>();
        if (ids != null && ids.size() > 0) {
            //first query the configured CMS
            String url = cmsBaseUrl + "cms/api/cpp2.php";
            String id = "";
            for (int i = 0; i < ids.size(); i++) {
                // Example: ids [a,b] give "a,b".
                id += (i == 0 ? "" : ",") + ids.get(i);
            }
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
                conn.writeBody(params);
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    jsonResult = conn.readResponseBody();
                }
            } catch (SocketTimeoutException ex) {
            } catch (Exception ex) {
            } finally {
                if (conn != null)
                    conn.disconnect();
            }

            // Bodies with code 404 or only blank text are treated as no data.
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
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    DeviceDetailsObject2 object = gson.fromJson(jsonResult, DeviceDetailsObject2.class);
                    if (object != null && object.devices != null && object.devices.size() > 0) {
                        for (DeviceDetailsObject2.Device dev : object.devices) {
                            String deviceId = dev.ibeaconId;
                            // The first pass uses region 0 when useCnServer is set and 1 when it
                            // is clear.
                            int region = StoragePaths.useCnServer ? 0 : 1;
                            if (dev != null && dev.area1 != null && dev.area1.slideshow != null && dev.area1.slideshow.size() > 0) {
                                String playlistId = dev.area1.slideshow.get(0).playlistId;
                                String playlistUpdatedTime = dev.area1.slideshow.get(0).playlistUpdatedTime;
                                String breakTime = dev.area1.slideshow.get(0).breakTime;
                                String repushMins = dev.repushMins;
                                String rePushTimes = dev.rePushTimes;
                                String ibRange = dev.ibRange;
                                if (deviceId != null && deviceId.length() > 0) {
                                    // One device entry may cover several ids; only ids the caller
                                    // asked for are kept.
                                    String[] deviceIds = deviceId.split(",");
                                    if (deviceIds != null && deviceIds.length > 0) {
                                        for (String addressID : deviceIds) {
                                            if (ids.contains(addressID)) {
                                                NameValuePair vp = checkPlaylistUpdate(addressID, playlistId, playlistUpdatedTime, region, breakTime, repushMins, rePushTimes, ibRange);
                                                // The first pass keeps entries even when the value
                                                // is "-1".
                                                items.put(addressID, new org.apache.http.message.BasicNameValuePair(vp.getName(), vp.getValue()));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

            // Ids without an entry after the first pass go to the second server.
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
            if (StoragePaths.useCnServer)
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
                conn.writeBody(params);
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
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
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    DeviceDetailsObject2 object = gson.fromJson(jsonResult, DeviceDetailsObject2.class);
                    if (object != null && object.devices != null && object.devices.size() > 0) {
                        for (DeviceDetailsObject2.Device dev : object.devices) {
                            String deviceId = dev.ibeaconId;
                            // The second pass uses the opposite region number.
                            int region = StoragePaths.useCnServer ? 1 : 0;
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
                                                NameValuePair vp = checkPlaylistUpdate(addressID, playlistId, playlistUpdatedTime, region, breakTime, repushMins, rePushTimes, ibRange);
                                                // Here "-1" results are dropped, so unchanged
                                                // playlists are left out.
                                                if (vp.getValue().equals("-1"))
                                                    continue;
                                                items.put(addressID, new org.apache.http.message.BasicNameValuePair(vp.getName(), vp.getValue()));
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


	
	/**
	 * Compares the stored playlist for itemId with the server's values. It returns (mediaId,
	 * domain) when the copy is missing, empty or unparseable, or when domain, update time, id,
	 * break time, push period, counter or range differ, and (mediaId, "-1") when all of them
	 * match.
	 */
	@SuppressWarnings("deprecation")
	public static BasicNameValuePair checkPlaylistUpdate(String itemId, String oldPlaylistId, String uploadTime, int domain, String domainOldBreakTime, String oldpushPeriod, String oldcounter, String oldibRange) {
		String playlistPath = StoragePaths.dragDir + itemId + ".playlist";
		if (!(new File(playlistPath)).exists()) {
			// No local copy gives an empty media id with the domain.
			return new BasicNameValuePair("", String.valueOf(domain));
		}
		
		String playlistJson = AppFileUtil.readTextFile(playlistPath);
		if (playlistJson.trim().length() <= 0 || playlistJson.contains("\"area1\":[]")) {
			return new BasicNameValuePair("", String.valueOf(domain));
		}

		NewBeaconData beaconData = null;
		try {
			beaconData = (new Gson()).fromJson(playlistJson, NewBeaconData.class);
		} catch (Exception ignored) {
			return new BasicNameValuePair("", String.valueOf(domain));
		}

		if (beaconData == null || beaconData.area1 == null || beaconData.area1.slideshow == null || beaconData.area1.slideshow.size() <= 0) {
			return new BasicNameValuePair("", String.valueOf(domain));
		}

		String cpp_media_dat = "";
		String playlistId = "";
        String playlistUpdatedTime = "";
        String domainBreakTime = "";
        String domain_new = beaconData.domain;
        String pushPeriod = beaconData.pushPeriod;
        String counter = beaconData.counter;
        String ibrange = beaconData.ibRange;
	    // cpp or playlistCover supplies the media id when present; otherwise the first step, or
	    // its first sub-step, does.
	    if (beaconData.cpp != null || beaconData.playlistCover != null) {
	        playlistId = beaconData.area1.slideshow.get(0).playlistId;
	        playlistUpdatedTime = beaconData.area1.slideshow.get(0).playlistUpdatedTime;
	        if (beaconData.cpp != null) {
                cpp_media_dat = beaconData.cpp.mediaId;
                domainBreakTime = beaconData.area1.slideshow.get(0).breakTime;
            }
	        else
            {
                cpp_media_dat = beaconData.playlistCover.mediaId;
                domainBreakTime = beaconData.area1.slideshow.get(0).breakTime;
            }
	    }
	    else
        {
	        if(beaconData.area1.slideshow.get(0).steps.get(0).steps != null)
            {
                Step step = (Step) beaconData.area1.slideshow.get(0).steps.get(0).steps.get(0);
                cpp_media_dat = step.mediaId;
                playlistId = beaconData.area1.slideshow.get(0).playlistId;
                playlistUpdatedTime = beaconData.area1.slideshow.get(0).playlistUpdatedTime;
                domainBreakTime = beaconData.area1.slideshow.get(0).breakTime;
            }
	        else
            {
                cpp_media_dat = beaconData.area1.slideshow.get(0).steps.get(0).mediaId;
                playlistId = beaconData.area1.slideshow.get(0).playlistId;
                playlistUpdatedTime = beaconData.area1.slideshow.get(0).playlistUpdatedTime;
                domainBreakTime = beaconData.area1.slideshow.get(0).breakTime;
            }
        }
	    
	    // A different domain, such as stored "0" against 1, counts as a change.
	    if (!domain_new.equals(String.valueOf(domain))) {
            return new BasicNameValuePair(cpp_media_dat, String.valueOf(domain));
        }
	    else if (!playlistUpdatedTime.equals(uploadTime)){
	    	return new BasicNameValuePair(cpp_media_dat, String.valueOf(domain));
	    }
	    else if (!playlistId.equals(oldPlaylistId)){
	    	return new BasicNameValuePair(cpp_media_dat, String.valueOf(domain));
	    }
	    else if (domainBreakTime != null && domainOldBreakTime != null && !domainBreakTime.equals(domainOldBreakTime)){
            return new BasicNameValuePair(cpp_media_dat, String.valueOf(domain));
        }
	    else if (pushPeriod != null && oldpushPeriod != null && !pushPeriod.equals(oldpushPeriod)){
            return new BasicNameValuePair(cpp_media_dat, String.valueOf(domain));
        }
        else if (counter != null && oldcounter != null && !counter.equals(oldcounter)){
            return new BasicNameValuePair(cpp_media_dat, String.valueOf(domain));
        }
        else if (ibrange != null && oldibRange != null && !ibrange.equals(oldibRange)){
            return new BasicNameValuePair(cpp_media_dat, String.valueOf(domain));
        }
	    else
        {
	        return new BasicNameValuePair(cpp_media_dat, "-1");
        }
	}
	
	
	/**
	 * Returns (dat path, state). State "1" means the server's playlist id or update time differs,
	 * or some failure occurred; "0" means they match.
	 */
	public static BasicNameValuePair fetchCppResult(String itemId, String numId, String userId) {
		String updateState = "1";

		String playlistPath = StoragePaths.dragDir + itemId + ".playlist";
		
		String playlistJson = AppFileUtil.readTextFile(playlistPath);
		// Stored copies that are blank or have an empty area1 give ("", "1").
		if (playlistJson.trim().length() <= 0 || playlistJson.contains("\"area1\":[]")) {
			return new BasicNameValuePair("", "1");
		}

		NewBeaconData beaconData = null;
		try {
			beaconData = (new Gson()).fromJson(playlistJson, NewBeaconData.class);
		} catch (Exception ignored) {
			return new BasicNameValuePair("", "1");
		}

		if (beaconData == null) {
			return new BasicNameValuePair("", "1");
		}

		String playlistId = "";
		String cpp_media_id = "";
		String reportTime = "";
		String domain = beaconData.domain;
		
		// The media id comes from cpp, then playlistCover, then the first step, in the same order
		// as checkPlaylistUpdate.
		if (beaconData.cpp != null || beaconData.playlistCover != null) {
			playlistId = beaconData.area1.slideshow.get(0).playlistId;
			if (beaconData.cpp != null) {
                cpp_media_id = beaconData.cpp.mediaId;
                reportTime = beaconData.cpp.reportedTime;
                Long durationValue = -1L;
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");
                Date reportDate = null;
                try {
                    reportDate = formatter.parse(reportTime);
                    durationValue = reportDate.getTime();
                } catch (ParseException ignored) {
                }
            }
			else
            {
                cpp_media_id = beaconData.playlistCover.mediaId;
            }
		}
		else
        {
		    if(beaconData.area1.slideshow.get(0).steps.get(0).steps == null)
            {
                playlistId = beaconData.area1.slideshow.get(0).playlistId;
                //只要以第一個step的database bid
                cpp_media_id = beaconData.area1.slideshow.get(0).steps.get(0).mediaId;
            }
		    else{
                playlistId = beaconData.area1.slideshow.get(0).playlistId;
                Step step = (Step) beaconData.area1.slideshow.get(0).steps.get(0).steps.get(0);
                cpp_media_id = step.mediaId;
            }

        }
		
		// At most two attempts. The first sets isRetry true, the second sets it false.
		boolean isRetry = true;
		int apiFailCount = 0;
		//organize request url
		String url = "";
		// For domain "0" the configured cmsBaseUrl is used only while useCnServer is set. For
		// every other domain it is used only while useCnServer is clear. Otherwise a fixed host is
		// used.
		if (domain.equals("0")){
			if (StoragePaths.useCnServer)
				url = cmsBaseUrl + "cms/" + "api/cpp.php";
			else 
				url = "https://cloud.service-cn.example/cms/api/cpp.php";
		}
		else
		{
			if(!StoragePaths.useCnServer)
				url = cmsBaseUrl + "cms/" + "api/cpp.php";
			else
				url = "https://cloud.service-global.example/cms/api/cpp.php";
        }
		HttpRequest httpReq = null;
		// one retry on timeout or error
		while(isRetry) {
			apiFailCount++;
			isRetry = apiFailCount <= 1;

			try {
				HashMap<String, String> postParams = new HashMap<>();
				httpReq = new HttpRequest(url, "POST", 5000, 5000);
				postParams.put("ibeaconId", itemId);
				postParams.put("action", "get");
				postParams.put("data", "android:" + numId);
				postParams.put("cyphyid", userId);
				httpReq.writeBody(postParams);
				httpReq.connect();
				
				if (httpReq.getResponseCode() == HttpURLConnection.HTTP_OK) {
					String responseJson = httpReq.readResponseBody();
					
					if (responseJson.contains("\"area1\":[]")) {
						return new BasicNameValuePair("", "1");
					}
					// The reply is parsed with the same model as the stored copy.
					NewBeaconData compareBdata = (new Gson()).fromJson(responseJson, NewBeaconData.class);
					
					String changeTime = "";
					String compareNewTime = "";
					// Without a usable slideshow in the reply, the state stays "1" and the stored
					// media id is kept.
					if(compareBdata != null && compareBdata.area1 != null && compareBdata.area1.slideshow != null && compareBdata.area1.slideshow.size() >0 && compareBdata.area1.slideshow.get(0).steps != null && compareBdata.area1.slideshow.get(0).steps.size() > 0){
							changeTime = beaconData.area1.slideshow.get(0).playlistUpdatedTime;
							compareNewTime = compareBdata.area1.slideshow.get(0).playlistUpdatedTime;
					
                        // Example: the same id and the same playlistUpdatedTime give "0"; a newer
                        // time gives "1".
                        if (!compareBdata.area1.slideshow.get(0).playlistId.equals(playlistId) || !compareNewTime.equals(changeTime)) {
                            updateState = "1";
                        }
                        else {
                            updateState = "0";
                        }

                        // The media id is replaced from the reply's first step, or its first
                        // sub-step.
                        if(compareBdata.area1.slideshow.get(0).steps.get(0).steps != null && compareBdata.area1.slideshow.get(0).steps.get(0).steps.size() > 0){
                            cpp_media_id = ((Step) compareBdata.area1.slideshow.get(0).steps.get(0).steps.get(0)).mediaId;
                        }
                        else{
                            cpp_media_id = compareBdata.area1.slideshow.get(0).steps.get(0).mediaId;
                        }
					}
					break;
				}
				else {
					(new File(StoragePaths.dragDir + itemId + ".playlist")).delete();
					return new BasicNameValuePair("", "1");
				}
				
			} catch (SocketTimeoutException ignored) {
				// A second timeout returns ("", "1"); the first one retries.
				if (apiFailCount > 1) {
					if (httpReq != null)
						httpReq.disconnect();
					return new BasicNameValuePair("", "1");
				}
			} catch (Exception ignored) {
			} finally {
				if (httpReq != null)
					httpReq.disconnect();
			}
		}
		
		// After two failed attempts, the state "1" is returned with the stored values. findDatPath
		// resolves the .dat path from the steps, the media id and dragX.
		return new BasicNameValuePair(MediaUtils.findDatPath(beaconData.area1.slideshow.get(0).steps, cpp_media_id, beaconData.dragX),
                updateState.equals("1") ? "1" : "0");
	}
	
	
	/**
	 * null on a decode failure or any error. No timeouts are set.
	 */
	public static Bitmap downloadBitmap(String url) {
		Bitmap imageBmp = null;
		HttpURLConnection conn = null;
		InputStream inputStream = null;
        
        try {
        	URL u = new URL(url);
        	conn = (HttpURLConnection) u.openConnection();
        	conn.setDoInput(true);
        	conn.connect();
        	
        	inputStream = conn.getInputStream();
        	imageBmp = BitmapFactory.decodeStream(inputStream);        	
        	conn.disconnect();
        	
        } catch (Exception e) {
        	imageBmp = null;
        } finally {
        	if (inputStream != null) try { inputStream.close(); } catch (IOException e) {}
        	if (conn != null)
        		conn.disconnect();
        }
        
        return imageBmp;
	}
	
	
	
	/**
	 * Errors are swallowed. Timeouts are 5000 ms and 10000 ms.
	 */
	public static void downloadToFile(String filePath, String url) {
        HttpRequest httpReq = null;
        try {
            httpReq = new HttpRequest(url, "GET", 5000, 10000);
            httpReq.downloadTo(new File(filePath));
        } catch (Exception ignored) {
        } finally {
        	if (httpReq != null)
        		httpReq.disconnect();
        }
	}
	
	
	public static String fetchDeviceDetailsBatch(String[] bids,int domain,String numId,String userId){
        String info = "";
        String allbids= "";
        HttpRequest httpReq = null;
        String url = "";
        HashMap<String, String> postParams = new HashMap<>();

        try {
            // Same host rule as fetchDeviceDetails.
            if (domain == 0) {
                if (StoragePaths.useCnServer)
                    url = cmsBaseUrl + "cms/" + "api/deviceDetailsApi2.php";
                else
                    url = "https://cloud.service-cn.example/cms/api/deviceDetailsApi2.php";
            } else {
                if (!StoragePaths.useCnServer)
                    url = cmsBaseUrl + "cms/" + "api/deviceDetailsApi2.php";
                else
                    url = "https://cloud.service-global.example/cms/api/deviceDetailsApi2.php";
            }
            httpReq = new HttpRequest(url, "POST", 5000, 10000);

            // Example: ["a","b"] gives "a,b".
            for(int i=0 ; i<bids.length ; i++)
            {
                if(i != 0)
                    allbids =allbids+","+bids[i];
                else
                    allbids =allbids+bids[i];
            }

            postParams.put("ibeaconId", allbids);
            postParams.put("action", "get");
            postParams.put("data", "" + "android:" + numId + " , bid = " + allbids);
            postParams.put("cyphyid", userId);


            httpReq.writeBody(postParams);
            httpReq.connect();

            if (httpReq.getResponseCode() == HttpURLConnection.HTTP_OK) {
                info = httpReq.readResponseBody();
                // Empty url fields are removed before the body is checked.
                info = info.replaceAll(",\"url\":\"\"", "");


                // A 200 body that is a 404 code, blank text or missing "domain" becomes "-1". A
                // non-200 reply or an error gives "".
                if(info!=null && info.length() >0 && !info.equals("") && !info.contains("\"code\":\"404\"") &&info.trim().length() >0 && info.contains("domain"))
                    httpReq.disconnect();
                else
                    info = "-1";
            }
            else{
                info = "";
                httpReq.disconnect();
            }
        }
        catch (Exception e)
        {
            info = "";
        }
        finally
        {
            if (httpReq != null)
                httpReq.disconnect();
        }

        return info;
    }
	
	public static String fetchDeviceDetails(String itemId, int domain, String numId, String userId, String ad) {	
		String info = "";
		String url = "";
		HashMap<String, String> postParams = new HashMap<>();

		try {
			// Domain 0 uses cmsBaseUrl only while useCnServer is set; other domains use it only
			// while it is clear.
			if (domain == 0) {
				if (StoragePaths.useCnServer) 
					url = cmsBaseUrl + "cms/" + "api/deviceDetailsApi.php";
				else 
					url = "https://cloud.service-cn.example/cms/api/deviceDetailsApi.php";
			} else {
				if (!StoragePaths.useCnServer)
					url = cmsBaseUrl + "cms/" + "api/deviceDetailsApi.php";
				else
					url = "https://cloud.service-global.example/cms/api/deviceDetailsApi.php";
			} 
				HttpRequest httpReq = new HttpRequest(url, "POST", 5000, 10000);
	
				// itemId is added to loadedKeys on every call.
				boolean isExists = StoragePaths.loadedKeys.contains(itemId);
				StoragePaths.loadedKeys.add(itemId);

				postParams.put("ibeaconId", itemId);
				postParams.put("action", "get");

                if (isExists) {
                    postParams.put("data", "" + "android:" + numId + " , bid = " + itemId);
                }
                else
                {
                    postParams.put("data", "" + "android:" + numId + " , bid = " + itemId);
                }

				postParams.put("cyphyid", userId);				
				
				
				httpReq.writeBody(postParams);
				httpReq.connect();
				
				if (httpReq.getResponseCode() == HttpURLConnection.HTTP_OK) {
					info = httpReq.readResponseBody();
					info = info.replaceAll(",\"url\":\"\"", "");
					
					// An unusable 200 body gives "" here, not the "-1" of the batch form.
					if(info!=null && info.length() >0 && !info.equals("") && !info.contains("\"code\":\"404\"") &&info.trim().length() >0 && info.contains("domain"))
						httpReq.disconnect();
					else
						info = "";
				}
				else{
					info = "";
					httpReq.disconnect();
				}
		} catch (Exception e) {
			info = "";
		} 
		return info;
	}	
	
		
	/**
	 * Sends a push notification for the cover step of the given playlist.
	 * @param domain
	 * @param datData
	 * @return true if the server answered with "push success"
	 */
	@SuppressWarnings({ "deprecation"})
	public static boolean sendPushNotification(Context context, String itemId, int domain, String datData) {
		boolean result = false;
		HashMap<String, String> postParams = new HashMap<>();
		String url = "";
				
		// Same host rule as the playlist APIs, applied to notificationBaseUrl.
		if (domain == 0) {
			if (StoragePaths.useCnServer)
				url = notificationBaseUrl + "notification";
			else 
				url = "https://sys.service-cn.example/notification";
		} else {			
			if (!StoragePaths.useCnServer)
				url = notificationBaseUrl + "notification";
			else
				url = "https://sys.service-global.example/notification";
        }
		// Without a cover step, returns false before any I/O.
		Step bCover = MediaUtils.findCoverStep(itemId);
		if (bCover == null) {
			return false;
		}
		
		String playlistPath = StoragePaths.dragDir + itemId + ".playlist";
		String playlistJson = AppFileUtil.readTextFile(playlistPath);
		if (playlistJson == null || playlistJson.length() <= 0 || playlistJson.contains("\"area1\":[]")) {
			return false;
		}
		
		String curUserId = PreferenceUtils.getUserId();
		NewBeaconData playlist = null;
		playlist = (new Gson()).fromJson(playlistJson, NewBeaconData.class);

		
		String eventid = playlist.area1.slideshow.get(0).eventId;
		String imagerurl = bCover.social_prefix + bCover.imageId + ".jpg";
		// The .dat path without ".dat" names the file hashed when the .dat has no hash.
		String eventPath = datData.replace(".dat", "");
				
		String device = "";
		String timestamp = "";
		String hashString = "";
		String compoundBid = "";
		
		// Empty url fields are removed before Gson parsing.
		String dragJson = AppFileUtil.readTextFile(datData).replace("\"url\":\"\",", "");
		
		try {
	        DragInfo dragInfo = (new Gson()).fromJson(dragJson, DragInfo.class);
	        
	        if (dragInfo.getDevice() != null)
	        	device = dragInfo.getDevice();
	        
	        if (dragInfo.getDesc() != null)
	        	timestamp = dragInfo.getDesc();
	        
	        if (dragInfo.getHash() != null)
	        	hashString = dragInfo.getHash();
		} catch (Exception e) {
		}
		
		if (hashString == null || hashString.length() <= 0) {
			hashString = MediaUtils.fileSha1(eventPath);
		}
		// Hash "abc_7" gives "abc"; a hash without '_' is used whole.
		String[] segs = hashString.split("_");

		compoundBid = segs.length > 1 ? segs[0] : hashString;
		
		// The stat line is written before the request, so it is kept even if the push fails.
		AppFileUtil.appendStatLog(String.valueOf(domain), //cn com ntt
				PreferenceUtils.getString("device", "GenInfo"), 
				curUserId, 
				compoundBid + ',' + device + ',' + eventid, "push", timestamp);
	
		postParams.put("from", "mobile");
		postParams.put("imageurl", imagerurl);
		// send_type is "5" with a shareId and "6" otherwise.
		postParams.put("send_type", (bCover.shareId != null && bCover.shareId.length() > 0) ? "5" : "6");
		
		String relLink = "";
		
		// relLink prefers url._0, then url._2, and is empty otherwise.
		if (bCover.url != null && bCover.url._0 != null && bCover.url._0.length() > 0) {
			relLink = bCover.url._0;			
		}
		else if (bCover.url != null && bCover.url._2 != null && bCover.url._2.length() > 0) {
			relLink = bCover.url._2;
		}
		
		postParams.put("eventid", eventid);
		postParams.put("extraUser", PreferenceUtils.getNumId());
		postParams.put("content", "");
		postParams.put("desc", bCover.desc);
		postParams.put("url", relLink);
		postParams.put("tel", bCover.tel);
		postParams.put("loc", bCover.loc);
		postParams.put("info", bCover.info);
		postParams.put("shMode", bCover.sh);
		postParams.put("relLink", relLink);
		postParams.put("shareId", bCover.shareId);
		postParams.put("imageId", bCover.imageId);
		postParams.put("senderid", playlist.senderId);
		postParams.put("sender_name", playlist.senderName);
		postParams.put("title", 
				context.getResources().getString(R.string.push_notification_msg));
		postParams.put("tw_title", "");
		postParams.put("cn_title", "");
		postParams.put("where", "123");		
		postParams.put("milog", "1");
		
		String logPath = "";

        // Only the pending log for this domain is attached.
        if (domain == 0 && !AppFileUtil.isLogEmpty("" + 0))
            logPath = StoragePaths.externalFilesDir + "log_cn";
        else if (domain == 1 && !AppFileUtil.isLogEmpty("" + 1))
            logPath = StoragePaths.externalFilesDir + "log_com";
        else if (domain == 2 && !AppFileUtil.isLogEmpty("" + 2))
            logPath = StoragePaths.externalFilesDir + "log_ntt";

        String logs = "";
		if (logPath != null && logPath.length() > 0) {
			logs = AppFileUtil.readTextFile(logPath);
		}
		
		postParams.put("logs", logs);
		HttpRequest httpReq = null;
		try {
			httpReq = new HttpRequest(url, "POST", 5000, 10000);
			
			httpReq.writeBody(postParams);
			httpReq.connect();
			
			// The body is read before the status check.
			String ret = httpReq.readResponseBody();
			
			if (httpReq.getResponseCode() == HttpURLConnection.HTTP_OK && ret.contains("push success")) {
				result = true;
			
				// On success the attached log is deleted. When all three logs are empty, the next
				// log time is advanced.
				if (logPath != null && logPath.length() > 0)
					AppFileUtil.deleteFile(logPath);
			
				if (AppFileUtil.isLogEmpty("" + 0) && AppFileUtil.isLogEmpty("" + 1) && AppFileUtil.isLogEmpty("" + 2)) {
					AppFileUtil.updateNextLogTime();
				}
			}
		} catch (SocketTimeoutException e) {
		} catch (Exception e) {
			result = false;
		} finally {
			if (httpReq != null)
				httpReq.disconnect();
		}
 		
		
		return result;
	}
}
