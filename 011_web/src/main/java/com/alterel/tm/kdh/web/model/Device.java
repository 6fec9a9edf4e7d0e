/*
 * Extends the core device with its list of keys, copying the given device's values through the
 * superclass constructor.
 */
package com.alterel.tm.kdh.web.model;

import com.alterel.tm.kdh.core.keys.DeviceKey;

import java.util.List;

public class Device extends com.alterel.tm.kdh.core.keys.Device {
    private List<DeviceKey> keys;

    public Device(com.alterel.tm.kdh.core.keys.Device device, List<DeviceKey> keys) {
        // The source device must be non-null; the keys list is stored as passed.
        super(device.getId(), device.getSerialNumber(), device.getFiidId(), device.getHostId(), device.getVendor(),
                device.getModel(), device.getCertificate(), device.getTimeAdded(), device.getLastRequestTime(),
                device.getStatus());
        this.keys = keys;
    }

    public List<DeviceKey> getKeys() {
        return keys;
    }
}
