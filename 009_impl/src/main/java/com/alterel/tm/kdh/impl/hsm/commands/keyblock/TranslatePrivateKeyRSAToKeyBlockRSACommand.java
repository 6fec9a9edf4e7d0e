/*
 * Builds the EM request that turns an RSA private key cryptogram into key-block form, sending its
 * length, the bytes and the LMK ID before the # fields.
 */
package com.alterel.tm.kdh.impl.hsm.commands.keyblock;

import com.alterel.tm.kdh.impl.hsm.commands.DefaultCommand;

public class TranslatePrivateKeyRSAToKeyBlockRSACommand extends DefaultCommand {

	public TranslatePrivateKeyRSAToKeyBlockRSACommand(byte[] rsaCryptogram, int lmk) {
        super("EM");
        // Length of the private key as four decimal digits
        addPayload(String.format(String.format("%c0%dd", '%', 4), rsaCryptogram.length));
		addPayload(rsaCryptogram);
        addPayload(String.format("%%%02d", lmk));
        addPayload("#");
        addPayload("00");
        addPayload("00");
	}
}
