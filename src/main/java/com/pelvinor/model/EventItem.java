/*
 * Holds one event for display and selection: id, text, type, an image count, a url and a checked
 * flag. Four constructors fill shrinking subsets of these. When a value is not given, imageCount
 * stays 0, url and eventType stay null and isChecked stays false; setters can fill or replace any
 * of them later. getEvent returns the text with HTML decoded, while every other getter returns its
 * field unchanged.
 */
package com.pelvinor.model;

import android.text.Html;

public class EventItem {
	private String eventId;
	private String event;
	private String eventType;
	/**
	 * Stays 0 for items built without the five-argument constructor until setImageCount runs.
	 */
	private int imageCount;
	private String url;
	private boolean isChecked;

	public EventItem(String eventId, String event, String eventType,
			int imageCount,String url) {
		super();
		this.eventId = eventId;
		this.event = event;
		this.eventType = eventType;
		this.imageCount = imageCount;
		this.url=url;
	}

	public EventItem(String eventId, String event, String eventType) {
		super();
		this.eventId = eventId;
		this.event = event;
		this.eventType = eventType;
	}
	
	public EventItem(String eventId, String event) {
		super();
		this.eventId = eventId;
		this.event = event;
	}
	
	/**
	 * Sets both id and text to null; setEventId and setEvent fill them later.
	 */
	public EventItem() {
		super();
		this.eventId =null;
		this.event = null;
	}

	public String getEventId() {
		return eventId;
	}

	public String getEvent() {
		return Html.fromHtml(this.event).toString();
	}

	public String getEventType() {
		return eventType;
	}

	public int getImageCount() {
		return imageCount;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
