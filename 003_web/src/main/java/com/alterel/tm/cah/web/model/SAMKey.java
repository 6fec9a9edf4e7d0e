/*
 * Holds one SAM key record: a serial number, a cryptogram byte array and a KCV string, with an id
 * that is assigned later through setId.
 */
package com.alterel.tm.cah.web.model;

import com.alterel.tm.cah.core.exceptions.CahRuntimeException;

public class SAMKey {

    /**
     * Not set by the constructor, so it stays null until setId is called.
     */
    private Long id;
    private String serialNumber;
    private byte[] cryptogramm;
    private String kcvZMK;

    public SAMKey(String serialNumber, byte[] cryptogramm, String kcvZMK) {
        // A null KCV, or one of seven or more characters, throws; six characters pass. Serial
        // number and cryptogram are not checked.
        if (kcvZMK == null || kcvZMK.length() > 6) {
            throw new CahRuntimeException(String.format("KVC ZMK don't expected or size more then 6 symbols from KDHDatafield. KCV ZMK = %s", kcvZMK));
        }
        this.kcvZMK = kcvZMK;
        this.serialNumber = serialNumber;
        this.cryptogramm = cryptogramm;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public byte[] getCryptogramm() {
        return cryptogramm;
    }

    public String getKcvZMK() {
        return kcvZMK;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
