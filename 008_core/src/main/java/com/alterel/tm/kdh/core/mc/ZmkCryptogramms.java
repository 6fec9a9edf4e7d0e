/*
 * Pairs a ZMK id with up to two cryptograms of the key, one in variant form and one in key-block
 * form. The id is final and marked non-null, while either cryptogram may be null and can be
 * replaced later through its setter.
 */
package com.alterel.tm.kdh.core.mc;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

public class ZmkCryptogramms {
    @Nullable
    private byte[] variantCryptogramm;

    @Nullable
    private byte[] keyBlockCryptogramm;

    /**
     * The Spring annotations only document nullness for tools; the constructor itself does not
     * reject a null id.
     */
    @NonNull
    private final Long zmkID;

    public ZmkCryptogramms(
            @Nullable byte[] variantCryptogramm,
            @Nullable byte[] keyBlockCryptogramm,
            @NonNull Long zmkID) {
        this.variantCryptogramm = variantCryptogramm;
        this.keyBlockCryptogramm = keyBlockCryptogramm;
        this.zmkID = zmkID;
    }

    @Nullable
    public byte[] getVariantCryptogramm() {
        return variantCryptogramm;
    }

    @Nullable
    public byte[] getKeyBlockCryptogramm() {
        return keyBlockCryptogramm;
    }

    @NonNull
    public Long getZmkID() {
        return zmkID;
    }

    /**
     * The setters store the array reference as given, without copying it.
     */
    public void setVariantCryptogramm(@Nullable byte[] variantCryptogramm) {
        this.variantCryptogramm = variantCryptogramm;
    }

    public void setKeyBlockCryptogramm(@Nullable byte[] keyBlockCryptogramm) {
        this.keyBlockCryptogramm = keyBlockCryptogramm;
    }
}
