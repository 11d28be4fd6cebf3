package com.pelvinor.model;

/**
 * Device, user and item details that MediaUtils.rewriteGameUrl adds to a related link or info
 * link before it is opened. Every field starts null; a null or empty value is left out of the
 * link.
 */
public class UrlMetaData {
	private String devType;
	private String mac;
	private String token;
	private String userid;
	private String imgid;
	private String eventid;
	private String devid;

	public UrlMetaData() {

	}

	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getImgid() {
		return imgid;
	}

	public void setImgid(String imgid) {
		this.imgid = imgid;
	}

	public String getEventid() {
		return eventid;
	}

	public void setEventid(String eventid) {
		this.eventid = eventid;
	}

	public String getDevid() {
		return devid;
	}

	public void setDevid(String devid) {
		this.devid = devid;
	}

}
