/*
 * Pulls a length-prefixed signature from a successful reply; on other response codes it stays
 * null.
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import java.util.Arrays;

public class RSASignatureResponse extends DefaultResponse {

    private byte[] signature;

    public RSASignatureResponse(byte[] body) throws HsmException.HsmMessageFormatException {
        super(body);
        if (isResponseOk()) {
            try {
                // Four ASCII decimal digits give the signature length, e.g. "0256" selects payload
                // bytes 4..259.
                int len = Integer.parseInt(new String(Arrays.copyOfRange(payload, 0, 4), ASCII));
                signature = Arrays.copyOfRange(payload, 4, 4 + len);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw new HsmException.HsmMessageFormatException("Incorrect signature response", e);
            }
        }
    }

    public byte[] getSignature() {
        return signature;
    }

}
