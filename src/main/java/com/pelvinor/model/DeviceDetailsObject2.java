/*
 * Gson mapping for a device-details response. The root holds a list of Device entries, and each
 * Device carries settings, cover and playback ids, and an area1 whose slideshow list holds
 * playlists of Step entries. A Step can nest further steps of the same shape. Every field carries
 * @SerializedName, so Java fields can be renamed without changing which JSON keys they read.
 * Values are kept as strings except transitionMode and videoLength, which are Integer.
 */
package com.pelvinor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceDetailsObject2 {

    /**
     * Three strings under the JSON keys "_0", "_1" and "_2"; Step.url holds one of these.
     */
    public class Url {
        @SerializedName(value = "_0")
        public String _0;
        @SerializedName(value = "_1")
        public String _1;
        @SerializedName(value = "_2")
        public String _2;
    }

    /**
     * One entry of a slideshow, carrying media, sharing, contact, location and drag settings,
     * mostly as raw strings.
     */
    public class Step {
        @SerializedName(value = "info")
        public String info;
        @SerializedName(value = "url")
        public Url url;
        @SerializedName(value = "drag")
        public String drag;
        @SerializedName(value = "img")
        public String img;
        @SerializedName(value = "stretch")
        public String stretch;
        @SerializedName(value = "type")
        public String type;
        @SerializedName(value = "tel")
        public String tel;
        @SerializedName(value = "loc")
        public String loc;
        @SerializedName(value = "imageid")
        public String imageid;
        @SerializedName(value = "shTm")
        public String shTm;
        @SerializedName(value = "shareid")
        public String shareid;
        @SerializedName(value = "share_mode")
        public String shareMode;
        @SerializedName(value = "desc")
        public String desc;
        @SerializedName(value = "hash")
        public String hash;
        @SerializedName(value = "sms")
        public String sms = "";
        /**
         * Recursive: a step can hold child steps of the same type to any depth, so code walking
         * them must recurse.
         */
        @SerializedName(value = "steps")
        public List<Step> steps = new ArrayList<Step>();
        @SerializedName(value = "dragAction")
        public String dragAction;
        @SerializedName(value = "sh")
        public String sh;
        @SerializedName(value = "dup")
        public String dup;
        @SerializedName(value = "gps")
        public String gps;
        /**
         * Integer rather than String, so a non-numeric JSON value makes Gson fail the parse
         * instead of storing the text.
         */
        @SerializedName(value = "videoLength")
        public Integer videoLength;
        @SerializedName(value = "prefix_social")
        public String prefixSocial;
        @SerializedName(value = "dragActionAfterSec")
        public String dragActionAfterSec;
        @SerializedName(value = "hashDrag")
        public String hashDrag;
        @SerializedName(value = "del")
        public String del;
        @SerializedName(value = "imgId")
        public String imgId;
        @SerializedName(value = "prefix")
        public String prefix;
        @SerializedName(value = "data")
        public String data;
        @SerializedName(value = "mediaId")
        public String mediaId;
        @SerializedName(value = "allowLoc")
        public String allowLoc;
        @SerializedName(value = "tag")
        public String tag;
        @SerializedName(value = "playlistId")
        public String playlistId;
    }

    /**
     * A playlist with its ordered steps plus event, schedule and GPS settings, all kept as strings
     * apart from transitionMode.
     */
    public class Slideshow {
        @SerializedName(value = "steps")
        public List<Step> steps = new ArrayList<Step>();
        @SerializedName(value = "transitionMode")
        public Integer transitionMode;
        @SerializedName(value = "eventTime")
        public String eventTime;
        @SerializedName(value = "eventId")
        public String eventId;
        @SerializedName(value = "playlistId")
        public String playlistId;
        @SerializedName(value = "event")
        public String event;
        @SerializedName(value = "eventType")
        public String eventType;
        /**
         * The JSON key keeps its capital G; Gson matches names exactly, so a lower-case key would
         * leave this null.
         */
        @SerializedName(value = "GpsTriggerRange")
        public String GpsTriggerRange;
        @SerializedName(value = "eventGps")
        public String eventGps;
        @SerializedName(value = "playlistUpdatedTime")
        public String playlistUpdatedTime;
        @SerializedName(value = "eventDragOnce")
        public String eventDragOnce;
        @SerializedName(value = "breakTime")
        public String breakTime;
        @SerializedName(value = "scheduleGps")
        public String scheduleGps;
    }

    /**
     * Id set linking a device, a media item and a parent and sub playlist.
     */
    public class PlaylistCover {
        @SerializedName(value = "deviceId")
        public String deviceId;
        @SerializedName(value = "mediaId")
        public String mediaId;
        @SerializedName(value = "parentPlaylistId")
        public String parentPlaylistId;
        @SerializedName(value = "subPlaylistId")
        public String subPlaylistId;
    }

    /**
     * Per-device settings; values such as ibRange, ibRefresh, repushMins, dragX and dragY are
     * strings and must be parsed by whoever reads them.
     */
    public class Device {
        @SerializedName(value = "ibRange")
        public String ibRange;
        @SerializedName(value = "senderId")
        public String senderId;
        @SerializedName(value = "senderName")
        public String senderName;
        @SerializedName(value = "errMsg")
        public String errMsg;
        @SerializedName(value = "code")
        public String code;
        @SerializedName(value = "domain")
        public String domain;
        @SerializedName(value = "repushMins")
        public String repushMins;
        @SerializedName(value = "rePushTimes")
        public String rePushTimes;
        @SerializedName(value = "cpp")
        public Cpp cpp;
        @SerializedName(value = "pushStatus")
        public String pushStatus;
        @SerializedName(value = "dragX")
        public String dragX;
        @SerializedName(value = "dragY")
        public String dragY;
        @SerializedName(value = "device")
        public String device;
        @SerializedName(value = "playlistCover")
        public PlaylistCover playlistCover;
        @SerializedName(value = "area1")
        public Area1 area1;
        @SerializedName(value = "ibeaconId")
        public String ibeaconId;
        @SerializedName(value = "ibRefresh")
        public String ibRefresh;
    }

    /**
     * Media and playlist ids with a reported time string, read from the device's "cpp" object.
     */
    public class Cpp {
        @SerializedName(value = "mediaId")
        public String mediaId;
        @SerializedName(value = "playlistItem")
        public String playlistItem;
        @SerializedName(value = "reportedTime")
        public String reportedTime;
        @SerializedName(value = "parentPlaylistId")
        public String parentPlaylistId;
        @SerializedName(value = "subPlaylistId")
        public String subPlaylistId;
    }

    /**
     * Wraps only the slideshow list, so a step is reached as
     * devices[i].area1.slideshow[j].steps[k].
     */
    public class Area1 {
        @SerializedName(value = "slideshow")
        public List<Slideshow> slideshow = new ArrayList<Slideshow>();
    }

    /**
     * Root of the parse; on the top-level class this list starts empty, so an absent "devices" key
     * leaves it empty.
     */
    @SerializedName(value = "devices")
    public List<Device> devices = new ArrayList<Device>();
}
