package com.pelvinor.model;

import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A notification row in Gson form, for the per-sender message list. title, content and
 * actionParam are kept as the stored column text in a Json holder, which new Gson().toJson(...)
 * writes back exactly as stored: JSON objects unescaped, and plain text (a URL for action code 1)
 * unquoted, so the row is matched, written back and acted on with the text it holds. A null
 * column stays null.
 */
public class GsonNotificationItem {
	private String id;
	private String type;
	private Json title;
	private Json content;
	private String actionCode;
	private Json actionParam;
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
	 * One column's text; Gson writes it as it is.
	 */
	@JsonAdapter(Json.Adapter.class)
	public static final class Json {
		private final String text;

		Json(String text) {
			this.text = text;
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof Json && text.equals(((Json) object).text);
		}

		@Override
		public int hashCode() {
			return text.hashCode();
		}

		@Override
		public String toString() {
			return text;
		}

		static final class Adapter extends TypeAdapter<Json> {
			@Override
			public void write(JsonWriter out, Json value) throws IOException {
				out.jsonValue(value == null ? null : value.text);
			}

			@Override
			public Json read(JsonReader in) throws IOException {
				return new Json(JsonParser.parseReader(in).toString());
			}
		}
	}

	/**
	 * Returns null for null text.
	 */
	private static Json parse(String json) {
		return json == null ? null : new Json(json);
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

	public Json getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = parse(title);
	}

	public Json getContent() {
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

	public Json getActionParam() {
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
