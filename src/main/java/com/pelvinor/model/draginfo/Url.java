/*
 * Holds three path strings for one resource: a general one and one for each mobile platform. Gson
 * maps them from the JSON keys "0", "1" and "2" rather than from the field names. The fields can
 * therefore be renamed without touching the JSON, but changing an annotation value breaks the
 * mapping.
 */
package com.pelvinor.model.draginfo;

import com.google.gson.annotations.SerializedName;

public class Url {
	@SerializedName("0")
	private String commonPath;
	@SerializedName("1")
	private String iosPath;
	@SerializedName("2")
	private String androidPath;
	
	
	public Url(String commonPath, String iosPath, String androidPath) {
		super();
		this.commonPath = commonPath;
		this.iosPath = iosPath;
		this.androidPath = androidPath;
	}
	public String getCommonPath() {
		return commonPath;
	}
	public void setCommonPath(String commonPath) {
		this.commonPath = commonPath;
	}
	public String getIosPath() {
		return iosPath;
	}
	public void setIosPath(String iosPath) {
		this.iosPath = iosPath;
	}
	public String getAndroidPath() {
		return androidPath;
	}
	public void setAndroidPath(String androidPath) {
		this.androidPath = androidPath;
	}
	
	@Override
	public String toString() {
		return "commonPath = " + commonPath + " | iosPath = "
				+ iosPath + " | androidPath = " + androidPath;
	}
	
	
}
