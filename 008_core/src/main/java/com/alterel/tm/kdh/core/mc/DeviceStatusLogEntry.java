/*
 * Holds one record of a device status change: the entry id, the device id, the status before and
 * after, the time of the change and who made it. Every value is set once in the constructor and
 * only read back through getters, since there are no setters.
 */
package com.alterel.tm.kdh.core.mc;

import com.alterel.tm.kdh.core.entity.device.DeviceStatus;

import java.util.Date;

public class DeviceStatusLogEntry {
    private long id;
    private long deviceId;
    private DeviceStatus oldStatus;
    private DeviceStatus newStatus;
    private Date changeTime;
    private String changedBy;

    public DeviceStatusLogEntry(long id, long deviceId, DeviceStatus oldStatus, DeviceStatus newStatus, Date changeTime, String changedBy) {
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

    public DeviceStatus getOldStatus() {
        return oldStatus;
    }

    public DeviceStatus getNewStatus() {
        return newStatus;
    }

    /**
     * The Date is stored and returned as the same object, so changing it elsewhere changes this
     * entry.
     */
    public Date getChangeTime() {
        return changeTime;
    }

    public String getChangedBy() {
        return changedBy;
    }
}
