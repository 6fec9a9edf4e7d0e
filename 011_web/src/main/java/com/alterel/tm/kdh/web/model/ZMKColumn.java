/*
 * Names the ZMK table columns, each constant carrying its display label, such as lmk with "LMK".
 */
package com.alterel.tm.kdh.web.model;

public enum ZMKColumn {
    host("Host"),
    fiid("FIID"),
    id("ID"),
    kcv("KCV"),
    status("Status"),
    createTime("Create time"),
    expire_time("Expier time"),
    lmk("LMK");

    private String label;

    private ZMKColumn (String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
