/*
 * Holds one event's id, text, type and GPS string, set only through the constructor, with no
 * setters.
 */
package com.pelvinor.model;

import android.text.Html;

public class EventGPSItem {
	private String eventId;
	private String event;
	private String eventType;
	private String eventGps;

	public EventGPSItem(String eventId, String event, String eventType,
			String eventGps) {
		super();
		this.eventId = eventId;
		this.event = event;
		this.eventType = eventType;
		this.eventGps = eventGps;
	}

	public String getEventId() {
		return eventId;
	}

	public String getEvent() {
		// Decodes HTML on each call, so markup and entities come back as plain text: "A &amp; B"
		// gives "A & B".
		return Html.fromHtml(this.event).toString();
	}

	public String getEventType() {
		return eventType;
	}

	public String getEventGps() {
		return eventGps;
	}

}
