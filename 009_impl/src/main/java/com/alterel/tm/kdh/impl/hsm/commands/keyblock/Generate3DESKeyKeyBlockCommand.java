/*
 * Builds the key-block A0 generation request; only the usage code and the LMK ID vary, all other
 * fields are fixed, and exportability is always S.
 */
package com.alterel.tm.kdh.impl.hsm.commands.keyblock;

import com.alterel.tm.kdh.core.mc.Exportability;
import com.alterel.tm.kdh.core.mc.KeyUsage;
import com.alterel.tm.kdh.impl.hsm.commands.DefaultCommand;

public class Generate3DESKeyKeyBlockCommand extends DefaultCommand {

    public Generate3DESKeyKeyBlockCommand(KeyUsage keyUsage, int lmk) {
        super("A0");
        addPayload("0");
        addPayload("FFF");
        addPayload("S");
        addPayload(String.format("%%%02d", lmk));
        // The usage code follows the # marker, which comes after the LMK ID.
        addPayload("#");
        addPayload(keyUsage.getCode());
        addPayload("T2");
        addPayload("N");
        addPayload("00");
        addPayload(Exportability.S.name());
        addPayload("00");
    }
}
