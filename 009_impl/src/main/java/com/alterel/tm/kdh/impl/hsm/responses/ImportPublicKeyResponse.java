/*
 * Parses the reply to an import of a device public key and throws on any response code other than
 * "00".
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import org.bouncycastle.util.Arrays;

/**
 * Response to HSM command EP
 */
public class ImportPublicKeyResponse extends DefaultResponse {

    private byte[] mac;

    private byte[] publicKeyInKeyBlockFormat;

    public ImportPublicKeyResponse(byte[] body) throws HsmException {
        super(body);

        if (isResponseOk()) {
            try {
                // These are Bouncy Castle's Arrays, not java.util.Arrays.
                mac = Arrays.copyOfRange(payload, 0, 4);
                // Everything except the last four payload bytes, so a 200-byte payload gives bytes
                // 0..195.
                publicKeyInKeyBlockFormat = Arrays.copyOfRange(payload, 0, payload.length - 4);
            } catch (RuntimeException pe) {
                throw new HsmException.HsmMessageFormatException("Incorrect import public key response", pe);
            }
        } else {
            throw new HsmException.HsmMessageFormatException(String.format("Error importing device public key, error %s", responseCode));
        }
    }

    public byte[] getMac() {
        return mac;
    }

    public byte[] getPublicKeyInKeyBlockFormat() {
        return publicKeyInKeyBlockFormat;
    }
}
