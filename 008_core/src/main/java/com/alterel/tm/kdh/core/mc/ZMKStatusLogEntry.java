/*
 * Records one status change of a ZMK key: the entry id, the ZMK id, the old and new ZMKStatus, the
 * time of the change and who made it. Values are set once by the constructor and read through
 * getters only.
 */
package com.alterel.tm.kdh.core.mc;

import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;

import java.util.Date;

public class ZMKStatusLogEntry {
    private long id;
    /**
     * The numeric id of the ZMK whose status changed, not the id of this log entry.
     */
    private long zmkId;
    private ZMKStatus oldStatus;
    private ZMKStatus newStatus;
    private Date changeTime;
    private String changedBy;

    public ZMKStatusLogEntry(long id, long zmkId, ZMKStatus oldStatus, ZMKStatus newStatus, Date changeTime, String changedBy) {
        this.id = id;
        this.zmkId = zmkId;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.changeTime = changeTime;
        this.changedBy = changedBy;
    }

    public long getId() {
        return id;
    }

    public long getZmkId() {
        return zmkId;
    }

    public ZMKStatus getOldStatus() {
        return oldStatus;
    }

    public ZMKStatus getNewStatus() {
        return newStatus;
    }

    public Date getChangeTime() {
        return changeTime;
    }

    public String getChangedBy() {
        return changedBy;
    }
}
