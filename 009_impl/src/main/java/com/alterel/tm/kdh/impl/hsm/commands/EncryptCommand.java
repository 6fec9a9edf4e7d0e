package com.alterel.tm.kdh.impl.hsm.commands;

import com.alterel.tm.kdh.core.mc.KeyType;

public class EncryptCommand extends DefaultCommand {

    /**
     * The code goes at the start of the header, before "00" and the key type.
     */
    public enum Mode {
        ECB("00"),
        CBC("01");
        
        private String value;
        
        Mode(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    }

    /**
     * Создает команду на шифрование фрагмента данных
     * @param cryptogramm сообщение для шифрации
     * @param cryptogammKey ключ под LMK с помощью которого следует шифровать сообщение 
     * @param mode - режим шифрования {@link EncryptCommand.Mode}
     * @param keyType тип ключа {@link KeyType}, под которым будет шифроваться сообщение
     * @param lmk ID ключа LMK
     */
    public EncryptCommand(byte[] cryptogramm, byte[] cryptogammKey, Mode mode, KeyType keyType, int lmk) {
        // mode.value is the same string that getValue returns.
        super("M0", mode.value + "00" + keyType.getValue() + "T");
        addPayload(cryptogammKey);
        // As in DecryptCommand, only CBC adds the sixteen-zero field. ECB sends none.
        if(mode != Mode.ECB) {
            addPayload("0000000000000000");
        }
        // The length is four hexadecimal digits, so 16 bytes is "0010".
        addPayload(String.format("%04X", cryptogramm.length));
        addPayload(cryptogramm);
        addPayload(String.format("%%%02d", lmk));
    }
}
