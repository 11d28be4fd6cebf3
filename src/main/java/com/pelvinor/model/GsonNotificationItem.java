package com.pelvinor.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * A notification row in Gson form, for the per-sender message list. title, content and
 * actionParam are kept as parsed JSON (the localized objects stored in the table), so that
 * new Gson().toJson(getTitle()) gives back the stored text unchanged, with no extra quoting, when
 * the row is matched or written back. A null column stays null.
 */
public class GsonNotificationItem {
	private String id;
	private String type;
	private JsonElement title;
	private JsonElement content;
	private String actionCode;
	private JsonElement actionParam;
	private String status;
	private String time;
	private String senderId;
	private String senderName;
	private String notifId;
	private String profileImgURL;
	/**
	 * Selection in edit mode; never stored.
	 */
	private boolean isChecked = false;

	public GsonNotificationItem() {

	}

	/**
	 * Returns null for null text. Text that does not parse as JSON (or is empty) is kept as a JSON
	 * string, so it is written back quoted.
	 */
	private static JsonElement parse(String json) {
		if (json == null) {
			return null;
		}
		try {
			JsonElement element = new JsonParser().parse(json);
			if (!element.isJsonNull()) {
				return element;
			}
		} catch (JsonParseException e) {
		}
		return new JsonPrimitive(json);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public JsonElement getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = parse(title);
	}

	public JsonElement getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = parse(content);
	}

	public String getActionCode() {
		return actionCode;
	}

	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}

	public JsonElement getActionParam() {
		return actionParam;
	}

	public void setActionParam(String actionParam) {
		this.actionParam = parse(actionParam);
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

	public boolean getIsChecked() {
		return isChecked;
	}

	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * Two rows are the same entry when title, content and sender match; the list shows such
	 * duplicates once (the newest), and deleting or counting goes by the same three values.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof GsonNotificationItem)) {
			return false;
		}
		GsonNotificationItem other = (GsonNotificationItem) object;
		return same(title, other.title) && same(content, other.content)
				&& same(senderId, other.senderId);
	}

	@Override
	public int hashCode() {
		int result = title == null ? 0 : title.hashCode();
		result = 31 * result + (content == null ? 0 : content.hashCode());
		result = 31 * result + (senderId == null ? 0 : senderId.hashCode());
		return result;
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

}
