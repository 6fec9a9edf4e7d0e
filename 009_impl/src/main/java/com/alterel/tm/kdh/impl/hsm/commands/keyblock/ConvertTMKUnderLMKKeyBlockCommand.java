/*
 * Builds the key-block A6 request from FFF, the ZMK and the cryptogram as text, exportability S
 * and the LMK ID.
 */
package com.alterel.tm.kdh.impl.hsm.commands.keyblock;

import com.alterel.tm.kdh.core.mc.Exportability;
import com.alterel.tm.kdh.impl.hsm.commands.DefaultCommand;

public class ConvertTMKUnderLMKKeyBlockCommand extends DefaultCommand {

	public ConvertTMKUnderLMKKeyBlockCommand(byte[] cryptogram, byte[] zmk, int lmk) {
        super("A6");
        addPayload("FFF");
        // Both key blocks are decoded as text here and then encoded back as ASCII.
        addPayload(new String(zmk));
        addPayload(new String(cryptogram));
        addPayload(Exportability.S.name());
        addPayload(String.format("%%%02d", lmk));
	}
}
