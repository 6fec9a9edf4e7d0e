/*
 * Carries one device key: its cryptogram, KCV, type, index and level, derivation settings, name,
 * TID, wrapping ZMK, LMK id and format, signature, status and external id. Instances are made only
 * through Builder. Builder either starts from an empty key or from a shallow clone of an existing
 * one, writes fields directly and hands back that same instance from build. The static helpers
 * convert a KCV between a six-character hex string and three bytes.
 */
package com.alterel.tm.kdh.core.keys;

import ru.evdebex.jump.buffer.HexUtils;

/**
 * Cloneable lets Builder copy a key with Object.clone, which is shallow, so every byte array stays
 * shared between the original and the copy.
 */
public class DeviceKey implements Cloneable {

    private long id;
    private String serialNumber;
    private byte[] cryptogramm;
    private byte[] kcv;
    private String keyType;
    private short keyIndex;
    private short keyLevel;
    private short derivIndex;
    private short derivLevel;
    private String keyName;
    private String tid;
    private int zmkId;
    private byte[] zmk;
    private byte[] zmkKeyBlock;
    private int lmkId;
    private LMKKeyFormat lmkKeyFormat;
    private byte[] signature;
    private int keyStatus;
    private String externalId;

    public static class Builder {

        private DeviceKey key;

        public Builder() {
            key = new DeviceKey();
        }

        /**
         * Cloning means the setters leave the given key's own fields alone. If the clone ever
         * failed, the builder would edit the given key itself.
         */
        public Builder(DeviceKey key) {
            try {
                this.key = (DeviceKey) key.clone();
            } catch (CloneNotSupportedException e) { this.key = key; }
        }

        public Builder setId(long id) {
            key.id = id;
            return this;
        }

        public Builder setSerialNumber(String sn) {
            key.serialNumber = sn;
            return this;
        }

        public Builder setCryptogramm(byte[] cryptogramm) {
            key.cryptogramm = cryptogramm;
            return this;
        }

        public Builder setKCV(byte[] kcv) {
            key.kcv = kcv;
            return this;
        }

        public Builder setKeyType(String keyType) {
            key.keyType = keyType;
            return this;
        }

        public Builder setKeyIndex(short keyIndex) {
            key.keyIndex = keyIndex;
            return this;
        }

        public Builder setKeyLevel(short keyLevel) {
            key.keyLevel = keyLevel;
            return this;
        }

        public Builder setDerivIndex(short derivIndex) {
            key.derivIndex = derivIndex;
            return this;
        }

        public Builder setDerivLevel(short derivLevel) {
            key.derivLevel = derivLevel;
            return this;
        }

        public Builder setKeyName(String keyName) {
            key.keyName = keyName;
            return this;
        }

        public Builder setTid(String tid) {
            key.tid = tid;
            return this;
        }

        public Builder setZmkId(int zmkId) {
            key.zmkId = zmkId;
            return this;
        }

        public Builder setZMK(byte[] zmk) {
            key.zmk = zmk;
            return this;
        }

        public Builder setZMKKeyBlock(byte[] zmkKeyBlock) {
            key.zmkKeyBlock = zmkKeyBlock;
            return this;
        }

        public Builder setLmkId(int lmkId) {
            key.lmkId = lmkId;
            return this;
        }

        public Builder setKeyStatus(int keyStatus) {
            key.keyStatus = keyStatus;
            return this;
        }

        public Builder setSignature(byte[] signature) {
            key.signature = signature;
            return this;
        }

        public Builder setExternalId(String externalId) {
            key.externalId = externalId;
            return this;
        }

        public Builder setLmkKeyFormat(LMKKeyFormat lmkKeyFormat) {
            key.lmkKeyFormat = lmkKeyFormat;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy, so any setter called afterwards
         * still changes the key already returned.
         */
        public DeviceKey build() {
            return key;
        }

    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public byte[] getCryptogramm() {
        return cryptogramm;
    }

    public long getId() {
        return id;
    }

    public String getTid() {
        return tid;
    }

    public byte[] getKcv() {
        return kcv;
    }

    public String getKeyType() {
        return keyType;
    }

    public short getKeyIndex() {
        return keyIndex;
    }

    public short getKeyLevel() {
        return keyLevel;
    }

    public short getDerivIndex() {
        return derivIndex;
    }

    public short getDerivLevel() {
        return derivLevel;
    }

    public int getKeyStatus() {
        return keyStatus;
    }

    public String getKeyName() {
        return keyName;
    }

    public int getZmkId() {
        return zmkId;
    }

    public byte[] getZmk() {
        return zmk;
    }

    public byte[] getZmkKeyBlock() {
        return zmkKeyBlock;
    }

    public int getLmkId() {
        return lmkId;
    }

    public byte[] getSignature() {
        return signature;
    }

    /**
     * Null stays null instead of being converted.
     */
    public String getKcvAsHex() {
        return kcv == null ? null : HexUtils.toHex(kcv);
    }

    public String getExternalId() {
        return externalId;
    }

    public LMKKeyFormat getLmkKeyFormat() {
        return lmkKeyFormat;
    }

    /**
     * Only the length is checked here, so "A1B2C3" passes on to HexUtils.fromHex while "A1B2"
     * throws. A null argument fails on kcv.length() with NullPointerException.
     */
    public static byte[] kcvToBytes(String kcv) {
        if (kcv.length() != 6)
            throw new IllegalArgumentException("6 chars!");
        return HexUtils.fromHex(kcv);
    }

    /**
     * Despite the name, this returns a hex String. It requires exactly three bytes, so a two-byte
     * or four-byte array throws.
     */
    public static String kcvBytesToInt(byte[] kcv) {
        if (kcv.length != 3)
            throw new IllegalArgumentException("3 bytes!");
        return HexUtils.toHex(kcv);
    }

}
