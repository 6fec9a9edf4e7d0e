/*
 * Carries a private key in two encodings, a variant form and a key-block form, together with a
 * certificate id.
 */
package com.alterel.tm.kdh.core.mc;

public class KDHPrivateKey {
    /**
     * A boxed Long, so it may hold null.
     */
    private Long certificateID;
    private byte[] variantPrivateKey;
    private byte[] keyBlockPrivateKey;

    /**
     * The parameter order differs from the field order: variant, then key block, then certificate
     * id.
     */
    public KDHPrivateKey(
            byte[] variantPrivateKey,
            byte[] keyBlockPrivateKey,
            Long certificateID) {
        this.variantPrivateKey = variantPrivateKey;
        this.keyBlockPrivateKey = keyBlockPrivateKey;
        this.certificateID = certificateID;
    }

    public byte[] getKeyBlockPrivateKey() {
        return keyBlockPrivateKey;
    }

    /**
     * Only the key-block form can be replaced after construction; the variant form and the
     * certificate id stay as given.
     */
    public void setKeyBlockPrivateKey(byte[] keyBlockPrivateKey) {
        this.keyBlockPrivateKey = keyBlockPrivateKey;
    }

    public byte[] getVariantPrivateKey() {
        return variantPrivateKey;
    }

    public Long getCertificateID() {
        return certificateID;
    }

}
