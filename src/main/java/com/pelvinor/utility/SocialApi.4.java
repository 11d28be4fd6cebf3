package com.pelvinor.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import com.pelvinor.base.AppState;
import com.pelvinor.base.Application;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.model.UserItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import org.a.a.v;

/**
 * Helper class to facilitate HTTP Requests to server. All functions must be handled in separate threads.
 * Creates & executes HTTPPost requests with params and returns response text.
 */
@SuppressLint("SimpleDateFormat")
public class SocialApi {
	public static String baseUrl			= "";	
	public static String shareUrl			= ""; 

	
	/**
	 * True when no check is requested, no next-notification time is stored,
	 * or the stored time (GMT+8) has already passed.
	 */
	private static boolean shouldNotify(boolean notify)
	{
		// When notify is false the stored schedule is never read.
		if (notify)
		{
			Calendar cal = Calendar.getInstance();
			try
			{
				String dateStr = PreferenceUtils.getString2("nextNotify", "LogInfo");
				if (!dateStr.isEmpty())
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
					Date dateObj = sdf.parse(dateStr);
					Calendar cal2 = Calendar.getInstance();
					cal2.setTime(dateObj);
					// A stored time equal to now still counts as not yet due. Any parse failure
					// also suppresses the notification rather than allowing it.
					if (!cal2.before(cal))
						return false;
				}
			}
			catch (Exception e)
			{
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
		String cfgstr = AppFileUtil.readTextFile(StoragePaths.externalFilesDir+"config");
		try
		{
			com.google.a.l cfg = new com.google.a.n().a(cfgstr).l();
			Calendar cal = Calendar.getInstance();
			// notifRefreshPeriod is in seconds, so 3600 puts the next notification one hour from
			// now. On any failure the previously stored time is kept.
			cal.add(Calendar.SECOND, cfg.b("notifRefreshPeriod").f());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			// The pattern and zone must match shouldNotify's parser so the stored string
			// round-trips, for example "... +0800".
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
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
		ArrayList<UserItem> ret = listToAdd;
		String response = "";
		String code = "";
		com.google.a.g userArr = null;
		String eachUserId = "";			
		String username = "";
		String profilePic = "";			
		String matchCode = "";
		boolean isFollow = false;
		
		List<v> nameValuePairs = new ArrayList<v>();
        nameValuePairs.add(new org.a.a.h.l("userId", PreferenceUtils.getUserId()));
        nameValuePairs.add(new org.a.a.h.l("imgId", imgId));
        nameValuePairs.add(new org.a.a.h.l("eventId", eventId));
        nameValuePairs.add(new org.a.a.h.l("shareId", shareId));
        nameValuePairs.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
        nameValuePairs.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));		        									
        if (listType.equals("photoShareList"))
        	response = request(0, baseUrl + "image/peopleshare", nameValuePairs);
        else
        	response = request(0, baseUrl + "image/peoplelike", nameValuePairs);

        if (response.length() > 0)
		{
			try {		        
				com.google.a.l jresp = new com.google.a.n().a(response).l();
				code = jresp.b("code").c();
				if (jresp.a("users"))
					userArr = jresp.b("users").m();
				
				if (code.equals("0"))
				{
		        	if (userArr != null && userArr.a() == 0)
	        			ret = listToAdd;
					else
					{
						for (int i=0; i<userArr.a(); i++)
	        			{
							com.google.a.l aUser = userArr.a(i).l();
	        				// These fields are reset for each user so that a key missing from one
	        				// entry does not inherit the previous user's value.
	        				eachUserId = "";			
							username = "";
							profilePic = "";			
							matchCode = "";
							isFollow = false;
							
	        				if (aUser.a("userId"))
	        					eachUserId = aUser.b("userId").c(); 
	        				if (aUser.a("username"))
	        					username = aUser.b("username").c();
	        				if (aUser.a("profileImgURL"))
	        					profilePic = aUser.b("profileImgURL").c();
	        				if (aUser.a("isFollow"))
	        					isFollow = aUser.b("isFollow").g();
	        				if (aUser.a("matchCode"))
	        					matchCode = aUser.b("matchCode").c();
	        				
	        				// Items are appended to the caller's list, so the returned list is the
	        				// same object as listToAdd, not a copy.
	        				listToAdd.add(new UserItem(eachUserId, username, profilePic, matchCode, isFollow));
	        			}
						ret = listToAdd;
					}
				}
				else if (code.equals("401"))
					listToAdd.add(new UserItem("401", "", ""));
				else
				{
					ret = null;
				}
			}
	        catch (Exception e)
	        {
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
		String serverUserId = PreferenceUtils.getUserId();

		List<v> nameValuePairs = new ArrayList<v>();
		
		// userId is sent only when one is stored, so devices that are not logged in still register
		// their push token.
		if (serverUserId != null && !serverUserId.isEmpty())
		{
			nameValuePairs.add(new org.a.a.h.l("userId", PreferenceUtils.getUserId()));
		}
		
		nameValuePairs.add(new org.a.a.h.l("devToken", AppFileUtil.getRegistrationId()));
		nameValuePairs.add(new org.a.a.h.l("devTokenOs", "2"));
		nameValuePairs.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
		nameValuePairs.add(new org.a.a.h.l("token", PreferenceUtils.getToken()));
		nameValuePairs.add(new org.a.a.h.l("deviceId", getMacAddress2()));
				
		response = request(0, baseUrl + "my/pushinfo", nameValuePairs);
        if (response.length() > 0)
        {
	        try
	        {		        
		        com.google.a.l jresp = new com.google.a.n().a(response).l();        
		        code = jresp.b("code").c();
		        // A response without errMsg throws and produces the "Error:" form, even when code
		        // is present.
		        errmsg = jresp.b("errMsg").c();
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

		
        List<v> nameValuePairs = new ArrayList<v>();
         
		if (userId != null && !userId.isEmpty())
		{
			nameValuePairs.add(new org.a.a.h.l("userId", userId));
		}
		
		nameValuePairs.add(new org.a.a.h.l("devToken", devToken));
		nameValuePairs.add(new org.a.a.h.l("devTokenOs", "2"));
		nameValuePairs.add(new org.a.a.h.l("locale", UiHelper.getLocaleCode()));
		nameValuePairs.add(new org.a.a.h.l("token", token));
		nameValuePairs.add(new org.a.a.h.l("deviceId", getMacAddress2()));
		
		response = request(0, baseUrl + "my/pushinfo", nameValuePairs);
        if (response.length() > 0)
        {
	        try
	        {		        
		        com.google.a.l jresp = new com.google.a.n().a(response).l();        
		        code = jresp.b("code").c();
		        errmsg = jresp.b("errMsg").c();
		        result = code + ";" + errmsg;
		        
		        // The registration ID is stored locally only after the server accepts it, so a
		        // failed call is retried with the same token.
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

		List<v> nameValuePairs = new ArrayList<v>();
		nameValuePairs.add(new org.a.a.h.l("email", email));
		nameValuePairs.add(new org.a.a.h.l("numid", PreferenceUtils.getNumId()));

        response = request(0, baseUrl + "account/retrieve", nameValuePairs);
        if (response.length() > 0)
        {
	        try
	        {		        
		        com.google.a.l jresp = new com.google.a.n().a(response).l();        
		        code = jresp.b("code").c();
		        errmsg = jresp.b("errMsg").c();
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
		List<v> nameValuePairs = new ArrayList<v>();
		nameValuePairs.add(new org.a.a.h.l("msg", msg));

        // The response is ignored, and a failure is not reported.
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
		List<v> nvps = new ArrayList<v>();
		nvps.add(new org.a.a.h.l("hash", hash));
		
		// Any value other than "0" or "1" leaves urlBase empty. A null or empty value uses
		// baseUrl.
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
		        com.google.a.l jresp = new com.google.a.n().a(response).l();        
		        code = jresp.b("code").c();
		        if (code.equals("0") && jresp.a("bigurl"))
		        	return jresp.b("bigurl").c();
	        }
	        catch (Exception e)
			{
	        	// An unparsable response returns this error text instead of a path, so callers
	        	// cannot rely on "" alone to detect failure.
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
		switch (domainType)
		{
		case 0:
			// While syncing, all three domain types share one server. A domainType outside 0 to 2
			// leaves urlBase empty.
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
		org.a.a.b.g httpClient = new org.a.a.f.b.h();
		String response = "";
        String content = "";
        String code = "";
        String errmsg = "";
        String result = "";
        
		content = AppFileUtil.readTextFile(logJsonFile);        
		try 
		{
	        org.a.a.b.a.g httpPost = new org.a.a.b.a.g(url);
	        // The log file is sent as the raw request body, not as form fields.
	        org.a.a.e.g se = new org.a.a.e.g(content);
	        se.b(new org.a.a.h.b("Content-Type", "application/json"));
	        httpPost.a(se);
	        org.a.a.q httpResponse = httpClient.execute(httpPost);
	        response = org.a.a.k.d.c(httpResponse.b());
	        Logger.logWarn("MIlog", "response=" + response);
	        if (response.length() > 0)
	        {
		        try
		        {		        
			        com.google.a.l jresp = new com.google.a.n().a(response).l();        
			        code = jresp.b("code").c();
			        errmsg = jresp.b("errMsg").c();
			        result = code + ";" + errmsg;
		        }
		        catch (Exception e)
		        {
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
		File dir = new File(StoragePaths.dragLogoDir);        
        // mkdir creates only the last path component, so the parent directory must already exist.
        if (!dir.exists())
      		dir.mkdir();
        // The file name is the MD5 of the URL, so each URL maps to one file. An existing file is
        // never refreshed, whatever its content.
        File destFile = new File(StoragePaths.dragLogoDir, MediaUtils.md5Hex(urlStr));
        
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
	        // This call connects and reads the status. For an error status, getInputStream throws
	        // and the exception is swallowed.
	        urlConnection.getResponseCode();
	
	        InputStream input = urlConnection.getInputStream();
	        OutputStream output = new FileOutputStream(destFile);
	        MediaUtils.copyStream(input, output);
	        
	        output.close();
	        input.close();
		}
		catch (Exception e)
		{
		}
	}

	
    private static String sha1Hex(File mFile)
    {
    	String result = "";
    	try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            FileInputStream fis = new FileInputStream(mFile);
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
        }
        return result;
    }
    
    
    /**
     * Downloads file from the given URL if it is missing or its SHA-1 differs from the given hash
     * @param urlStr
     */
    public static void downloadIfChanged(String urlStr, String targetPath, final String targetFileName, String hash)
    {
        File dir = new File(targetPath);      
        if (!dir.exists())
          dir.mkdir();
        File destFile = new File(targetPath, targetFileName);

        if (destFile.exists())
       	{
           	String existingHash = sha1Hex(destFile);
           	// The match is case-sensitive and sha1Hex always yields lowercase hex, so the expected
           	// hash must be lowercase or the file is downloaded every time. An empty result means
           	// the file could not be read, which also forces a new download.
           	if (existingHash.length() == 0 || !existingHash.equals(hash))
           	{
           		HttpRequest request;
           		try {
           			request = new HttpRequest(urlStr, "GET", 10000, 10000);
        			request.downloadTo(destFile);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
           	}
       	}
       	else
       	{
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
        if (networkInfo == null)
        	return 0;
        else if (networkInfo.isAvailable())
        {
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
	private static String request(int reqMethod, String url, List<v> nameValuePairs)
	{
		String response = "";
        
		try
		{
	        org.a.a.b.g httpClient = new org.a.a.f.b.h(createHttpClient());
			HttpRequest request = null;
			if (reqMethod == 0)
			{
				request = new HttpRequest(url, "POST", 10000, 10000);
				HashMap<String, String> postParams = new HashMap<String, String>();
				// Pairs are copied into a HashMap, so a duplicated key keeps only its last value
				// and order is not preserved. nameValuePairs is read only for POST, which is why
				// GET callers pass null.
				for (int i=0; i<nameValuePairs.size(); i++)
					postParams.put(nameValuePairs.get(i).a(), nameValuePairs.get(i).b());					
				request.encodeForm(postParams);
			}
			else if (reqMethod == 1)
			{
				request = new HttpRequest(url, "GET", 10000, 10000);
			}

			// A reqMethod other than 0 or 1 leaves request null. The exception this causes is
			// swallowed, and the method returns "".
			int respCode = request.getResponseCode();
			// Any status other than 200 yields "", which every caller treats as a failed request.
			if (respCode == 200)  // ok				
				response = request.readResponseBody();
			else
				response = "";
			if (request != null)
				request.disconnect();
		}
		catch (Exception e)
		{
		}

        // A leading byte order mark would make the JSON parsers in the callers fail on the first
        // character.
        if (response.startsWith("\uFEFF"))
        	response = response.substring(1);
        return response;
	}


	private static String postEntity(String url, org.a.a.e.a.f entity)
	{
		String response = "";
        try 
        {
        	org.a.a.b.g httpClient = new org.a.a.f.b.h(createHttpClient());
            org.a.a.b.a.g httpPost = new org.a.a.b.a.g(url);
            httpPost.a(entity);
            org.a.a.q httpResponse = httpClient.execute(httpPost);
        	int responseCode = httpResponse.a().b();
        	// Any status other than 200 returns "".
        	if (responseCode == 200)
        		response = org.a.a.k.d.c(httpResponse.b());        	
        }
        catch (Exception e)
        {
        	response = "";
        }
		return response;
	}
	
	
	private static void addStringPart(org.a.a.e.a.f mEntity, String key, String value)
	{
		try
		{
			// A null value is sent as an empty part, so the key is still present. An encoding
			// failure drops the part without notice.
			if (value == null)
				value = "";			
			mEntity.a(key, new org.a.a.e.a.a.d(value));
		}
		catch (UnsupportedEncodingException ueex)
		{				
		}
	}
	
	
	public static boolean downloadConfigFile(String mFilename)
	{
		org.a.a.b.g httpClient = new org.a.a.f.b.h(createHttpClient());
        org.a.a.b.a.d request = new org.a.a.b.a.d();
		InputStream input = null;        
		OutputStream output = null;       
		boolean downloadSuccessful = true;
		
		try
		{
	        // The local file name comes from mFilename, but the remote file is always
	        // config_android.txt.
	        output = new FileOutputStream(new File(StoragePaths.externalFilesDir, mFilename));
	        String urlStr = "https://www.vendor.example/dev/" + "config_android.txt";
	        request.a(new URI(urlStr));
	        org.a.a.q response = httpClient.execute(request);
	        org.a.a.i_2 respEntity = response.b();
	        respEntity.a(output);
	        output.flush();
		}
		catch (Exception e)
		{
			// Any exception, including a failure to open the local file, makes the method return
			// false.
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

	
	public static boolean isConfigUpToDate()
	{
		String content = "";
		String hash = "";
		try
		{
			content = request(1, "https://www.vendor.example/dev/config_android_hash.txt", null);
			com.google.a.l respJson = new com.google.a.n().a(content).l();
			hash = respJson.b("hash").c();
		}
		catch (Exception e)
		{
		}
		// Unlike downloadIfChanged, this comparison ignores case. If fetching or parsing the hash
		// fails, hash stays "" and the comparison still runs.
		return (MediaUtils.fileSha1(StoragePaths.externalFilesDir+"config").equalsIgnoreCase(hash));
	}
	
	
	public static void downloadUrlToFile(String urlStr, String destFilename)
	{
		org.a.a.b.g httpClient = new org.a.a.f.b.h(createHttpClient());
        org.a.a.b.a.d request = new org.a.a.b.a.d();
		InputStream input = null;
		OutputStream output = null;
		
		try
		{
	        output = new FileOutputStream(new File(StoragePaths.externalFilesDir, destFilename));
	        request.a(new URI(urlStr));
	        org.a.a.q response = httpClient.execute(request);
	        org.a.a.i_2 respEntity = response.b();
	        respEntity.a(output);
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

	
	public static void downloadWifiList()
	{
		org.a.a.b.g httpClient = new org.a.a.f.b.h(createHttpClient());
        org.a.a.b.a.d request = new org.a.a.b.a.d();
		InputStream input = null;        
		OutputStream output = null;   
		
		try
		{
	        String urlStr = "https://www.vendor.example/dev/" + "wifi_list.txt";
	        request.a(new URI(urlStr));
			org.a.a.q response = httpClient.execute(request);
	        org.a.a.i_2 respEntity = response.b();			
			// The local file is created only after the request has returned a response.
			output = new FileOutputStream(new File(StoragePaths.externalFilesDir, "wifi_list"));		
	        if (respEntity.c() > 0)
	        	respEntity.a(output);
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

	
    private static org.a.a.i.d createHttpClient() 
    {
        org.a.a.i.b httpParams = new org.a.a.i.b();
        org.a.a.i.c.c(httpParams,
                10 * 1000);
        org.a.a.i.c.a(httpParams, 20 * 1000);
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
		com.google.a.g domainArr = new com.google.a.n().a(cfgstr).l().b("domainEnable").m();
		int domain0 = domainArr.a(0).f();		
		int domain1 = domainArr.a(1).f();
		
		// The flags map crosswise: [0,1] gives 0 and [1,0] gives 1, while [1,1] or [0,0] give -1.
		// Nothing here is caught, so a config without two numeric entries throws to the caller.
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
    	if (!Application.isContextUnset())
    	{ 
	    	LocationManager locationManager = (LocationManager)Application.getAppContext().getSystemService(Context.LOCATION_SERVICE);
	    	// GPS is tried first and network location only when it has no fix. A geocoder
	    	// IOException or an empty result falls back to the locale.
	    	Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    	if (location == null)
	    		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	if (location != null)
	    	{
	    	    Geocoder gcd = new Geocoder(Application.getAppContext());
	        	try
	        	{
	                ArrayList<Address> addresses = (ArrayList<Address>) gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
	                if (addresses != null && addresses.size() > 0)
	                { 
	                	// Only the country code "CN" maps to 0. Every other country maps to 1.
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
		return UiHelper.getLocaleCode().equals("zh_CN")?0:1;
    }


    public static String getWifiIpAddress() 
    {
		// Without an app context this returns "" instead of touching system services.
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
	    	Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

	    	// The GPS fix wins whenever it is present, even if a newer network fix exists.
	    	if (location != null)
	    	{
	    		String[] latlong = new String[2];
	    		latlong[0] = location.getLatitude()+"";
	    		latlong[1] = location.getLongitude()+"";
	    		
	    		return latlong;
	    	}
	    	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	if (location != null)
	    	{
	    		String[] latlong = new String[2];
	    		latlong[0] = location.getLatitude()+"";
	    		latlong[1] = location.getLongitude()+"";
	    		
	    		return latlong;
	    	}
    	}
    	return null;
    }

    
    /**
     * Returns the device's MAC address without colons, cached in memory and preferences
     * @return null on failure
     */
    @SuppressLint("DefaultLocale") 
	public static String getMacAddress2()
    {
    	String retStr = null;
    	
    	// The lookup order is the in-memory cache, then preferences, then the Wi-Fi service.
    	if (AppState.macAddress != null && !AppState.macAddress.isEmpty())
    	{
    		return AppState.macAddress;
    	}
    	
    	try{
    		String prefVal = PreferenceUtils.getString2("mac", "GenInfo");
    		if (prefVal == null || prefVal.isEmpty())
    		{
    			WifiManager manager = (WifiManager) Application.getAppContext().getSystemService(Context.WIFI_SERVICE);  
    			WifiInfo info = manager.getConnectionInfo();  
        		retStr = info.getMacAddress();
            	// Colons are stripped and the value lowercased, so "AA:BB:CC:DD:EE:FF" becomes
            	// "aabbccddeeff".
            	retStr = retStr.replace(":", "").toLowerCase();
        		// The value is persisted, so later calls keep returning it from memory or
        		// preferences even if the Wi-Fi service reports a different one.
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
    		// On failure nothing is cached, so the next call tries again.
    		retStr = null;
    	}
    		
    	return retStr;
    }
}
