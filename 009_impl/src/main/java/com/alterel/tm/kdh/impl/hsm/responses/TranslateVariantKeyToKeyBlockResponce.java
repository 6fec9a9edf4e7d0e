/*
 * Extracts a translated key from a successful reply; for other response codes it stays null.
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import java.util.Arrays;

/**
 * Response to HSM command BX
 */
public class TranslateVariantKeyToKeyBlockResponce extends DefaultResponse {

    private byte[] key;

    public TranslateVariantKeyToKeyBlockResponce(byte[] body) throws HsmException.HsmMessageFormatException {
        super(body);

        if (isResponseOk()) {
            try {
                // Keeps everything but the last four payload bytes, tag included: a 60-byte
                // payload gives bytes 0..55.
                key = Arrays.copyOfRange(payload, 0, payload.length - 4);
            } catch (RuntimeException pe) {
                throw new HsmException.HsmMessageFormatException("Incorrect export key under RSA response", pe);
            }
        }
    }

    public byte[] getKey() {
        return key;
    }

}
