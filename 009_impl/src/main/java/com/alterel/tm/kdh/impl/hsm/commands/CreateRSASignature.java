package com.alterel.tm.kdh.impl.hsm.commands;

public class CreateRSASignature extends DefaultCommand {

    /**
     * Creates a command for signing data with the RSA private key
     * @param dataToSign the data to be signed with private key
     * @param rsaPrivateKeyCryptogramm RSA private key block
     * @param lmk encryption key ID
     */
    public CreateRSASignature(byte[] dataToSign, byte[] rsaPrivateKeyCryptogramm, int lmk) {
        super("EW", "060101");
        // Lengths are four decimal digits, so 256 bytes becomes "0256". Arrays longer than 9999
        // bytes make the field longer.
        addPayload(String.format("%04d", dataToSign.length));
        // The data and the key block are appended as raw bytes, not hex.
        addPayload(dataToSign);
        addPayload(";99");
        addPayload(String.format("%04d", rsaPrivateKeyCryptogramm.length));
        addPayload(rsaPrivateKeyCryptogramm);
        addPayload(String.format("%%%02d", lmk));
    }
}
