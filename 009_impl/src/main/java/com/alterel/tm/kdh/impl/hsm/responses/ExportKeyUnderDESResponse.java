/*
 * Reads a fixed-layout reply that holds an encrypted key, its check value and the raw key block
 * bytes; the fields stay null if the response code is not "00".
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import java.util.Arrays;

import ru.evdebex.jump.buffer.HexUtils;

public class ExportKeyUnderDESResponse extends DefaultResponse {

    private byte[] key;

    private byte[] kcv;

    private byte[] keyBlockKey;

    public ExportKeyUnderDESResponse(byte[] body) throws HsmException.HsmMessageFormatException {
        super(body);
        if (isResponseOk()) {
            try {
                // Skips the tag byte and hex-decodes payload characters 1..32 as the key;
                // characters 33..38 then form the check value.
                key = HexUtils.fromHex(new String(payload, 1, 32, ASCII));
                kcv = HexUtils.fromHex(new String(payload, 33, 6, ASCII));
                // Raw bytes, tag included, up to the check value and the trailing 4 bytes; for a
                // 45-byte payload that is bytes 0..34.
                keyBlockKey = Arrays.copyOfRange(payload, 0, payload.length - KCV_LENGTH - FAKE_KDH_LENGTH_FOR_BLOCK_KEYS);
            } catch (RuntimeException e) {
                throw new HsmException.HsmMessageFormatException("Incorrect HSM response", e);
            }
        }
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getKcv() {
        return kcv;
    }

    public byte[] getKeyBlockKey() {
        return keyBlockKey;
    }
}
