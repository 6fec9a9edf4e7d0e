/*
 * Pulls a length-prefixed data block out of a successful reply; on any other response code, data
 * stays null.
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import java.util.Arrays;

public class EncryptResponse extends DefaultResponse {

    private byte[] data;

    public EncryptResponse(byte[] body) throws HsmException.HsmMessageFormatException {
        super(body);
        if (isResponseOk()) {
            try {
                // Four ASCII decimal digits give the data length, e.g. "0016" selects payload
                // bytes 4..19.
                int len = Integer.parseInt(new String(Arrays.copyOfRange(payload, 0, 4), ASCII));
                data = Arrays.copyOfRange(payload, 4, 4 + len);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw new HsmException.HsmMessageFormatException("Incorrect encryption response", e);
            }
        }
    }

    public byte[] getData() {
        return data;
    }

}
