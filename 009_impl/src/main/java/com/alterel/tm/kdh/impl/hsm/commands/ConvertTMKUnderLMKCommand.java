package com.alterel.tm.kdh.impl.hsm.commands;

import com.alterel.tm.common.utils.HexUtils;
import com.alterel.tm.kdh.core.mc.KeyType;

public class ConvertTMKUnderLMKCommand extends DefaultCommand {

    /**
     * Построение команды преобразования Master Key для обработки платежных карт из режима ZMK в LMK
     * 
     * @param tmkType тип преобразуемого мастер-ключа
     * @param cryptogramm пакет с зашифрованным мастер-ключом
     * @param zmk ZMK для шифрования мастер-ключа на время перемещения в HSM
     * @param lmk ID ключа, под которым ключ расшифровывается
     */
    public ConvertTMKUnderLMKCommand(KeyType tmkType, byte[] cryptogramm, byte[] zmk, int lmk) {
        // The key type value is followed by "U" in the header.
        super("A6", tmkType.getValue() + "U");
        // Field order matters: ZMK hex first, then the "X" marker and the cryptogram hex, then "U"
        // and the LMK trailer. The fields are read by position.
        addPayload(HexUtils.toHex(zmk));
        addPayload("X");
        addPayload(HexUtils.toHex(cryptogramm));
        addPayload("U");
        addPayload(String.format("%%%02d", lmk));
    }
}
