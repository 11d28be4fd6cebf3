package com.pelvinor.model;

/**
 * One notification row. title, content and actionParam hold the JSON text stored in the
 * notification table (localized objects keyed by locale code). status is "0" until the entry is
 * seen and "1" afterwards; a new item starts unseen. time is in seconds.
 */
public class NotificationItem {
	private int id;
	private String type;
	private String title;
	private String content;
	private String actionCode;
	private String actionParam;
	private String status = "0";
	private String time;
	private String senderId;
	private String senderName;
	private String notifId;
	private String profileImgURL;
	/**
	 * Whether the sender is a friend; set by the list screens, never stored.
	 */
	private boolean friend = false;
	/**
	 * Selection in edit mode; never stored.
	 */
	private boolean checked = false;

	/**
	 * A sender entry, such as a fixed "circle" entry or a dragged image received from a user.
	 */
	public NotificationItem(String type, String senderId, String senderName, String profileImgURL) {
		this.type = type;
		this.senderId = senderId;
		this.senderName = senderName;
		this.profileImgURL = profileImgURL;
	}

	/**
	 * A message entry as received from the server.
	 */
	public NotificationItem(String type, String title, String content, String actionCode,
			String actionParam) {
		this.type = type;
		this.title = title;
		this.content = content;
		this.actionCode = actionCode;
		this.actionParam = actionParam;
	}

	/**
	 * A message entry read back from the notification table, with its row id.
	 */
	public NotificationItem(int id, String type, String title, String content, String actionCode,
			String actionParam) {
		this(type, title, content, actionCode, actionParam);
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getActionCode() {
		return actionCode;
	}

	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}

	public String getActionParam() {
		return actionParam;
	}

	public void setActionParam(String actionParam) {
		this.actionParam = actionParam;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getNotifId() {
		return notifId;
	}

	public void setNotifId(String notifId) {
		this.notifId = notifId;
	}

	public String getProfileImgURL() {
		return profileImgURL;
	}

	public void setProfileImgURL(String profileImgURL) {
		this.profileImgURL = profileImgURL;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
