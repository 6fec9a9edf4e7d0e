/*
 * Maps one row of the device_keys table. Each row ties a key slot of a device (key type, tid and
 * cell index) to the TMK row assigned to it, if there is one. DeviceKeysRepository reads these
 * rows to count slots that have no TMK and to find slots by TMK id.
 */
package com.alterel.tm.kdh.core.entity.device;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

@Entity
@Table(name = "device_keys")
public class DeviceKeys {

    /**
     * No generator is declared, so the caller must set the id before saving.
     */
    @Id
    @Column(name="__id__")
    private @NonNull Long id;

    /**
     * Holds the whole Device entity, not a numeric id. EAGER fetch loads the device together with
     * each DeviceKeys row, and the device_id column may not be null.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name ="device_id", nullable = false)
    private Device deviceID;

    @Column(name = "key_type_id")
    private @NonNull Long keyTypeID;

    @Column(name = "tid")
    private @NonNull String tid;

    @Column(name = "cell_index")
    private @NonNull Integer cellIndex;

    /**
     * Null means no TMK is assigned yet. countNonAssignedDeviceKeys selects rows on this column
     * being null.
     */
    @Column(name="tmk_id")
    private @Nullable Long tmkID;

    public @NonNull Long getId() {
        return id;
    }

    public void setId(@NonNull Long id) {
        this.id = id;
    }

    public Device getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(Device deviceID) {
        this.deviceID = deviceID;
    }

    public @NonNull Long getKeyTypeID() {
        return keyTypeID;
    }

    public void setKeyTypeID(@NonNull Long keyTypeID) {
        this.keyTypeID = keyTypeID;
    }

    public @NonNull String getTid() {
        return tid;
    }

    public void setTid(@NonNull String tid) {
        this.tid = tid;
    }

    public @NonNull Integer getCellIndex() {
        return cellIndex;
    }

    public void setCellIndex(@NonNull Integer cellIndex) {
        this.cellIndex = cellIndex;
    }

    public @Nullable Long getTmkID() {
        return tmkID;
    }

    public void setTmkID(@Nullable Long tmkID) {
        this.tmkID = tmkID;
    }
}
