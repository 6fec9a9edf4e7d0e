/*
 * Names the TMK table columns, each constant carrying a display label; the constant name and its
 * label can differ, as with two_status.
 */
package com.alterel.tm.kdh.web.model;

public enum TMKColumn {
    host("Host"),
    id("ID"),
    sn("Serial number"),
    tid("TID"),
    kcv("KCV"),
    type("Type"),
    index("Index"),
    status("Status"),
    two_status("TWO status"),
    createTime("Create time"),
    expire_time("Expier time"),
    zmk("ZMK");

    private String label;

    private TMKColumn (String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
