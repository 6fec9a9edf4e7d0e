package com.alterel.tm.kdh.impl.hsm.commands;

import com.alterel.tm.common.utils.HexUtils;
import com.alterel.tm.kdh.core.mc.KeyType;

public class ExportKeyUnderDESCommand extends DefaultCommand {

    /**
     * Создает команду на экспорт ключа под ZMK/BDK
     * 
     * @param cryptogramm экспортируемый ключ под LMK
     * @param actZmkBdk ключ ZMK/BDK под LMK
     * @param actZmkBdkType тип экспортируемого ключа
     * @param isZmk если <code>true</code>, то ключ ZMK, иначе ключ BDK
     * @param lmkId ID ключа LMK
     */
    public ExportKeyUnderDESCommand(byte[] cryptogramm, byte[] actZmkBdk, KeyType actZmkBdkType, boolean isZmk, int lmkId)  {
        // The header is the key type followed by ";".
        super("A8", actZmkBdkType.getValue() + ";");
        // This is one flag character: "0" for ZMK, "1" for BDK.
        addPayload(isZmk ? "0" : "1");
        addPayload("U");
        // The wrapping key comes before the exported key. Each hex field is preceded by "U", and
        // "X" follows the last one.
        addPayload(HexUtils.toHex(actZmkBdk));
        addPayload("U");
        addPayload(HexUtils.toHex(cryptogramm));
        addPayload("X");
        addPayload(String.format("%%%02d", lmkId));
    }
}
