/*
 * Pulls a length-prefixed data block out of a successful reply; on any other response code, data
 * stays null.
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import java.util.Arrays;

public class DecryptResponse extends DefaultResponse {

    private byte[] data;

    public DecryptResponse(byte[] body) throws HsmException.HsmMessageFormatException {
        super(body);
        if (isResponseOk()) {
            try {
                // The first four payload bytes hold the length as ASCII decimal, e.g. "0008"
                // selects bytes 4..11 as the data.
                int len = Integer.parseInt(new String(Arrays.copyOfRange(payload, 0, 4), ASCII));
                data = Arrays.copyOfRange(payload, 4, 4 + len);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw new HsmException.HsmMessageFormatException("Incorrect decryption response", e);
            }
        }
    }

    public byte[] getData() {
        return data;
    }

}
