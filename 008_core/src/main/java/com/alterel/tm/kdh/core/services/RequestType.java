/*
 * Maps TMS request kinds to fixed byte codes 0 to 3; getByNumber turns a stored byte back into its
 * constant.
 */
package com.alterel.tm.kdh.core.services;

/**
 * TMS operations.
 */
public enum RequestType {
    //DO NOT ALTER ANY VALUE
    certificatesExchange((byte)0),
    keyRequest((byte)1),
    keyStatus((byte)2),
    certificateRequest ((byte)3);

    private byte type;


    RequestType(byte type) {
        this.type = type;
    }

    public byte getByte() {
        return type;
    }

    /**
     * Scans values() in order, so byte 2 yields keyStatus, while byte 4 matches none and throws
     * IllegalArgumentException.
     */
    public static RequestType getByNumber(byte status) {
        for (RequestType st : values()) {
            if (status == st.getByte()) {
                return st;
            }
        }
        throw new IllegalArgumentException("No enum constant com.alterel.tm.kdh.iop.dao.RequestType with byte value = " + status);
    }
}
