/*
 * Carries a list of core ZMK objects with filtered and total counts, all stored as given by the
 * constructor and exposed only through getters.
 */
package com.alterel.tm.kdh.web.model;

import com.alterel.tm.kdh.core.mc.ZMK;

import java.util.List;

public class GetZMKResponse {
    private List<ZMK> zmks;
    private int filtered;
    private int total;

    public GetZMKResponse(List<ZMK> zmks, int filtered, int total) {
        this.zmks = zmks;
        this.filtered = filtered;
        this.total = total;
    }

    public List<ZMK> getZmks() {
        return zmks;
    }

    public int getFiltered() {
        return filtered;
    }

    public int getTotal() {
        return total;
    }
}
