package com.alterel.tm.kdh.impl.hsm.commands;

import com.alterel.tm.common.utils.HexUtils;
import com.alterel.tm.kdh.impl.hsm.HsmUtils;

import java.security.PublicKey;

public class ExportKeyFromLMKToRSA extends DefaultCommand {

    /**
     * The value is appended after "0101" in the header, so T1600 gives "01011600".
     */
    public enum RSAOption {
        T1400("1400"),
        T1600("1600");

        private String value;

        RSAOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Создает команду на преобразование ключа под LMK в ключ под RSA
     * 
     * @param option опция RSA {@link RSAOption}
     * @param key ключ под LMK
     * @param kcv контрольная сумма ключа (Key Check Value)
     * @param integrityMAC контрольная сумма для проверки целостности данных (Integrity MAC)
     * @param rsaPublicKey публичный ключ для преобразования ключа под LMK
     * @param lmkId ID ключа, указывает под какой ключ преобразован ключ
     * @param encType тип разметки расширения данных публичного RSA ключа
     */
    public ExportKeyFromLMKToRSA(RSAOption option, byte[] key, byte[] kcv, byte[] integrityMAC,
            PublicKey rsaPublicKey, int lmkId, int encType) {
        // Both constructors must keep the same field order. They differ only in the ";NN" field.
        super("GK", "0101" + option.getValue());
        addPayload("1U");
        // The key and KCV go as hex text, while the MAC and the ASN.1 public key go as raw bytes.
        addPayload(HexUtils.toHex(key));
        addPayload(HexUtils.toHex(kcv));
        addPayload(integrityMAC);
        addPayload(HsmUtils.toASN1Bytes(rsaPublicKey));
        // encType is written as two decimal digits: 3 gives ";03", the value the other constructor
        // uses.
        addPayload(String.format(";%02d", encType));
        addPayload(String.format("%%%02d", lmkId));
    }

    /**
     * То же самое что и 
     * {@link ExportKeyFromLMKToRSA#ExportKeyFromLMKToRSA(com.alterel.tm.kdh.impl.hsm.commands.ExportKeyFromLMKToRSA.RSAOption, byte[], byte[], byte[], PublicKey, int, int)}
     * с разметкой 03
     */
    public ExportKeyFromLMKToRSA(RSAOption option, byte[] key, byte[] kcv, byte[] integrityMAC,
            PublicKey rsaPublicKey, int lmkId) {
        // Same layout as the constructor above, with a fixed ";03".
        super("GK", "0101" + option.getValue());
        addPayload("1U");
        addPayload(HexUtils.toHex(key));
        addPayload(HexUtils.toHex(kcv));
        addPayload(integrityMAC);
        addPayload(HsmUtils.toASN1Bytes(rsaPublicKey));
        addPayload(";03");
        addPayload(String.format("%%%02d", lmkId));
    }
}
