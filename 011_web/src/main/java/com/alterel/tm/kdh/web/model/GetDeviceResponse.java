/*
 * Wraps a list of NewDevice objects with two counts, filtered and total, stored exactly as given;
 * nothing here checks them against the list size.
 */
package com.alterel.tm.kdh.web.model;

import java.util.List;

public class GetDeviceResponse {
    private List<NewDevice> devices;
    private int filtered;
    private int total;

    public GetDeviceResponse(List<NewDevice> devices, int filtered, int total) {
        this.devices = devices;
        this.filtered = filtered;
        this.total = total;
    }

    public List<NewDevice> getDevices() {
        return devices;
    }

    public int getFiltered() {
        return filtered;
    }

    public int getTotal() {
        return total;
    }
}
