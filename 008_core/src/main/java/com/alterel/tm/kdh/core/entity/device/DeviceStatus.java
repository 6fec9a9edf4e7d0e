/*
 * Device states with integer codes. A code is converted by a linear search and a name by an
 * explicit switch.
 */
package com.alterel.tm.kdh.core.entity.device;

public enum DeviceStatus {
    NEW(0),
    READY(1),
    DELETED(2);

    private int code;

    DeviceStatus(int code){
        this.code = code;
    }

    public int getCode(){
        return this.code;
    }

    /**
     * Returns the first constant whose code matches, so 1 gives READY. Any other code throws
     * IllegalArgumentException.
     */
    public static  DeviceStatus fromCode(int code){
        for (DeviceStatus s : DeviceStatus.values()) {
            if (s.code == code) {
                return s;
            }
        }
        throw new IllegalArgumentException(String.format("Unknown status code '%d'.", code));
    }

    /**
     * Matching is exact and case-sensitive on the listed strings, so "DELETE" yields DELETED. A
     * null argument throws NullPointerException from the switch.
     */
    public static DeviceStatus fromString(String status) {
        switch (status) {
            case "NEW":
                return NEW;
            case "READY":
                return READY;
            case "DELETE":
                return DELETED;
            default:
                throw new IllegalArgumentException(String.format("Unknown status '%s'.", status));
        }
    }
}
