/*
 * Builds the key-block A8 export request: FFF, the exported key and the wrapping key as text, the
 * chosen exportability's enum name, then the LMK ID as %NN.
 */
package com.alterel.tm.kdh.impl.hsm.commands.keyblock;

import com.alterel.tm.kdh.core.mc.Exportability;
import com.alterel.tm.kdh.impl.hsm.commands.DefaultCommand;

public class ExportKeyUnderDESKeyBlockCommand extends DefaultCommand {

    public ExportKeyUnderDESKeyBlockCommand(byte[] exportKey, byte[] openTmk, Exportability exportability, int lmkId)  {
        super("A8");
        addPayload("FFF");
        addPayload(new String(exportKey));
        addPayload(new String(openTmk));
        addPayload(exportability.name());
        addPayload(String.format("%%%02d", lmkId));
    }
}
