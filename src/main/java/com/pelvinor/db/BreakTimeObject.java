package com.pelvinor.db;

/**
 * Plain entity for BREAK_TIME_OBJECT rows: the last push time of one event, used to hold back
 * further pushes of that event during its break time. Every field is a nullable wrapper, so a NULL
 * column maps to null. The three-argument constructor's order matches
 * BreakTimeObjectDao.readEntity.
 */
public class BreakTimeObject {

    private Long id;
    private String eventId;
    private Long nextPushTime;

    public BreakTimeObject() {
    }

    public BreakTimeObject(Long id, String eventId, Long nextPushTime) {
        this.id = id;
        this.eventId = eventId;
        this.nextPushTime = nextPushTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Long getNextPushTime() {
        return nextPushTime;
    }

    public void setNextPushTime(Long nextPushTime) {
        this.nextPushTime = nextPushTime;
    }

}
