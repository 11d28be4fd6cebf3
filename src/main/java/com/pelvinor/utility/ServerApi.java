package com.pelvinor.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.pelvinor.R;
import com.pelvinor.base.Application;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.model.ServerList;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class ServerApi {
	private static int regionIndex = 1;
	public static String baseUrl = "";
	public static String shareUrl = "";
	public static String cmsBaseUrl = "";
	public static String notificationBaseUrl = "";

	//------------------------------------------------------------------------------------------------
	// Initialize
	//------------------------------------------------------------------------------------------------
	static {
		ServerApi.loadServerList( 1 );
	}

	public static void loadServerList( int regionIndex )
	{
		ServerApi.regionIndex = regionIndex;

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
						inputStream = resources.openRawResource(R.raw.server_list_cn);
					} else
					{
						inputStream = resources.openRawResource(R.raw.server_list_com);
					}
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

		if( cfg.length() <= 0 )
		{
			if( StoragePaths.useChinaServer )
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
			if( list == null || list.domain == null || list.domain.size() <= 0 )
			{
				if( StoragePaths.useChinaServer )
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
				if( StoragePaths.useChinaServer )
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
					if( downloadServerList( Application.getAppContext(), file ) )
					{
						break;
					}
				}
			}
		}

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
		boolean result = false;
		HttpRequest httpRequest = null;
		String serverUrl = cmsBaseUrl + "cms/config/list.php";
		try
		{
			int nResponseCode = 0;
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
					if( file.exists() )
					{
						file.delete();
					}
					AppFileUtil.writeTextFile( file.getAbsolutePath(), strResponse );
				}
				else
				{
					result = false;
				}
			}
		} catch (Exception e)
		{
			result = false;
		} finally
		{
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
		return autoLogonWithToken( strIpAddr, null );
	}

	public static synchronized String autoLogonWithToken( String strIpAddr, String retrieveToken )
	{
		String strResult = "";
		String t = "";

		String strUrlPath = "account/autoLogon";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		String uuid = Application.getDeviceId();

		params.add(new BasicNameValuePair("uuid", uuid));
		params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode() ));
		params.add(new BasicNameValuePair("location", strIpAddr ));
		params.add(new BasicNameValuePair("deviceType", MediaUtils.getDeviceType()));
		params.add(new BasicNameValuePair("deviceOS", PreferenceUtils.getString2("deviceOs", "GenInfo")));
		params.add(new BasicNameValuePair("appVer", PreferenceUtils.getString2("appVer", "GenInfo")));

		String[] coords = getLocationCoords();
		if (coords != null) {
			params.add(new BasicNameValuePair("lat", coords[0]));
			params.add(new BasicNameValuePair("long", coords[1]));
		}

		params.add(new BasicNameValuePair("ipAddr", getWifiIpAddress() + "" ));
		params.add(new BasicNameValuePair("deviceId", getMacAddress2()));
		params.add(new BasicNameValuePair("devToken", AppFileUtil.getRegistrationId() ));
		params.add(new BasicNameValuePair("devTokenOs", "2" ));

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
				JsonObject gjJSONValue = new JsonParser().parse(strResponse).getAsJsonObject();
				t = gjJSONValue.get("code").getAsString();
				strResult = t + ";" + gjJSONValue.get("errMsg").getAsString();
				if( t.equals( "0" ) )
				{
					PreferenceUtils.setToken(gjJSONValue.get("token").getAsString());
					PreferenceUtils.setNumId(gjJSONValue.get("numid").getAsString());
					PreferenceUtils.setUserId(gjJSONValue.get("userId").getAsString());

					if (gjJSONValue.has("username"))
					{
						PreferenceUtils.saveProfileInfo("username", gjJSONValue.get("username").getAsString());
					}
					if (gjJSONValue.has("profileImgURL"))
					{
						PreferenceUtils.saveProfileInfo("profileImgURL", gjJSONValue.get("profileImgURL").getAsString());
					}
					if (gjJSONValue.has("location"))
					{
						PreferenceUtils.saveProfileInfo("location", gjJSONValue.get("location").getAsString());
					}
					if (gjJSONValue.has("enableAddrBk"))
					{
						PreferenceUtils.saveProfileInfo("enableAddrBk", gjJSONValue.get("enableAddrBk").getAsString());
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

	public static String login( Context context, String userEmail, String strPassword)
	{
		String t="";
		String strResult = "";
		String strSHA = MediaUtils.stringSha1(strPassword);
		String strUrlPath = "account/logon";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("userEmail", userEmail));
		params.add(new BasicNameValuePair("userPassword", strSHA));
		params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		params.add(new BasicNameValuePair("deviceType", MediaUtils.getDeviceType()));
		params.add(new BasicNameValuePair("deviceOS", PreferenceUtils.getString2("deviceOs","GenInfo")));
		params.add(new BasicNameValuePair("appVer", PreferenceUtils.getString2("appVer","GenInfo")));

		String[] coords = getLocationCoords();

		if (coords != null) {
			params.add(new BasicNameValuePair("lat", coords[0]));
			params.add(new BasicNameValuePair("long", coords[1]));
		}

		params.add(new BasicNameValuePair("ipAddr", getWifiIpAddress() + ""));
		params.add(new BasicNameValuePair("deviceId", getMacAddress2()));
		params.add(new BasicNameValuePair("devToken", AppFileUtil.getRegistrationId() ));
		params.add(new BasicNameValuePair("devTokenOs", "2" ));

		String strPostUrl = baseUrl + strUrlPath;

		String strResponse = request( 0, strPostUrl, params );
		if( strResponse.length() > 0 )
		{
			try
			{
				JsonObject gjJSONValue = new JsonParser().parse(strResponse).getAsJsonObject();
				t = gjJSONValue.get("code").getAsString();
				strResult = t + ";" + gjJSONValue.get("errMsg").getAsString();

				PreferenceUtils.setToken(gjJSONValue.get("token").getAsString() );
				PreferenceUtils.setUserId( gjJSONValue.get("userId").getAsString() );

				if (gjJSONValue.has("username"))
				{
					PreferenceUtils.saveProfileInfo("username", gjJSONValue.get("username").getAsString());
				}
				if (gjJSONValue.has("profileImgURL"))
				{
					PreferenceUtils.saveProfileInfo("profileImgURL", gjJSONValue.get("profileImgURL").getAsString());
				}
				if (gjJSONValue.has("location"))
				{
					PreferenceUtils.saveProfileInfo("location", gjJSONValue.get("location").getAsString());
				}
				if (gjJSONValue.has("enableAddrBk"))
				{
					PreferenceUtils.saveProfileInfo("enableAddrBk", gjJSONValue.get("enableAddrBk").getAsString());
				}
				if (gjJSONValue.has("fdListLastUpdate"))
				{
					PreferenceUtils.setString( "fdListLastUpdate", gjJSONValue.get("fdListLastUpdate").getAsString(),
							"ProfileUpdatesInfo" );
				}
				if (gjJSONValue.has("fansListLastUpdate"))
				{
					PreferenceUtils.setString( "fansListLastUpdate", gjJSONValue.get("fansListLastUpdate").getAsString(),
							"ProfileUpdatesInfo" );
				}

				PreferenceUtils.setDomain("" + regionIndex);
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

		String strSHA = MediaUtils.stringSha1(PreferenceUtils.getString2("userPassword", "Register"));
		String strUrlPath = "account/register";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("userEmail", PreferenceUtils.getString2("userEmail", "Register")));
		params.add(new BasicNameValuePair("userPassword", strSHA));
		params.add(new BasicNameValuePair("username", PreferenceUtils.getString2("username", "Register")));
		params.add(new BasicNameValuePair("location", PreferenceUtils.getString2("location", "Register")));
		params.add(new BasicNameValuePair("mobileNo", PreferenceUtils.getString2("mobileNo","Register")));
		params.add(new BasicNameValuePair("tags", ""));

		params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));
		params.add(new BasicNameValuePair("deviceType", MediaUtils.getDeviceType()));
		params.add(new BasicNameValuePair("deviceOS", PreferenceUtils.getString2("deviceOs","GenInfo")));
		params.add(new BasicNameValuePair("appVer", PreferenceUtils.getString2("appVer","GenInfo")));

		params.add(new BasicNameValuePair("devToken", AppFileUtil.getRegistrationId() ));
		params.add(new BasicNameValuePair("deviceId", getMacAddress2()));

		String strPostUrl = baseUrl + strUrlPath;

		String strResponse = request( 0, strPostUrl, params );
		if( strResponse.length() > 0 )
		{
			try
			{
				JsonObject gjJSONValue = new JsonParser().parse(strResponse).getAsJsonObject();
				t = gjJSONValue.get("code").getAsString();
				strResult = t + ";" + gjJSONValue.get("errMsg").getAsString();

				Bundle bundle = new Bundle();

				PreferenceUtils.setUserId(gjJSONValue.get("userId").getAsString());
				PreferenceUtils.saveProfileInfo( "username", PreferenceUtils.getString2("username", "Register") );
				PreferenceUtils.saveProfileInfo( "location", PreferenceUtils.getString2("location", "Register") );
				PreferenceUtils.saveProfileInfo( "mobileNo", PreferenceUtils.getString2("mobileNo", "Register"));
				PreferenceUtils.saveProfileInfo( "tags", PreferenceUtils.getString2("tags", "Register") );
				PreferenceUtils.saveProfileInfo( "enableAddrBk", "0" );

				PreferenceUtils.setToken(gjJSONValue.get("token").getAsString());

				if( t.equals( "0" ) )
				{
					if( PreferenceUtils.getString2("profile", "Register").equals("1") )
					{
						strResult = uploadAvatar( context, "register" );
						PreferenceUtils.setString("profile", "0", "Register" );
					}
				}
			}catch (Exception e)
			{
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
				JsonObject gjJSONValue = new JsonParser().parse(strResponse).getAsJsonObject();
				strResult = gjJSONValue.get("code").getAsString() + ";" + gjJSONValue.get("errMsg").getAsString();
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

		params.add(new BasicNameValuePair("userEmail", email));
		params.add(new BasicNameValuePair("locale", UiHelper.getLocaleCode()));

		String strPostUrl = baseUrl + strUrlPath;

		String strResponse = request( 0, strPostUrl, params );
		if( strResponse.length() > 0 )
		{
			try
			{
				JsonObject gjJSONValue = new JsonParser().parse(strResponse).getAsJsonObject();
				strResult = gjJSONValue.get("code").getAsString() + ";" + gjJSONValue.get("errMsg").getAsString();
			}catch (Exception e)
			{
			}
		}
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
			File filePath = new File( StoragePaths.netImgDir + fileName );
			entity.addPart("filedata", new FileBody( filePath, "image/jpg" ));

			addStringPart( entity, "userId", PreferenceUtils.getUserId() );
			addStringPart( entity, "locale", UiHelper.getLocaleCode() );
			addStringPart( entity, "token",  PreferenceUtils.getToken() );
		} catch (Exception e) {
		}

		String strApiUrl = baseUrl + "profile/avatar";
		String strPostUrl = strApiUrl;

		String strResponse = postEntity(strPostUrl, entity);
		if( strResponse.length() > 0 )
		{
			try {
				JsonObject gjJSONValue = new JsonParser().parse(strResponse).getAsJsonObject();
				strError = gjJSONValue.get("code").getAsString();
				strResult = strError + ";" + gjJSONValue.get("errMsg").getAsString();
				if( gjJSONValue.has("avatarUrl") )
				{
					strAvatarUrl = gjJSONValue.get("avatarUrl").getAsString();
				}
				strResult += ";" + strAvatarUrl;
			} catch (Exception e)
			{
				if( !strError.equals("401") && !strError.equals("999") )
				{
					strResult = "Error:\n" + strResponse;
				}
			}
		}
		return strResult;
	}

}
