package com.alterel.tm.kdh.impl.hsm.commands.keyblock;

import com.alterel.tm.kdh.impl.hsm.commands.DefaultCommand;

public class CalculateZmkKcvKeyBlockCommand extends DefaultCommand {

    /**
     * Creates a command for calculation of the ZMK key checksum value
     * @param key ZMK key under LMK encryption
     * @param lmkId  key ID 
     */
    public CalculateZmkKcvKeyBlockCommand(byte[] key, int lmkId) {
        super("BU");
        addPayload("FF");
        addPayload("F");
        // The key bytes are decoded with the default charset and then encoded as ASCII, so the key
        // block must be ASCII text. It is not hex-encoded.
        addPayload(new String(key));
        addPayload(";FFF");
        addPayload(String.format("%%%02d", lmkId));
    }
}
