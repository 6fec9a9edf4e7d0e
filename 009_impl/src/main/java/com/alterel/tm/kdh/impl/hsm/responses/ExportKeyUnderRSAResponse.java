/*
 * Extracts the cryptogram from a reply and, unlike most responses here, throws on any response
 * code other than "00" rather than leaving the field null.
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import java.util.Arrays;

/**
 * Response to HSM command GL
 */
public class ExportKeyUnderRSAResponse extends DefaultResponse {

    private byte[] cryptogramm;

    public ExportKeyUnderRSAResponse(byte[] body) throws HsmException {
        super(body);

        if (isResponseOk()) {
            try {
                // Drops four bytes at each end: with a 100-byte payload the cryptogram is bytes
                // 4..95.
                cryptogramm = Arrays.copyOfRange(payload, 4, payload.length - 4);
            } catch (RuntimeException pe) {
                throw new HsmException.HsmMessageFormatException("Incorrect export key under RSA response", pe);
            }
        } else {
            // The HSM response code goes into the message so that callers can report it.
            throw new HsmException(String.format("Error exporting TMK under device public key, error %s", responseCode));
        }
    }

    public byte[] getCryptogramm() {
        return cryptogramm;
    }

    public void setCryptogramm(byte[] cryptogramm) {
        this.cryptogramm = cryptogramm;
    }

}
