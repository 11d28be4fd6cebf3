/*
 * Reads and writes values in named SharedPreferences files through the application context, and
 * keeps in-memory copies of four identity values and a profile map on AppState. Each identity
 * getter returns the AppState copy when it is non-empty. Otherwise it reads the preference file
 * and copies any non-empty value back into AppState. Each setter writes AppState first and then
 * commits to disk. clearAllPreferences wipes AppState and four preference files.
 */
package com.pelvinor.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvinor.base.AppState;
import com.pelvinor.base.Application;

public class PreferenceUtils {
	

	private static SharedPreferences prefs = null;
	
	
	/**
	 * A missing key reads as true, not false.
	 */
	public static boolean getBoolean(String key,String infoName) {
		SharedPreferences prefs = Application.getAppContext().getSharedPreferences(infoName, Context.MODE_MULTI_PROCESS );
		return prefs.getBoolean(key, true);
	}
	
	public static void setBoolean(String key, Boolean value,String infoName) {
		SharedPreferences prefs = Application.getAppContext().getSharedPreferences(infoName, Context.MODE_MULTI_PROCESS );
		// commit writes synchronously, so the value is on disk when this returns.
		prefs.edit().putBoolean(key, value).commit();
	}
	
	/**
	 * getString and setString are synchronized on the class, so they do not interleave with each
	 * other within this process; the boolean methods are not synchronized. A missing key reads as
	 * "".
	 */
	public synchronized static String getString(String key, String infoName) {
		SharedPreferences prefs = Application.getAppContext().getSharedPreferences(infoName, Context.MODE_MULTI_PROCESS );
		return prefs.getString(key, "");
	}
	
	public synchronized static void setString(String key, String value, String infoName) {
		SharedPreferences prefs = Application.getAppContext().getSharedPreferences(infoName, Context.MODE_MULTI_PROCESS );
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Returns "" rather than null when neither AppState nor the ProfileConstantsInfo file holds a
	 * non-empty userId.
	 */
	public static String getUserId() {
		String userId = "";
		if (AppState.userId != null  && !AppState.userId.isEmpty() ) {
			userId = AppState.userId;
		}
		else {
			// An empty stored value is not copied into AppState, so the file is reread on every
			// call until a userId is set. Token and numId below follow the same pattern.
			userId = getString("userId","ProfileConstantsInfo");
			if (userId != null && userId.length() > 0) { 
				AppState.userId = userId;
				userId = AppState.userId;
			}
			else
				userId = "";
		}
		return userId;
	}

	public static void setUserId(String userId) {
		AppState.userId = userId;
		setString("userId", userId,"ProfileConstantsInfo");
	}

	public static String getToken() {
		String token = "";
		if (AppState.token != null  && !AppState.token.isEmpty()) {
			token = AppState.token;
		}
		else {
			token = getString("token","ProfileConstantsInfo");
			if (token != null && token.length() > 0) { 
				AppState.token = token;
				token = AppState.token;
			}
			else
				token = "";
		}
		return token;
	}

	public static void setToken(String token) {
		AppState.token = token;
		setString("token", token,"ProfileConstantsInfo");
	}
	
	public static String getDomain() {
		String domain = "";
		if (AppState.domain != null  && !AppState.domain.isEmpty()) {
			domain = AppState.domain;
		}
		else {
			// The domain lives in its own domainInfo file, separate from the profile constants.
			domain = getString("domain","domainInfo");
			if (domain != null && domain.length() > 0) {
				AppState.domain = domain;
				domain = AppState.domain;
			}
			else
				domain = "";
		}
		return domain;
	}

	public static void setDomain(String domain) {
		AppState.domain = domain;
		setString("domain", domain,"domainInfo");
	}

	public static String getNumId() {
		String numId = "";
		if (AppState.numId != null  && !AppState.numId.isEmpty()) {
			numId = AppState.numId;
		}
		else {
			// Stored under the lowercase key numid.
			numId = getString("numid","ProfileConstantsInfo");
			if (numId != null && numId.length() > 0) {
				AppState.numId = numId;
				numId = AppState.numId;
			}
			else
				numId = "";
		}
		return numId;
	}

	public static void setNumId(String numId) {
		AppState.numId = numId;
		setString("numid", numId,"ProfileConstantsInfo");
	}
	public static void saveProfileInfo(String key ,String value){
		// The in-memory map is written only when the key is new or its cached value differs, but
		// the preference file is committed every time.
		if (AppState.profileInfo != null && AppState.profileInfo.containsKey(key)) {
			String valueFromCache = AppState.getCachedProfileInfo(key);
			if(!valueFromCache.equals(value)){
				AppState.profileInfo.put(key, value);
			}

		}else{
			AppState.profileInfo.put(key, value);
		}
		setString(key, value,"ProfileInfo");
	}
	public static String getProfileInfo(String key){
		// Falls back to the ProfileInfo file only when the cached value is null, and caches what
		// it reads. Because getString defaults to "", a missing key is cached as an empty string.
		String val = AppState.getCachedProfileInfo(key);
		if(val == null){
			val = PreferenceUtils.getString(key, "ProfileInfo");
			if(val != null){
				AppState.profileInfo.put(key,val);
			}
		}
		return val;
	}
	public static void clearAllPreferences(){
		AppState.clearAll();
		Application.getAppContext().getSharedPreferences("ProfileInfo", Context.MODE_MULTI_PROCESS).edit().clear().commit();
		Application.getAppContext().getSharedPreferences("ProfileConstantsInfo", Context.MODE_MULTI_PROCESS).edit().clear().commit();
		// ProfileUpdatesInfo is cleared here even though no method in this class writes to it.
		Application.getAppContext().getSharedPreferences("ProfileUpdatesInfo", Context.MODE_MULTI_PROCESS).edit().clear().commit();
		Application.getAppContext().getSharedPreferences("domainInfo", Context.MODE_MULTI_PROCESS).edit().clear().commit();
	}
}
