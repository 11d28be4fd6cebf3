/*
 * Plain data record for one item: a set of descriptive, contact, location, event and media values,
 * all held as strings, plus a Url holding per-platform paths. The Gson annotation on url ties that
 * field to the JSON key "url", and every other field maps by its own name. Values arrive either
 * all at once through the constructor or one by one through the setters. Nothing here validates,
 * trims or converts any value.
 */
package com.pelvinor.model.draginfo;

import com.google.gson.annotations.SerializedName;

public class DragInfo {
	/**
	 * Every String field starts as an empty string, but that default only lasts while the field is
	 * never assigned. The constructor overwrites each field it takes with whatever is passed,
	 * including null, so callers should not assume the getters return non-null values.
	 */
	private String tags = "";
	private String eventGPS = "";
	private String desc = "";
	private String allowLoc = "";
	private String hash = "";
	private String tel = "";
	private String loc = "";
	private String eventType = "";
	private String dragAction = "";
	private String sh = "";
	private String sms = "";
	private String type = "";
	
	/**
	 * The url value is an array whose entries are 0 = general (default), 1 = iPhone and 2 = Android.
	 */
	@SerializedName("url")
	private Url url = null;
	private String info = "";
	private String imgId = "";
	private String shTm = "";
	private String event = "";
	private String domain = "";
	private String device = "";
	private String del = "";
	private String eventTime = "";
	private String sndr = "";
	private String gps = "";
	private String eventId = "";
	private String dup = "";
	private String banner = "";
	
	/**
	 * These two fields behave differently: dragActionAfterSec is a constructor argument, while
	 * mediaId is not, so mediaId stays an empty string until setMediaId is called.
	 */
	private String dragActionAfterSec = "";
	private String mediaId = "";
	
	/**
	 * Takes 27 arguments in the order the fields are declared, with url as the thirteenth. Because
	 * almost all of them are Strings, swapping two neighbouring arguments still compiles and
	 * quietly stores the values in the wrong fields.
	 */
	public DragInfo(String tags, String eventGPS, String desc,
			String allowLoc, String hash, String tel,
			String loc, String eventType, String dragAction, String sh, String sms,
			String type, Url url, String info, String imgId, String shTm,
			String event, String domain, String device, String del,
			String eventTime, String sndr, String gps, String eventId,
			String dup, String banner, String dragActionAfterSec) {
		super();
		this.tags = tags;
		this.eventGPS = eventGPS;
		this.desc = desc;
		this.allowLoc = allowLoc;
		this.hash = hash;
		this.tel = tel;
		this.loc = loc;
		this.eventType = eventType;
		this.dragAction = dragAction;
		this.sh = sh;
		this.sms = sms;
		this.type = type;
		this.url = url;
		this.info = info;
		this.imgId = imgId;
		this.shTm = shTm;
		this.event = event;
		this.domain = domain;
		this.device = device;
		this.del = del;
		this.eventTime = eventTime;
		this.sndr = sndr;
		this.gps = gps;
		this.eventId = eventId;
		this.dup = dup;
		this.banner = banner;
		this.dragActionAfterSec = dragActionAfterSec;
	}
	
	public String getMediaId() {
		return mediaId;
	}
	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
	public String getDragActionAfterSec() {
		return dragActionAfterSec;
	}
	public void setDragActionAfterSec(String dragActionAfterSec) {
		this.dragActionAfterSec = dragActionAfterSec;
	}
	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	public String getEventGPS() {
		return eventGPS;
	}
	public void setEventGPS(String eventGPS) { 
		this.eventGPS = eventGPS;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getAllowLoc() {
		return allowLoc;
	}
	public void setAllowLoc(String allowLoc) {
		this.allowLoc = allowLoc;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getLoc() {
		return loc;
	}
	public void setLoc(String loc) {
		this.loc = loc;
	}
	public String getEventType() {
		return eventType;
	}
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	public String getDragAction() {
		return dragAction;
	}
	public void setDragAction(String dragAction) {
		this.dragAction = dragAction;
	}
	public String getSh() {
		return sh;
	}
	public void setSh(String sh) {
		this.sh = sh;
	}
	public String getSms() {
		return sms;
	}
	public void setSms(String sms) {
		this.sms = sms;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Returns null when no Url was supplied, since the field starts as null rather than as an
	 * empty Url, so check it before reading a platform path.
	 */
	public Url getUrl() {
		return url;
	}
	public void setUrl(Url url) {
		this.url = url;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getImgId() {
		return imgId;
	}
	public void setImgId(String imgId) {
		this.imgId = imgId;
	}
	public String getShTm() {
		return shTm;
	}
	public void setShTm(String shTm) {
		this.shTm = shTm;
	}
	public String getEvent() {
		return event;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getDevice() {
		return device;
	}
	public void setDevice(String device) {
		this.device = device;
	}
	public String getDel() {
		return del;
	}
	public void setDel(String del) {
		this.del = del;
	}
	public String getEventTime() {
		return eventTime;
	}
	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}
	public String getSndr() {
		return sndr;
	}
	public void setSndr(String sndr) {
		this.sndr = sndr;
	}
	public String getGps() {
		return gps;
	}
	public void setGps(String gps) {
		this.gps = gps;
	}
	public String getEventId() {
		return eventId;
	}
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	public String getDup() {
		return dup;
	}
	public void setDup(String dup) {
		this.dup = dup;
	}
	public String getBanner() {
		return banner;
	}
	public void setBanner(String banner) {
		this.banner = banner;
	}

	/**
	 * Builds a one-line dump for logging, with url rendered through Url.toString.
	 * dragActionAfterSec and mediaId are not part of the output, so read them through their
	 * getters.
	 */
	@Override
	public String toString() {
		return "DragInfo [tags=" + tags + ", eventGPS=" + eventGPS
				+ ", desc=" + desc + ", allowLoc=" + allowLoc + ", hash=" + hash
				+ ", tel=" + tel + ", loc=" + loc + ", eventType=" + eventType
				+ ", dragAction=" + dragAction + ", sh=" + sh + ", sms=" + sms
				+ ", type=" + type + ", url=" + url + ", info=" + info
				+ ", imgId=" + imgId + ", shTm=" + shTm + ", event=" + event
				+ ", domain=" + domain + ", device=" + device + ", del=" + del
				+ ", eventTime=" + eventTime + ", sndr=" + sndr + ", gps="
				+ gps + ", eventId=" + eventId + ", dup=" + dup + ", banner="
				+ banner + "]";
	}

	
	
}
