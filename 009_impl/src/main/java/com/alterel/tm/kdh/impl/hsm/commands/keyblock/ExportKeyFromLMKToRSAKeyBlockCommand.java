/*
 * Builds the key-block GK request that exports a key under an RSA public key: the key as text, its
 * check value as hex and the public key bytes as given.
 */
package com.alterel.tm.kdh.impl.hsm.commands.keyblock;

import com.alterel.tm.common.utils.HexUtils;
import com.alterel.tm.kdh.impl.hsm.commands.DefaultCommand;

public class ExportKeyFromLMKToRSAKeyBlockCommand extends DefaultCommand {

    public ExportKeyFromLMKToRSAKeyBlockCommand(byte[] key, byte[] kcv, byte[] rsaPublicKey, int lmkId) {
        super("GK");
        addPayload("01");
        addPayload("01");
        addPayload("FFFF");
        addPayload("F");
        addPayload(new String(key));
        addPayload(HexUtils.toHex(kcv));
        addPayload(rsaPublicKey);
        addPayload(";03");
        addPayload(String.format("%%%02d", lmkId));
    }
}
