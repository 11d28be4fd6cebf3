/*
 * Holds one shared image entry with its owner, counts, description, size ratio, position, event
 * and tag, and every field can be replaced through setters. There are four constructors: an empty
 * one, one taking only shareid, and two full ones that differ only by tag. The full constructors
 * clamp collect and comment counts below 1 to "0" and normalise the comment count, but the String
 * setters store counts as given. Numeric getters parse their strings on each call, and getDesc and
 * getEvent decode HTML. tel, sms and reLink are filled only through setters.
 */
package com.pelvinor.model;

import android.text.Html;

public class Item {

	/**
	 * All values, counts and coordinates included, are kept as strings and stay null until a
	 * constructor or setter fills them.
	 */
	private String shareid, userid, imageid, commentNum, viewCount, collectCount,
			username, desc, heightScale, date, gpsLat, gpsLong,
			imgUrl, bigurl, event, users,eventId,tag;
	private boolean liked = false;
	private String tel,sms,reLink;
	
	/**
	 * Leaves every string null, so getCommentNum and getHeightScale throw until their fields are
	 * set, since they parse null.
	 */
	public Item() {
		super();
	}

	
	public Item(String shareid) {
		super();
		this.shareid = shareid;
	}

	/**
	 * collectCount and commentCount must be integer strings, or Integer.parseInt throws
	 * NumberFormatException; viewCount is stored unparsed.
	 */
	public Item(String shareid, String userid, String imageid,
			String viewCount, String collectCount, String commentCount,
			String username, String desc,
			String heightScale, String date, String gpsLat, String gpsLong,
			String imgUrl, String bigurl, String event, String users,String eventId) {
		super();
		this.shareid = shareid;
		this.userid = userid;
		this.imageid = imageid;
		this.viewCount = viewCount;
		// "0" and "-2" both become "0", while "12" is kept as given.
		if(Integer.parseInt(collectCount)<1)collectCount="0";
		this.collectCount = collectCount;
		if(Integer.parseInt(commentCount)<1)commentCount="0";
		// Printing the parsed value drops leading zeros: "03" is stored as "3".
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
	
	/**
	 * Identical to the previous constructor except that it also sets tag.
	 */
	public Item(String shareid, String userid, String imageid,
			String viewCount, String collectCount, String commentCount,
			String username, String desc,
			String heightScale, String date, String gpsLat, String gpsLong,
			String imgUrl, String bigurl, String event, String users,String eventId, String tag) {
		super();
		this.shareid = shareid;
		this.userid = userid;
		this.imageid = imageid;
		this.viewCount = viewCount;
		if(Integer.parseInt(collectCount)<1)collectCount="0";
		this.collectCount = collectCount;
		if(Integer.parseInt(commentCount)<1)commentCount="0";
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
		this.tag=tag;
	}
	
	
	
	@Override
	public String toString() {
		// Shows only userid, username, imgUrl and users, with "null" for unset values.
		return "userid = "+userid+" | username = "+username+" | imgUrl = "+imgUrl+" | users = "+users;
	}


	public String getTag() {
		return tag;
	}


	public void setTag(String tag) {
		this.tag = tag;
	}


	public String getEventId() {
		return eventId;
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

	/**
	 * No cap applies here, and an unset count prints as "null".
	 */
	public String getViewCount() {
		return "" + viewCount;
	}

	public String getCollectCount() {
		return "" + collectCount;
	}

	/**
	 * The int overloads store the number as text without clamping, so -4 becomes "-4".
	 */
	public void setCollectCount(int collectCount) {
		this.collectCount = "" + collectCount;
	}
	
	public void setCommentNum(int commentNum) {
		this.commentNum = "" + commentNum;
	}
	
	/**
	 * Parses on every read, so "08" gives "8"; a null or non-numeric value throws
	 * NumberFormatException.
	 */
	public String getCommentNum() {
		return "" + Integer.parseInt(commentNum);
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Decodes HTML on each call, returning plain text.
	 */
	public String getDesc() {
		return Html.fromHtml(this.desc).toString();
	}

	public double getHeightScale() {
		return Double.valueOf(heightScale);
	}

	public String getDate() {
		return date;
	}

	public double getGpsLat() {
		// Gives 91 for a null or empty latitude and 181 for an empty longitude below, both outside
		// the valid ranges.
		return gpsLat != null && gpsLat.length() > 0 ? Double
				.valueOf(gpsLat) : 91;
	}

	public double getGpsLong() {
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
	 * Unlike the raw getters, decodes HTML in the event text on each call.
	 */
	public String getEvent() {
		return Html.fromHtml(this.event).toString();
	}

	public String getUsers() {
		return this.users;
	}


	public String getTel() {
		return this.tel;
	}


	public void setTel(String tel) {
		this.tel = tel;
	}


	public String getSms() {
		return this.sms;
	}


	public void setSms(String sms) {
		this.sms = sms;
	}

	public String getReLink() {
		return this.reLink;
	}


	public void setReLink(String rl) {
		this.reLink = rl;
	}


	public void setShareid(String shareid) {
		this.shareid = shareid;
	}


	public void setUserid(String userid) {
		this.userid = userid;
	}


	public void setImageid(String imageid) {
		this.imageid = imageid;
	}


	public void setViewCount(String viewCount) {
		this.viewCount = viewCount;
	}


	/**
	 * Stores the text as given and skips the constructor's clamp, so "-2" is kept and returned by
	 * getCollectCount.
	 */
	public void setCollectCount(String collectCount) {
		this.collectCount = collectCount;
	}


	/**
	 * Stored unchecked; getCommentNum parses it later, so a non-numeric value fails only when it
	 * is read.
	 */
	public void setCommentNum(String commentNum) {
		this.commentNum = commentNum;
	}


	public void setUsername(String username) {
		this.username = username;
	}


	public void setDesc(String desc) {
		this.desc = desc;
	}


	public void setHeightScale(String heightScale) {
		this.heightScale = heightScale;
	}


	public void setDate(String date) {
		this.date = date;
	}


	public void setGpsLat(String gpsLat) {
		this.gpsLat = gpsLat;
	}


	public void setGpsLong(String gpsLong) {
		this.gpsLong = gpsLong;
	}


	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}


	public void setBigurl(String bigurl) {
		this.bigurl = bigurl;
	}


	public void setEvent(String event) {
		this.event = event;
	}


	public void setUsers(String users) {
		this.users = users;
	}


	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	
	
}
