/*
 * Builds an EO request: 02, the public key's ASN.1 bytes from HsmUtils, a tilde, then %NN with the
 * LMK ID.
 */
package com.alterel.tm.kdh.impl.hsm.commands;

import com.alterel.tm.kdh.impl.hsm.HsmUtils;

import java.security.PublicKey;

public class ImportRSAKey extends DefaultCommand {

	public ImportRSAKey(PublicKey publicKey, int lmkId) {
		super("EO", "02");
		addPayload(HsmUtils.toASN1Bytes(publicKey));
        addPayload("~");
        addPayload(String.format("%%%02d", lmkId));
	}
}
