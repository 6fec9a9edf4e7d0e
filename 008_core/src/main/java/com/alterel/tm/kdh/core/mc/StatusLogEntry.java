/*
 * Records one status change of a TMK key: the entry id, the key id, the old and new TMKStatus, the
 * time of the change and who made it. Values are set once in the constructor and have no setters.
 * The layout matches the device and ZMK log entries except for the status type.
 */
package com.alterel.tm.kdh.core.mc;

import java.util.Date;

public class StatusLogEntry {
    private long id;
    private long keyId;
    private TMKStatus oldStatus;
    private TMKStatus newStatus;
    private Date changeTime;
    private String changedBy;

    public StatusLogEntry(long id, long keyId, TMKStatus oldStatus, TMKStatus newStatus, Date changeTime, String changedBy) {
        this.id = id;
        this.keyId = keyId;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.changeTime = changeTime;
        this.changedBy = changedBy;
    }

    public long getId() {
        return id;
    }

    public long getKeyId() {
        return keyId;
    }

    public TMKStatus getOldStatus() {
        return oldStatus;
    }

    public TMKStatus getNewStatus() {
        return newStatus;
    }

    public Date getChangeTime() {
        return changeTime;
    }

    public String getChangedBy() {
        return changedBy;
    }
}
