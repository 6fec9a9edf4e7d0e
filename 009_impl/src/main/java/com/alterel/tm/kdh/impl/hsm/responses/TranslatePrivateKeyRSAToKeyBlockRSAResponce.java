/*
 * Extracts the private-key key block from a successful reply; for other response codes it stays
 * null.
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import java.util.Arrays;

/**
 * Response to HSM command EN
 */
public class TranslatePrivateKeyRSAToKeyBlockRSAResponce extends DefaultResponse {

    private byte[] rsaPrivateKeyKeyBlock;

    public TranslatePrivateKeyRSAToKeyBlockRSAResponce(byte[] body) throws HsmException.HsmMessageFormatException {
        super(body);

        if (isResponseOk()) {
            try {
                // Drops four bytes at each end: with an 80-byte payload the key block is bytes
                // 4..75.
                rsaPrivateKeyKeyBlock = Arrays.copyOfRange(payload, 4, payload.length - 4);
            } catch (RuntimeException pe) {
                throw new HsmException.HsmMessageFormatException("Incorrect export rsaPrivateKeyKeyBlock under RSA response", pe);
            }
        }
    }

    public byte[] getRsaPrivateKeyKeyBlock() {
        return rsaPrivateKeyKeyBlock;
    }

}
