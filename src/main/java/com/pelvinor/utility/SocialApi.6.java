package com.pelvinor.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.model.NewBeaconData;
import com.pelvinor.model.NewBeaconData.Step;
import com.pelvinor.model.draginfo.DragInfo;
import com.google.gson.Gson;

import org.a.a.h.l;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("SimpleDateFormat")
public class SocialApi {
	/**
	 * These start empty. cmsBaseUrl and notificationBaseUrl get "cms/" and "notification" appended
	 * directly, so each must end with a slash.
	 */
	public static String baseUrl = "";
	public static String shareUrl = "";
	public static String cmsBaseUrl = "";
	public static String notificationBaseUrl = "";

	
	/**
	 * Compares the cached playlist for itemId with the values the caller saw last and returns its
	 * first media id with a domain or "-1".
	 */
	@SuppressWarnings("deprecation")
	public static l checkPlaylistUpdate(String itemId, String oldPlaylistId, String uploadTime, int domain, String domainOldBreakTime, String oldpushPeriod, String oldcounter, String oldibRange) {
		String playlistPath = StoragePaths.dragDir + itemId + ".playlist";
		if (!(new File(playlistPath)).exists()) {
			// A missing, empty or unparsable playlist, or one with no slideshow, gives an empty
			// media id with the caller's domain.
			return new l("", String.valueOf(domain));
		}
		
		String playlistJson = AppFileUtil.readTextFile(playlistPath);
		if (playlistJson.trim().length() <= 0 || playlistJson.contains("\"area1\":[]")) {
			return new l("", String.valueOf(domain));
		}

		NewBeaconData beaconData = null;
		try {
			beaconData = (new Gson()).fromJson(playlistJson, NewBeaconData.class);
		} catch (Exception ignored) {
			return new l("", String.valueOf(domain));
		}

		if (beaconData == null || beaconData.area1 == null || beaconData.area1.slideshow == null || beaconData.area1.slideshow.size() <= 0) {
			return new l("", String.valueOf(domain));
		}

		String cpp_media_dat = "";
		String playlistId = "";
        String playlistUpdatedTime = "";
        String domainBreakTime = "";
        String domain_new = beaconData.domain;
        String pushPeriod = beaconData.pushPeriod;
        String counter = beaconData.counter;
        String ibrange = beaconData.ibRange;
	    // A cpp entry takes precedence over playlistCover for the media id. With neither, the
	    // first step's media id is used, or its first nested step's when it has nested steps.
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
	    
	    // Returns the media id with the caller's domain as soon as one field differs, and with
	    // "-1" only when all match. The last four fields count as changed only when both the old
	    // and new values are non-null.
	    if (!domain_new.equals(String.valueOf(domain))) {
            return new l(cpp_media_dat, String.valueOf(domain));
        }
	    else if (!playlistUpdatedTime.equals(uploadTime)){
	    	return new l(cpp_media_dat, String.valueOf(domain));
	    }
	    else if (!playlistId.equals(oldPlaylistId)){
	    	return new l(cpp_media_dat, String.valueOf(domain));
	    }
	    else if (domainBreakTime != null && domainOldBreakTime != null && !domainBreakTime.equals(domainOldBreakTime)){
            return new l(cpp_media_dat, String.valueOf(domain));
        }
	    else if (pushPeriod != null && oldpushPeriod != null && !pushPeriod.equals(oldpushPeriod)){
            return new l(cpp_media_dat, String.valueOf(domain));
        }
        else if (counter != null && oldcounter != null && !counter.equals(oldcounter)){
            return new l(cpp_media_dat, String.valueOf(domain));
        }
        else if (ibrange != null && oldibRange != null && !ibrange.equals(oldibRange)){
            return new l(cpp_media_dat, String.valueOf(domain));
        }
	    else
        {
	        return new l(cpp_media_dat, "-1");
        }
	}
	
	
	/**
	 * Returns the dat path for the playlist's first media id with "1" when an update is needed, or
	 * "0" when the server's playlist id and update time match. An empty or unparsable playlist
	 * gives an empty path with "1".
	 */
	public static l fetchCppResult(String itemId, String numId, String userId) {
		String updateState = "1";

		String playlistPath = StoragePaths.dragDir + itemId + ".playlist";
		
		String playlistJson = AppFileUtil.readTextFile(playlistPath);
		if (playlistJson.trim().length() <= 0 || playlistJson.contains("\"area1\":[]")) {
			return new l("", "1");
		}

		NewBeaconData beaconData = null;
		try {
			beaconData = (new Gson()).fromJson(playlistJson, NewBeaconData.class);
		} catch (Exception ignored) {
			return new l("", "1");
		}

		if (beaconData == null) {
			return new l("", "1");
		}

		String playlistId = "";
		String cpp_media_id = "";
		String reportTime = "";
		String domain = beaconData.domain;
		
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
		
		boolean isRetry = true;
		int apiFailCount = 0;
		//organize request url
		String url = "";
		// For domain "0" the configured cmsBaseUrl is used only while isUploading is set. For
		// every other domain it is used only while isUploading is clear. Otherwise a fixed host is
		// used.
		if (domain.equals("0")){
			if (StoragePaths.isUploading)
				url = cmsBaseUrl + "cms/" + "api/cpp.php";
			else 
				url = "https://cloud.service-cn.example/cms/api/cpp.php";
		}
		else
		{
			if(!StoragePaths.isUploading)
				url = cmsBaseUrl + "cms/" + "api/cpp.php";
			else
				url = "https://cloud.service-global.example/cms/api/cpp.php";
        }
		HttpRequest httpReq = null;
		// one retry on timeout or error
		while(isRetry) {
			apiFailCount++;
			// The counter is bumped before the check, so the loop runs at most twice: the first
			// pass leaves isRetry true and the second sets it false.
			isRetry = apiFailCount <= 1;

			try {
				HashMap<String, String> postParams = new HashMap<>();
				httpReq = new HttpRequest(url, "POST", 5000, 5000);
				postParams.put("ibeaconId", itemId);
				postParams.put("action", "get");
				postParams.put("data", "android:" + numId);
				postParams.put("cyphyid", userId);
				httpReq.setPostParams(postParams);
				httpReq.execute();
				
				// Any status other than 200 deletes the cached playlist and reports an update
				// without retrying.
				if (httpReq.getResponseCode() == 200) {
					String responseJson = httpReq.getResponseBody();
					
					if (responseJson.contains("\"area1\":[]")) {
						return new l("", "1");
					}
					NewBeaconData compareBdata = (new Gson()).fromJson(responseJson, NewBeaconData.class);
					
					String changeTime = "";
					String compareNewTime = "";
					// updateState becomes "0" only when the server's first playlist id and update
					// time both match the cached playlist. A 200 reply without slideshow steps
					// keeps "1".
					if(compareBdata != null && compareBdata.area1 != null && compareBdata.area1.slideshow != null && compareBdata.area1.slideshow.size() >0 && compareBdata.area1.slideshow.get(0).steps != null && compareBdata.area1.slideshow.get(0).steps.size() > 0){
							changeTime = beaconData.area1.slideshow.get(0).playlistUpdatedTime;
							compareNewTime = compareBdata.area1.slideshow.get(0).playlistUpdatedTime;
					
                        if (!compareBdata.area1.slideshow.get(0).playlistId.equals(playlistId) || !compareNewTime.equals(changeTime)) {
                            updateState = "1";
                        }
                        else {
                            updateState = "0";
                        }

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
					return new l("", "1");
				}
				
			} catch (SocketTimeoutException ignored) {
				// Only a second timeout gives up with an empty path. A first timeout falls through
				// to the retry, and any other exception on the second pass ends the loop and
				// reaches the final return with the cached media id and updateState still "1".
				if (apiFailCount > 1) {
					if (httpReq != null)
						httpReq.disconnect();
					return new l("", "1");
				}
			} catch (Exception ignored) {
			} finally {
				if (httpReq != null)
					httpReq.disconnect();
			}
		}
		
		// The dat path is looked up in the cached steps even when cpp_media_id came from the
		// server reply.
		return new l(MediaUtils.findDatPath(beaconData.area1.slideshow.get(0).steps, cpp_media_id, beaconData.dragX),
                updateState.equals("1") ? "1" : "0");
	}
	
	
	/**
	 * Returns null on any failure, including a stream BitmapFactory cannot decode.
	 */
	public static Bitmap downloadBitmap(String url) {
		Bitmap imageBmp = null;
        
        try {
        	URL u = new URL(url);
        	HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        	conn.setDoInput(true);
        	conn.connect();
        	
        	InputStream inputStream = conn.getInputStream();
        	imageBmp = BitmapFactory.decodeStream(inputStream);        	
        	conn.disconnect();
        	
        } catch (Exception e) {
        	imageBmp = null;
        }
        
        return imageBmp;
	}
	
	
	
	/**
	 * Failures are swallowed and the caller gets no signal, so it must check the file itself.
	 */
	public static void downloadToFile(String filePath, String url) {
        HttpRequest httpReq = null;
        try {
            httpReq = new HttpRequest(url, "GET", 5000, 10000);
            httpReq.saveToFile(new File(filePath));
        } catch (Exception ignored) {
        } finally {
        	if (httpReq != null)
        		httpReq.disconnect();
        }
	}
	
	
	/**
	 * Returns the body on success. A 200 body that lacks "domain" or carries a 404 code gives
	 * "-1". Any other status or exception gives "".
	 */
	public static String fetchDeviceDetailsBatch(String[] bids,int domain,String numId,String userId){
        String info = "";
        String allbids= "";
        String url = "";
        HashMap<String, String> postParams = new HashMap<>();

        try {
            if (domain == 0) {
                if (StoragePaths.isUploading)
                    url = cmsBaseUrl + "cms/" + "api/deviceDetailsApi2.php";
                else
                    url = "https://cloud.service-cn.example/cms/api/deviceDetailsApi2.php";
            } else {
                if (!StoragePaths.isUploading)
                    url = cmsBaseUrl + "cms/" + "api/deviceDetailsApi2.php";
                else
                    url = "https://cloud.service-global.example/cms/api/deviceDetailsApi2.php";
            }
            HttpRequest httpReq = new HttpRequest(url, "POST", 5000, 10000);

            // Joins the ids with commas, e.g. {"a","b","c"} gives "a,b,c". An empty array sends an
            // empty id.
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


            httpReq.setPostParams(postParams);
            httpReq.execute();

            if (httpReq.getResponseCode() == 200) {
                info = httpReq.getResponseBody();
                // Empty url fields are dropped before returning, e.g. {"id":"1","url":""} becomes
                // {"id":"1"}.
                info = info.replaceAll(",\"url\":\"\"", "");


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

        return info;
    }
	
	/**
	 * Works like fetchDeviceDetailsBatch for one id, except an invalid 200 body returns "" rather
	 * than "-1".
	 */
	public static String fetchDeviceDetails(String itemId, int domain, String numId, String userId, String ad) {	
		String info = "";
		String url = "";
		HashMap<String, String> postParams = new HashMap<>();

		try {
			if (domain == 0) {
				if (StoragePaths.isUploading) 
					url = cmsBaseUrl + "cms/" + "api/deviceDetailsApi.php";
				else 
					url = "https://cloud.service-cn.example/cms/api/deviceDetailsApi.php";
			} else {
				if (!StoragePaths.isUploading)
					url = cmsBaseUrl + "cms/" + "api/deviceDetailsApi.php";
				else
					url = "https://cloud.service-global.example/cms/api/deviceDetailsApi.php";
			} 
				HttpRequest httpReq = new HttpRequest(url, "POST", 5000, 10000);
	
				// itemId is recorded in loadedKeys before the request, so it stays recorded even
				// when the request fails.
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
				
				
				httpReq.setPostParams(postParams);
				httpReq.execute();
				
				if (httpReq.getResponseCode() == 200) {
					info = httpReq.getResponseBody();
					info = info.replaceAll(",\"url\":\"\"", "");
					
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
				
		if (domain == 0) {
			if (StoragePaths.isUploading)
				url = notificationBaseUrl + "notification";
			else 
				url = "https://sys.service-cn.example/notification";
		} else {			
			if (!StoragePaths.isUploading)
				url = notificationBaseUrl + "notification";
			else
				url = "https://sys.service-global.example/notification";
        }
		// Returns false without sending when there is no cover step, or when the cached playlist
		// is empty or has no area1 entries.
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
		// Removes every ".dat" in the path, e.g. "x/abc.dat" becomes "x/abc". MediaUtils.fileSha1
		// of that path is used when the drag info has no hash.
		String eventPath = datData.replace(".dat", "");
				
		String device = "";
		String timestamp = "";
		String hashString = "";
		String compoundBid = "";
		
		// Empty url fields are stripped before parsing. A parse failure leaves device, timestamp
		// and hash empty.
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
		// compoundBid is the text before the first underscore, e.g. "abc_12" gives "abc". With no
		// underscore, or only a trailing one as in "abc_", split yields one part and the whole
		// hash is kept.
		String[] segs = hashString.split("_");

		compoundBid = segs.length > 1 ? segs[0] : hashString;
		
		// The push is logged before the request, so it is recorded even when the push fails.
		AppFileUtil.appendStatLog(String.valueOf(domain), //cn com ntt
				PreferenceUtils.getString2("device", "GenInfo"), 
				curUserId, 
				compoundBid + ',' + device + ',' + eventid, "push", timestamp);
	
		postParams.put("from", "mobile");
		postParams.put("imageurl", imagerurl);
		// "5" when the cover has a share id, otherwise "6".
		postParams.put("send_type", (bCover.shareId != null && bCover.shareId.length() > 0) ? "5" : "6");
		
		String relLink = "";
		
		// url._0 is preferred over url._2. With neither, relLink is sent empty.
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

        // Only domains 0, 1 and 2 have log files, and one is attached only when it is non-empty.
        // Other domains send empty logs.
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
			
			httpReq.setPostParams(postParams);
			httpReq.execute();
			
			String ret = httpReq.getResponseBody();
			
			// Success needs both status 200 and "push success" in the body. Only then is the
			// attached log deleted, and the next log time is advanced once all three logs are
			// empty.
			if (httpReq.getResponseCode() == 200 && ret.contains("push success")) {
				result = true;
			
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
