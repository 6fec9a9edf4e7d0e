package com.alterel.tm.kdh.core.entity.device;

import com.alterel.tm.kdh.core.entity.host.FIID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Row of the devices table as seen by the repositories: the device, its FIID and its status.
 * The status is stored by ordinal, which equals the DeviceStatus code.
 */
@Entity
@Table(name = "devices")
public class Device {

    @Id
    @Column(name = "__id__")
    private Long id;

    @Column(name = "serial_number")
    private String serialNumber;

    /**
     * Null for a device not yet bound to a FIID.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "fiid_id")
    private FIID fiid;

    @Column(name = "status")
    @Enumerated(EnumType.ORDINAL)
    private DeviceStatus status;

    public Long getId() {
        return id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public FIID getFiid() {
        return fiid;
    }

    public DeviceStatus getStatus() {
        return status;
    }
}
