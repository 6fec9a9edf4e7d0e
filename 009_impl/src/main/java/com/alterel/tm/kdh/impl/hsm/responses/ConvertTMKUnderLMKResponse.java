/*
 * Turns a successful reply into a key and its check value, reading one of two payload layouts
 * chosen by the tag character that opens the payload. The base constructor splits the body first;
 * key and kcv stay null unless the response code is "00".
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import ru.evdebex.jump.buffer.HexUtils;

public class ConvertTMKUnderLMKResponse extends DefaultResponse {

    private byte[] key;

    private byte[] kcv;

    public ConvertTMKUnderLMKResponse(byte[] body) throws HsmException.HsmMessageFormatException {
        super(body);
        if (isResponseOk()) {
            try {
                // "S".startsWith(tag) is true for tag "S" and also for the empty tag that a 4-byte
                // body yields, so both take this branch; "U" and every other tag take the else
                // branch.
                if (KEY_BLOCK_FORMAT_TAG.startsWith(tag)) {
                    // S
                    key = new String(
                            payload,
                            0,
                            payload.length - KCV_LENGTH - FAKE_KDH_LENGTH_FOR_BLOCK_KEYS,
                            ASCII).getBytes();
                    // With a 50-byte payload the key is the text of bytes 0..39 (tag included),
                    // the check value is bytes 40..45, and bytes 46..49 are not read.
                    kcv = HexUtils.fromHex(new String(
                            payload,
                            payload.length - KCV_LENGTH - FAKE_KDH_LENGTH_FOR_BLOCK_KEYS,
                            KCV_LENGTH,
                            ASCII));
                } else {
                    // U
                    key = HexUtils.fromHex(new String(
                            payload,
                            1,
                            payload.length - 1 - KCV_LENGTH - FAKE_KDH_LENGTH_FOR_BLOCK_KEYS,
                            ASCII));
                    // This branch skips the tag byte and hex-decodes the key; with a 43-byte
                    // payload the key spans bytes 1..32, the check value 33..38, and the last four
                    // bytes are not read.
                    kcv = HexUtils.fromHex(new String(
                            payload,
                            payload.length - KCV_LENGTH - FAKE_KDH_LENGTH_FOR_BLOCK_KEYS,
                            KCV_LENGTH,
                            ASCII));
                }
            } catch (RuntimeException e) {
                // Slicing or decoding failures, such as a payload shorter than the fixed suffix,
                // surface as a format exception that keeps the original cause.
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

}
