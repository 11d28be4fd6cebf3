/*
 * Holds one shared image entry with its owner, counts, description, size ratio, position and
 * event, filled by a single constructor. Counts arrive as numeric strings. The constructor clamps
 * collect and comment counts below 1 to "0", and the getters show large counts as "1000+". Height
 * scale and coordinates are parsed from their strings on each read, with 91 and 181 returned for a
 * missing latitude or longitude. Only liked, collectCount and commentNum can change after
 * construction.
 */
package com.pelvinor.model;

import android.text.Html;

/**
 * App friend item
 */
public class FriendItem {

	private String shareid, userid, imageid, commentNum, viewCount, collectCount,
			username;
	private String desc;
	private String heightScale;
	private String date;
	private String gpsLat;
	private String gpsLong;
	private boolean liked = false;

	private String imgUrl;
	private String bigurl;
	private String event;
	private String users;
	private String eventId;

	/**
	 * The argument order is viewCount, collectCount, then commentCount. The last two must be
	 * integer strings, or Integer.parseInt throws NumberFormatException. viewCount is stored
	 * unchecked and parsed only in getViewCount.
	 */
	public FriendItem(String shareid, String userid, String imageid,
			String viewCount, String collectCount, String commentCount,
			String username, String desc,
			String heightScale, String date, String gpsLat, String gpsLong,
			String imgUrl, String bigurl, String event,String users,String eventId) {
		super();
		this.shareid = shareid;
		this.userid = userid;
		this.imageid = imageid;
		this.viewCount = viewCount;
		// A zero or negative count becomes "0": "-3" gives "0", while "5" is kept as "5".
		if(Integer.parseInt(collectCount)<1)collectCount="0";
		this.collectCount = collectCount;
		if(Integer.parseInt(commentCount)<1)commentCount="0";
		// Parsing and printing again normalises the text, so "007" is stored as "7". collectCount
		// keeps its original form.
		this.commentNum = "" + Integer.parseInt(commentCount);
		this.desc = desc;
		this.username = username;
		this.heightScale = heightScale;
		this.date = date;
		this.gpsLat = gpsLat;
		this.gpsLong = gpsLong;
		this.imgUrl = imgUrl;
		this.bigurl = bigurl;
		this.event = event;
		this.users=users;
		this.eventId=eventId;
	}

	public String getShareid() {
		return shareid;
	}

	public String getUserid() {
		return userid;
	}

	public String getImageid() {
		return imageid;
	}

	public String getViewCount() {
		// Values above 1000 show as "1000+", so 1000 gives "1000" and 1001 gives "1000+".
		if(Integer.parseInt(this.viewCount)>1000) return "1000+";
		else return "" + viewCount;
	}

	public String getCollectCount() {
		if(Integer.parseInt(this.collectCount)>1000) return "1000+";
		else
		return "" + collectCount;
	}

	public void setCollectCount(int collectCount) {
		this.collectCount = "" + collectCount;
	}
	
	public void setCommentNum(int commentNum) {
		this.commentNum = "" + commentNum;
	}
	
	public String getCommentNum() {
		// The cut-off here is above 1001, so 1001 shows as "1001" and only 1002 or more gives
		// "1000+".
		if(Integer.parseInt(this.commentNum)>1001) return "1000+";
		else
		return "" + Integer.parseInt(commentNum);
	}

	public String getUsername() {
		return username;
	}

	public String getDesc() {
		// Decodes HTML on each call, turning markup and entities into plain text.
		return Html.fromHtml(this.desc).toString();
	}

	public double getHeightScale() {
		// Parsed from text on every call; a missing or non-numeric value throws.
		return Double.valueOf(heightScale);
	}

	public String getDate() {
		return date;
	}

	public double getGpsLat() {
		// A null or empty latitude gives 91, just outside the valid range of -90 to 90, so it
		// cannot be taken for a real position.
		return gpsLat != null && gpsLat.length() > 0 ? Double
				.valueOf(gpsLat) : 91;
	}

	public double getGpsLong() {
		// In the same way, 181 lies outside the longitude range of -180 to 180.
		return gpsLong != null && gpsLong.length() > 0 ? Double
				.valueOf(gpsLong) : 181;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public String getImgUrl() {
		return imgUrl;
	}
	
	public String getBigurl() {
		return bigurl;
	}

	/**
	 * Returned as stored, without the HTML decoding that getDesc applies.
	 */
	public String getEvent() {
		return event;
	}

	public String getUsers() {
		return this.users;
	}

	public String getEventId() {
		return eventId;
	}
	
	
}
