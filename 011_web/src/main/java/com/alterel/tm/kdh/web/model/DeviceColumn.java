/*
 * Names the device table columns, each constant carrying a display label, for example sn with
 * "Serial number".
 */
package com.alterel.tm.kdh.web.model;

public enum DeviceColumn {
    host("Host"),
    fiid("FIID"),
    sn("Serial number"),
    status("Status"),
    keys("Keys"),
    timeAdded("Time added"),
    lastRequest("Last request"),
    vendor("Vendor"),
    model("Model"),
    certificate("Certificate");

    private String label;

    private DeviceColumn (String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
