/*
 * Holds one item as strings plus two flags, checked and isUploaded, that start false and change
 * only through their setters. Five constructors fill different subsets of the string fields.
 * eventId, eventGPS, eventType and eventTime are filled only through setters, and only the longest
 * constructor fills hash, device and mediaId. Nothing here parses or checks values: each getter
 * returns its field as stored, or null when neither a constructor nor a setter filled it.
 */
package com.pelvinor.model;

public class DragItem {
	/**
	 * Unlike event, no constructor sets these four event fields; only their setters do.
	 */
	private String eventId;
	private String eventGPS;
	private String event;
	private String eventType;
	private String eventTime;
	
	private String id,type,tel,sms,gps,tags,
		allowLoc,url,desc,info,sh,shTm,gps_lat,gps_lng,hash,device,mediaId;
	/**
	 * Selection state, false until setChecked is called; isUploaded gets the same false default
	 * from Java.
	 */
	private boolean checked = false;
	private boolean isUploaded;
		
	public DragItem(String id,String type,String event,String tel,String sms,
			String gps,String tags,String allowLoc,String url,
			String desc,String info,String sh,String shTm) {
		this.id=id;
		this.type=type;
		this.event=event;
		this.tel=tel;
		this.sms=sms;
		this.gps=gps;
		this.tags=tags;
		this.allowLoc=allowLoc;
		this.url=url;
		this.desc=desc;
		this.info=info;
		this.sh=sh;
		this.shTm=shTm;
	}	
	public DragItem(String id,String type,String event,String tel,String sms,
			String gps,String tags,String allowLoc,String url,
			String desc,String info,String sh,String shTm,String gps_lat,String gps_lng) {
		this.id=id;
		this.type=type;
		this.event=event;
		this.tel=tel;
		this.sms=sms;
		this.gps=gps;
		this.tags=tags;
		this.allowLoc=allowLoc;
		this.url=url;
		this.desc=desc;
		this.info=info;
		this.sh=sh;
		this.shTm=shTm;
		this.gps_lat=gps_lat;
		this.gps_lng=gps_lng;
	}	
	/**
	 * Arguments end with hash, device, mediaId. All are Strings, so swapping two of them still
	 * compiles and simply stores them in the wrong fields.
	 */
	public DragItem(String id,String type,String event,String tel,String sms,
			String gps,String tags,String allowLoc,String url,
			String desc,String info,String sh,String shTm,String gps_lat,String gps_lng,String hash,String device,String mediaId) {
		this.id=id;
		this.type=type;
		this.event=event;
		this.tel=tel;
		this.sms=sms;
		this.gps=gps;
		this.tags=tags;
		this.allowLoc=allowLoc;
		this.url=url;
		this.desc=desc;
		this.info=info;
		this.sh=sh;
		this.shTm=shTm;
		this.gps_lat=gps_lat;
		this.gps_lng=gps_lng;
		this.hash=hash;
		this.device=device;
		this.mediaId=mediaId;
	}
	/**
	 * Leaves type, event and all contact and location fields null.
	 */
	public DragItem(String id,String allowLoc,String sh,String shTm) {
		this.id=id;
		this.allowLoc=allowLoc;
		this.sh=sh;
		this.shTm=shTm;
	}	
	
	public DragItem(String id,String event) {
			this.id=id;
			this.event=event;
		}
		// Getters
		public String getId() {
			return id;
		}
		public String getType() {
			return type;
		}
		public String getEvent() {
			return event;
		}
		public String getTel() {
			return tel;
		}
		public String getSms() {
			return sms;
		}
		public String getGps() {
			return gps;
		}
		public String getUrl() {
			return url;
		}
		public String getTags() {
			return tags;
		}
		public String getAllowLoc() {
			return allowLoc;
		}
		public boolean isUploaded() {
			return isUploaded;
		}
		public void setUploaded(boolean isUploaded) {
			this.isUploaded = isUploaded;
		}
		public String getDesc() {
			return desc;
		}
		public boolean isChecked() {
			return checked;
		}
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
		public String getInfo() {
			return info;
		}
		public String getSh() {
			return sh;
		}
		public void setSh(String sh) {
			this.sh = sh;
		}
		public String getShTm() {
			return shTm;
		}
		public void setShTm(String shTm) {
			this.shTm = shTm;
		}
	 	public String getGps_lat() {
			return gps_lat;
		}
		public void setGps_lat(String gps_lat) {
			this.gps_lat = gps_lat;
		}
		public String getGps_lng() {
			return gps_lng;
		}
		public void setGps_lng(String gps_lng) {
			this.gps_lng = gps_lng;
		}

		
		public String getEventId() {
			return eventId;
		}
		public void setEventId(String eventId) {
			this.eventId = eventId;
		}
	
		public String getEventGPS() {
			return eventGPS;
		}
		public void setEventGPS(String eventGPS) {
			this.eventGPS = eventGPS;
		}
	
		public String getEventType() {
			return eventType;
		}
		public void setEventType(String eventType) {
			this.eventType = eventType;
		}
		public String getEventTime() {
			return eventTime;
		}
		public void setEventTime(String eventTime) {
			this.eventTime = eventTime;
		}
		public String getHash() {
			return hash;
		}
		public void setHash(String hash) {
			this.hash = hash;
		}
		public String getDevice() {
			return device;
		}
		public void setDevice(String device) {
			this.device = device;
		}
		public String getMediaId() {
			return mediaId;
		}
		public void setMediaId(String mediaId) {
			this.mediaId = mediaId;
		}
	
}
