/*
 * Reports the outcome of an import: how many records were added and how many were updated, plus a
 * log text. All are fixed at construction, and the boxed counts may be null.
 */
package com.alterel.tm.kdh.core.mc;

public class OnlineFileImportResult {

    private Integer added;
    private Integer updated;
    private String log;

    public OnlineFileImportResult(Integer added, Integer updated, String log) {
        this.added = added;
        this.updated = updated;
        this.log = log;
    }

    public Integer getAdded() {
        return added;
    }

    public Integer getUpdated() {
        return updated;
    }

    public String getLog() {
        return log;
    }

}
