package com.alterel.tm.kdh.impl.hsm.commands.keyblock;

import com.alterel.tm.common.utils.HexUtils;
import com.alterel.tm.kdh.core.mc.Exportability;
import com.alterel.tm.kdh.core.mc.KeyUsage;
import com.alterel.tm.kdh.impl.hsm.commands.DefaultCommand;

public class TranslateVariantKeyToKeyBlockCommand extends DefaultCommand {

    /**
     * Creates a command for translation of the variantly encrypted under LMK key to the key block format
     * @param variantKey variantly encrypted key
     * @param keyUsage key usage purpose
     * @param lmkId LMK id
     */
    public TranslateVariantKeyToKeyBlockCommand(byte[] variantKey, KeyUsage keyUsage, int lmkId) {
        super("BW");
        // ZMK keys differ in two places: the header code is "FF" instead of "02", and an extra
        // "000;" field follows the first ";".
        boolean isZMKKey = KeyUsage.ZMK == keyUsage;
        addPayload(isZMKKey ? "FF" : "02");
        addPayload("1");
        addPayload("U");
        // The variant key is sent hex-encoded, unlike the text key blocks in the other keyblock
        // commands.
        addPayload(HexUtils.toHex(variantKey));
        addPayload(";");
        if(isZMKKey) {
            addPayload("000");
            addPayload(";");
        }
        addPayload("0");
        addPayload("S");
        addPayload("0");
        addPayload(String.format("%%%02d", lmkId));
        addPayload("#");
        // Only the usage code varies among the trailing attributes.
        addPayload(keyUsage.getCode());
        addPayload("B");
        addPayload("00");
        addPayload(Exportability.S.name());
        addPayload("00");
    }
}
