/*
 * Reads a hex check value from a successful reply and throws for any other response code.
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import ru.evdebex.jump.buffer.HexUtils;

public class KeyCheckValueResponse extends DefaultResponse {

    private byte[] kcv;

    public KeyCheckValueResponse(byte[] body) throws HsmException {
        super(body);
        if (isResponseOk()) {
            try {
                // A payload of 16 or more bytes gives 16 characters, a shorter one gives 6, and
                // one under 6 bytes fails and is wrapped; the text uses the platform charset.
                kcv = HexUtils.fromHex(new String(payload, 0, payload.length >= 16 ? 16: 6));
            } catch (RuntimeException pe) {
                throw new HsmException.HsmMessageFormatException("Incorrect KCV response", pe);
            }
        } else {
            throw new HsmException(String.format("Error calculating extended key KCV, error %s", responseCode));
        }
    }

    public byte[] getKcv() {
        return kcv;
    }

}
