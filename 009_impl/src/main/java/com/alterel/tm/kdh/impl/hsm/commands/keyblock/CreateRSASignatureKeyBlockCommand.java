/*
 * Builds the key-block EW signing request; unlike the variant form, it sends FFFF where the
 * private key's length would go.
 */
package com.alterel.tm.kdh.impl.hsm.commands.keyblock;

import com.alterel.tm.kdh.impl.hsm.commands.DefaultCommand;

public class CreateRSASignatureKeyBlockCommand extends DefaultCommand {

    public CreateRSASignatureKeyBlockCommand(byte[] dataToSign, byte[] rsaPrivateKeyCryptogramm, int lmk) {
        super("EW");
        addPayload("06");
        addPayload("01");
        addPayload("01");
        // The data length is written in decimal, so 256 bytes gives 0256.
        addPayload(String.format("%04d", dataToSign.length));
        addPayload(dataToSign);
        addPayload(";99");
        addPayload("FFFF");
        addPayload(rsaPrivateKeyCryptogramm);
        addPayload(String.format("%%%02d", lmk));
    }
}
