/*
 * Holds one record as plain strings and turns it into JSON text through toJSON. Five constructors
 * each fill a different subset of fields, and the rest stay null until their setters run;
 * setSender joins an id and a name into sndr. toJSON copies the fields into an org.json
 * JSONObject, where a null value drops its key. It writes gps under the key "loc", trims hash and
 * nests url as a JSON object. It returns an empty string when the JSON library throws.
 */
package com.pelvinor.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DragDat {
	/**
	 * Every field is a String and starts null. gps_lat and gps_lng have getters and setters but
	 * toJSON does not write them. mediaId is filled only by the first constructor and read only by
	 * toJSON.
	 */
	private String imgId,type,event,tel,sms,gps,tags,allowLoc,url,desc,info,
    sh,shTm,gps_lat,gps_lng,mediaId,eventId,eventGPS,eventType,eventTime,hash,device,dragAction,domain,del,sndr;
	/**
	 * Sets mediaId but leaves coordinates, hash and device null, so setHash must run before
	 * toJSON.
	 */
	public DragDat(String imgId,String type,String event,String tel,String sms,
			String gps,String tags,String allowLoc,String url,
			String desc,String info,String sh,String shTm,String mediaId) {
		this.imgId=imgId;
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
		this.mediaId=mediaId;
	}	
	/**
	 * Matches the first constructor but takes gps_lat and gps_lng where that one takes mediaId, so
	 * mediaId stays null.
	 */
	public DragDat(String imgId,String type,String event,String tel,String sms,
			String gps,String tags,String allowLoc,String url,
			String desc,String info,String sh,String shTm,String gps_lat,String gps_lng) {
		this.imgId=imgId;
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
	 * The only constructor that fills hash and device, and so the only one after which toJSON can
	 * run without a setHash call.
	 */
	public DragDat(String imgId,String type,String event,String tel,String sms,
			String gps,String tags,String allowLoc,String url,
			String desc,String info,String sh,String shTm,String gps_lat,String gps_lng,
			String hash,String device) {
		this.imgId=imgId;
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
	}
	/**
	 * Fills just the id, allowLoc and the sh pair; every other field stays null until set.
	 */
	public DragDat(String imgId,String allowLoc,String sh,String shTm) {
		this.imgId=imgId;
		this.allowLoc=allowLoc;
		this.sh=sh;
		this.shTm=shTm;
	}	
	
	public DragDat(String imgId,String event) {
		this.imgId=imgId;
		this.event=event;
	}
		// Getters
		public String getId() {
			return imgId;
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
		public String getDesc() {
			return desc;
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
	public String getDragAction() {
		return dragAction;
	}
	public void setDragAction(String dragAction) {
		this.dragAction = dragAction;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getDel() {
		return del;
	}
	public void setDel(String del) {
		this.del = del;
	}
	/**
	 * The sender of the playlist, written as "sndr" = "id|name", the form ContentActivity reads;
	 * left out when there is no sender id.
	 */
	public void setSender(String senderId, String senderName) {
		// For example ("7", "x") gives "7|x", and ("7", null) gives "7|null". A null or empty id
		// gives null, so toJSON writes no "sndr" key.
		this.sndr = (senderId == null || senderId.length() == 0) ? null : senderId + "|" + senderName;
	}
	
	/**
	 * Precondition: hash must be non-null. toJSON splits it directly, and the NullPointerException
	 * that a null hash raises is not a JSONException, so the catch below does not stop it.
	 */
	public String toJSON(){
		// Stays empty when the JSON library throws, so callers get "" instead of an exception for
		// a JSON failure.
		String json="";
		try {
			JSONObject jb = new JSONObject();
			jb.put("imgId",imgId);
			jb.put("type",type);
			jb.put("event",event);
			jb.put("eventGPS",eventGPS);
			jb.put("eventType",eventType);
			jb.put("eventId",eventId);
			jb.put("eventTime",eventTime);
			jb.put("tel",tel);
			jb.put("sms",sms);
			// The gps field is written under the key "loc", not "gps".
			jb.put("loc",gps);
			jb.put("tags",tags);
			jb.put("allowLoc",allowLoc);
			jb.put("desc",desc);
			jb.put("info",info);
			jb.put("sh",sh);
			jb.put("shTm",shTm);
			// Only the text before the first underscore is kept once splitting gives two or more
			// parts. "a_b_c" gives "a" and "abc" stays "abc". "abc_" also stays "abc_", because
			// split drops the trailing empty part and leaves one element.
			String baseHash=(hash.split("_").length>=2) ? hash.split("_")[0]:hash;
			jb.put("hash", baseHash);
			jb.put("mediaId", mediaId);
			jb.put("device", device);
			jb.put("dragAction", dragAction);
			jb.put("domain", domain);
			jb.put("del", del);
			jb.put("sndr", sndr);
			// url must hold JSON object text; it is then nested as an object. Unparsable text is
			// skipped, and the output has no "url" key.
			if (url != null) try {
				JSONObject js_url = new JSONObject(url);
				jb.put("url", js_url);
				
			} catch (JSONException e) {
			}
																				
			json = jb.toString();
		} catch (JSONException e1) {
		}
		return json;	
	}
	
}
