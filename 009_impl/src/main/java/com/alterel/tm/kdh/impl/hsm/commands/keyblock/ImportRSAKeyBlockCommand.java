package com.alterel.tm.kdh.impl.hsm.commands.keyblock;

import com.alterel.tm.kdh.core.mc.Exportability;
import com.alterel.tm.kdh.impl.hsm.HsmUtils;
import com.alterel.tm.kdh.impl.hsm.commands.DefaultCommand;

import java.security.PublicKey;

public class ImportRSAKeyBlockCommand extends DefaultCommand {

    /**
     * Creates a command for import of an RSA public key
     * @param publicKey RSA public key to import
     * @param lmkId LMK key id
     */
    public ImportRSAKeyBlockCommand(PublicKey publicKey, int lmkId) {
        super("EO");
        addPayload("02");
        // The public key is sent as raw ASN.1 bytes, ended by "~".
        addPayload(HsmUtils.toASN1Bytes(publicKey));
        addPayload("~");
        addPayload(String.format("%%%02d", lmkId));
        // The body matches ImportRSAKey up to the LMK trailer. After "#" come fixed key-block
        // attributes with exportability S.
        addPayload("#");
        addPayload("B");
        addPayload("00");
        addPayload(Exportability.S.name());
        addPayload("00");
    }
}
