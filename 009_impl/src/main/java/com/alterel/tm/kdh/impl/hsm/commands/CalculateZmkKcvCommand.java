package com.alterel.tm.kdh.impl.hsm.commands;

import com.alterel.tm.common.utils.HexUtils;

public class CalculateZmkKcvCommand extends DefaultCommand {

    /**
     * Creates a command for calculation of the ZMK key checksum value
     * @param zmk ZMK key under LMK encryption
     * @param lmk  key ID 
     */
    public CalculateZmkKcvCommand(byte[] zmk, int lmk) {
        super("BU", "001U");
        // The key bytes are sent as hex text, not as raw bytes.
        addPayload(HexUtils.toHex(zmk));
        addPayload(";001");
        // This is the same LMK trailer as in the other commands: lmk 7 is sent as "%07".
        addPayload(String.format("%%%02d", lmk));
    }
}
