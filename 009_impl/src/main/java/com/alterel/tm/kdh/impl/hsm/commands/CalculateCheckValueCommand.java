package com.alterel.tm.kdh.impl.hsm.commands;

import com.alterel.tm.common.utils.HexUtils;
import com.alterel.tm.kdh.core.mc.KeyType;

public class CalculateCheckValueCommand extends DefaultCommand {

    /**
     * Creates a command for calculation of the key checksum value
     * @param srcKeyType key type to calculate checksum on
     * @param key encrypted key
     * @param lmk key ID
     */
    public CalculateCheckValueCommand(KeyType srcKeyType, byte[] key, int lmk) {
        // The header is the key type's two-byte value followed by the literal "1U". The encrypted
        // key follows it as hex text.
        super("BU", srcKeyType.getTwoByteValue() + "1U");
        addPayload(HexUtils.toHex(key));
        addPayload(";000");
        // "%%%02d" writes a literal percent sign and a two-digit id, so lmk 5 becomes "%05". Ids
        // above 99 make the field wider.
        addPayload(String.format("%%%02d", lmk));
    }
}
