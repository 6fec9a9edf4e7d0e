/*
 * Splits a successful reply into a DER-encoded public key followed by a length-prefixed private
 * key; both stay null on other response codes.
 */
package com.alterel.tm.kdh.impl.hsm.responses;

import com.alterel.tm.kdh.core.exceptions.HsmException;

import java.util.Arrays;

public class GenerateRSAKeyPairResponse extends DefaultResponse {

    private byte[] publicKey;

    private byte[] privateKey;

    public GenerateRSAKeyPairResponse(byte[] body) throws HsmException.HsmMessageFormatException {
        super(body);

        if (responseCode.equals("00")) {
            try {
                // payload[1] is the DER length byte that follows the tag at payload[0]; it is
                // sign-extended, but the masks below use only its low 8 bits.
                int len = payload[1];
                if ((len & 0x80) == 0x80) {
                    // Long form: the low 7 bits count the length bytes. For 0x82 0x01 0x0A the
                    // loop gives 266, plus 3 gives 269, and the ++ after the branch makes 270:
                    // tag, 0x82, two length bytes and 266 content bytes.
                    int nBytesLen = len & 0x7F;

                    len = 0;
                    for (int i = 0; i < nBytesLen; i++) {
                        len <<= 8;
                        len |= (payload[2 + i] & 0xFF);
                    }
                    len += (nBytesLen + 1);
                } else
                    ++len;
                ++len;
                publicKey = Arrays.copyOfRange(payload, 0, len);
                try {
                    // Four ASCII decimal digits directly after the public key give the private key
                    // length.
                    len = Integer.parseInt(new String(Arrays.copyOfRange(payload, len, len + 4), ASCII));
                } catch (NumberFormatException ex) {
                    throw new HsmException.HsmMessageFormatException("Incorrect private key length");
                }
                privateKey = Arrays.copyOfRange(payload, publicKey.length + 4, publicKey.length + 4 + len);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new HsmException.HsmMessageFormatException("Incomplete or malformed HSM response",e);
            }
        }
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

}
