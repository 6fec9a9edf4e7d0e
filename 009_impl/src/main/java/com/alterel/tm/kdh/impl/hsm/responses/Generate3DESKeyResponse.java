/*
 * Parses a generated key and its check value, in either the "S" or the "U" payload layout, from a
 * reply with response code "00"; for any other code both fields stay null.
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import java.util.Arrays;

import ru.evdebex.jump.buffer.HexUtils;

public class Generate3DESKeyResponse extends DefaultResponse {

    private byte[] key;

    private byte[] kcv;

    public Generate3DESKeyResponse(byte[] body) throws HsmException.HsmMessageFormatException {
        super(body);

        if (getResponseCode().equals("00")) {
            try {
                // An empty tag, which comes from a 4-byte body, also passes this test and is
                // parsed as the "S" layout.
                if (KEY_BLOCK_FORMAT_TAG.startsWith(tag)) {
                    // S
                    key = new String(
                            payload,
                            0,
                            payload.length - KCV_LENGTH - FAKE_KDH_LENGTH_FOR_BLOCK_KEYS,
                            ASCII).getBytes();
                    kcv = HexUtils.fromHex(new String(
                            payload,
                            payload.length - KCV_LENGTH - FAKE_KDH_LENGTH_FOR_BLOCK_KEYS,
                            KCV_LENGTH,
                            ASCII));
                } else {
                    // U
                    key = HexUtils.fromHex(new String(Arrays.copyOfRange(payload, 1, 33), ASCII));
                    kcv = HexUtils.fromHex(new String(Arrays.copyOfRange(payload, 33, 39), ASCII));
                }
            } catch (IndexOutOfBoundsException e) {
                // The cause is not attached; only index errors are converted here, and other
                // runtime failures propagate unchanged.
                throw new HsmException.HsmMessageFormatException("Not enough data for 3DES key");
            }
        }
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getKcv() {
        return kcv;
    }

}
