/*
 * Gson model for the JSON playlist payload that NewBeaconDataJob downloads and NewPushJob later
 * rereads from the cached .playlist file. The top object carries sender, device and timing fields
 * plus three nested sections. area1 holds slideshows, each slideshow holds a list of Step nodes,
 * and each Step can nest further Steps through its own steps list. Both jobs read only the first
 * slideshow. The nested types are inner classes, so building one directly needs an enclosing
 * NewBeaconData instance.
 */
package com.pelvinor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NewBeaconData {
	@SerializedName("code")
	public String code;
	@SerializedName("errMsg")
	public String errMsg;
	/**
	 * The JSON key rePushTimes is stored in counter, so a search for the JSON name will not find
	 * this field.
	 */
	@SerializedName("rePushTimes")
	public String counter;
	/**
	 * The JSON key repushMins lands in pushPeriod; the value stays a string and is not parsed
	 * here.
	 */
	@SerializedName("repushMins")
	public String pushPeriod;
	@SerializedName("senderId")
	public String senderId;
	@SerializedName("senderName")
	public String senderName;
	@SerializedName("domain")
	public String domain;
	@SerializedName("device")
	public String device;
	/**
	 * Stays "361" when the payload omits dragX, because this top-level class has a no-argument
	 * constructor that runs the initializer. Both jobs pass this value to MediaUtils.
	 */
	@SerializedName("dragX")
	public String dragX = "361";
	@SerializedName("dragY")
	public String dragY;
	/**
	 * The JSON key pushStatus is stored in mode.
	 */
	@SerializedName("pushStatus")
	public String mode;
	@SerializedName("ibRefresh")
	public String ibRefresh;
	@SerializedName("ibRange")
	public String ibRange;
	/**
	 * NewBeaconDataJob only checks whether this section is non-null and forwards that flag to
	 * MediaUtils.saveDragDats.
	 */
	@SerializedName("cpp")
	public Cpp cpp;
	/**
	 * NewPushJob reads mediaId from here to locate the cover data file.
	 */
	@SerializedName("playlistCover")
	public PlaylistCover playlistCover;
	@SerializedName("area1")
	public Area1 area1;

	public class Cpp {
		@SerializedName("parentPlaylistId")
		public String parentPlaylistId;

		@SerializedName("subPlaylistId")
		public String subPlaylistId;

		@SerializedName("mediaId")
		public String mediaId;

		@SerializedName("reportedTime")
		public String reportedTime;

		@SerializedName("playlistItem")
		public String playlistItem;
	}

	public class PlaylistCover {
		@SerializedName("parentPlaylistId")
		public String parentPlaylistId;

		@SerializedName("subPlaylistId")
		public String subPlaylistId;

		@SerializedName("mediaId")
		public String mediaId;

		@SerializedName("deviceId")
		public String deviceId;
	}

	/**
	 * Holds the slideshow list. Both jobs reject a payload whose area1 is an empty JSON array
	 * before parsing, by a text match on "area1":[].
	 */
	public class Area1 {
		@SerializedName("slideshow")
		public List<Slideshow> slideshow = new ArrayList<>();
	}

	public class Slideshow {
		@SerializedName("breakTime")
		public String breakTime;
		@SerializedName("transitionMode")
		public Integer transitionMode;
		@SerializedName("eventDragOnce")
		public String eventDragOnce;
		@SerializedName("playlistId")
		public String playlistId;
		@SerializedName("playlistUpdatedTime")
		public String playlistUpdatedTime;
		@SerializedName("scheduleGps")
		public String scheduleGps;
		@SerializedName("GpsTriggerRange")
		public String GpsTriggerRange;
		
		/**
		 * NewBeaconDataJob forwards eventId, event, eventTime, eventType and eventGps of the first
		 * slideshow to MediaUtils.saveDragDats.
		 */
		@SerializedName("eventId")
		public String eventId = "";
		
		/**
		 * The steps of the first slideshow are the list that both jobs hand to MediaUtils.
		 */
		@SerializedName("steps")
		public List<Step> steps = new ArrayList<>();
		
		@SerializedName("event")
		public String event = "";
		
		@SerializedName("eventType")
		public String eventType = "";
		
		@SerializedName("eventTime")
		public String eventTime = "";
		
		@SerializedName("eventGps")
		public String eventGps = "";
	}

	/**
	 * One node of a step tree. Its steps list nests child nodes of the same type, so a payload can
	 * describe any depth. Several JSON keys differ from the field names: shareid maps to shareId,
	 * imageid to imageId, and prefix_social to social_prefix.
	 */
	public class Step {
		@SerializedName("imgId")
		public String imgId;

		@SerializedName("type")
		public String type = "jpg";

		@SerializedName("steps")
		public List<Step> steps = new ArrayList<>();

		@SerializedName("domain")
		public String domain = "";

		@SerializedName("mediaId")
		public String mediaId = "";

		@SerializedName("prefix")
		public String prefix = "";

		@SerializedName("img")
		public String img = "";

		@SerializedName("drag")
		public String drag = "";

		@SerializedName("data")
		public String data = "";

		@SerializedName("desc")
		public String desc = "";

		@SerializedName("tel")
		public String tel = "";

		@SerializedName("info")
		public String info = "";

		@SerializedName("tag")
		public String tag = "";

		@SerializedName("loc")
		public String loc = "";

		@SerializedName("gps")
		public String gps = "";

		@SerializedName("allowLoc")
		public String allowLoc = "";

		@SerializedName("dragAction")
		public String dragAction = "";
		
		@SerializedName("dragActionAfterSec")
		public String dragActionAfterSec = "";

		@SerializedName("sh")
		public String sh = "";

		@SerializedName("shTm")
		public String shTm = "";

		@SerializedName("dup")
		public String dup = "";

		@SerializedName("del")
		public String del = "";

		@SerializedName("hash")
		public String hash = "";

		@SerializedName("hashDrag")
		public String hashDrag = "";

		@SerializedName("url")
		public Url url = null;

		@SerializedName("sms")
		public String sms = "";

		@SerializedName("shareid")
		public String shareId = "";

		@SerializedName("imageid")
		public String imageId = "";

		@SerializedName("videoLength")
		public Integer videoLength;
		
		@SerializedName("prefix_social")
		public String social_prefix = "";
		
		@SerializedName("share_mode")
		public String share_mode = "";

		@SerializedName("playlistId")
		public String playlistId;
	}

	/**
	 * Maps the url object's _0 and _2 keys onto fields with the same names.
	 */
	public class Url {
		@SerializedName("_0")
		public String _0 = "";
		@SerializedName("_2")
		public String _2 = "";
	}
}
