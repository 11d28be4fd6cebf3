/*
 * Holds one image's ids, two urls and a details string, plus a checked flag and a shMode string
 * that the constructor leaves at their defaults. Every field has a plain getter and setter, so any
 * value can be replaced after construction.
 */
package com.pelvinor.model;

public class ImageItem {
	
	private String imageid, shareid, eventId, url, bigurl, details;
	/**
	 * checked starts false until setChecked runs.
	 */
	private boolean checked=false;
	/**
	 * Starts as an empty string, so getShMode returns null only after setShMode is given null.
	 */
	private String shMode="";
	
	
	public ImageItem(String imageid,String shareid, String eventId, String url,
			String bigurl, String details) {
		super();
		this.imageid = imageid;
		this.shareid=shareid;
		this.eventId = eventId;
		this.url = url;
		this.bigurl = bigurl;
		this.details = details;
	}
	public String getBigurl() {
		return bigurl;
	}
	public void setBigurl(String bigurl) {
		this.bigurl = bigurl;
	}
	public String getShareid() {
		return shareid;
	}
	public void setShareid(String shareid) {
		this.shareid = shareid;
	}
	public String getEventId() {
		return eventId;
	}
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	public String getImageid() {
		return imageid;
	}
	public void setImageid(String imageid) {
		this.imageid = imageid;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getDetails() {
		return details;
	}
	public void setDetails(String details) {
		this.details = details;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public String getShMode() {
		return shMode;
	}
	public void setShMode(String shMode) {
		this.shMode = shMode;
	}
	
	
}
