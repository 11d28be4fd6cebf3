/*
 * Plain entity for one CY_PHY_BEACON row, read and written by CyPhyBeaconDao. Every field is a
 * nullable boxed type, so a NULL column value maps to null.
 */
package com.pelvinor.db;

public class CyPhyBeacon {

    private Long id;
    private String beaconId;
    private Long nextPushTime;
    private Integer counter;

    public CyPhyBeacon() {
    }

    public CyPhyBeacon(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches the column order that CyPhyBeaconDao.readEntity passes in: id,
     * beacon id, next push time, counter.
     */
    public CyPhyBeacon(Long id, String beaconId, Long nextPushTime, Integer counter) {
        this.id = id;
        this.beaconId = beaconId;
        this.nextPushTime = nextPushTime;
        this.counter = counter;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public Long getNextPushTime() {
        return nextPushTime;
    }

    public void setNextPushTime(Long nextPushTime) {
        this.nextPushTime = nextPushTime;
    }

    public Integer getCounter() {
        return counter;
    }

    public void setCounter(Integer counter) {
        this.counter = counter;
    }

}
