package com.alterel.tm.kdh.impl.hsm.commands;

import com.alterel.tm.kdh.core.mc.KeyType;

public class DecryptCommand extends DefaultCommand {

    /**
     * Создает команду на дешифрацию фрагмента данных
     * @param cryptogramm сообщение для дешифрации
     * @param cryptogammKey ключ под LMK с помощью которого следует дешифровать сообщение 
     * @param mode - режим шифрования {@link EncryptCommand.Mode}
     * @param keyType тип ключа {@link KeyType}, под которым зашифровано сообщение
     * @param lmk ID ключа LMK
     */
    public DecryptCommand(byte[] cryptogramm, byte[] cryptogammKey, EncryptCommand.Mode mode, KeyType keyType, int lmk) {
        super("M2", mode.getValue() + "00" + keyType.getValue() + "T");
        // The key is appended as raw bytes.
        addPayload(cryptogammKey);
        // Any mode other than ECB gets a sixteen-character zero field after the key. ECB omits
        // that field entirely.
        if(mode != EncryptCommand.Mode.ECB) {
            addPayload("0000000000000000");
        }
        // This length is four hexadecimal digits: 300 bytes is "012C", unlike the decimal lengths
        // in other commands.
        addPayload(String.format("%04X", cryptogramm.length));
        addPayload(cryptogramm);
        addPayload(String.format("%%%02d", lmk));
    }
    
}
