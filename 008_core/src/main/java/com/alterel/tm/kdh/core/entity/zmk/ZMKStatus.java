/*
 * Lifecycle status of a ZMK row, each constant carrying a numeric code equal to its ordinal.
 */
package com.alterel.tm.kdh.core.entity.zmk;

public enum ZMKStatus {
    LOADED(0), COMPROMISED(1), EXPIRED(2), CANCELLED(3);

    private int code;

    ZMKStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans the constants linearly. fromCode(2) returns EXPIRED, and an unmatched code such as 7
     * throws IllegalArgumentException.
     */
    public static ZMKStatus fromCode(int code) {
        for (ZMKStatus s : ZMKStatus.values()) {
            if(s.code == code) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown ZMK status code: " + code);
    }
}
