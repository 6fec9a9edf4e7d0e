/*
 * Read-only record of one device status change: the device, the old and new status as strings,
 * when the change happened and who made it.
 */
package com.alterel.tm.kdh.web.model;

import java.util.Date;

public class DeviceStatusLogEntryJSON {
    /**
     * There are no setters, so every value is fixed once the constructor runs.
     */
    private long id;
    private long deviceId;
    private String oldStatus;
    private String newStatus;
    private Date changeTime;
    private String changedBy;

    public DeviceStatusLogEntryJSON(long id, long deviceId, String oldStatus, String newStatus, Date changeTime,
                                    String changedBy) {
        this.id = id;
        this.deviceId = deviceId;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.changeTime = changeTime;
        this.changedBy = changedBy;
    }

    public long getId() {
        return id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getOldStatus() {
        return oldStatus;
    }

    public String getNewStatus() {
        return newStatus;
    }

    public Date getChangeTime() {
        return changeTime;
    }

    public String getChangedBy() {
        return changedBy;
    }
}
