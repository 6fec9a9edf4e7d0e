/*
 * Declares a second tagged container, tag 0xE1 with a BER-TLV limitation, which is listed as one
 * element class inside KDHDataField's tags list. Its own tags list holds byte-array elements for
 * an encrypted key, its signature and a check value. It also holds a BER-TLV string key type and
 * four single unsigned-byte index and level elements. Tags outside the declared classes fall to
 * this file's own UnknownTag.
 */
package com.alterel.tm.common.kdh;

import java.util.ArrayList;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedCollection;
import ru.evdebex.jump.annotation.JumpUnsigned;

@JumpRoot(id = 0)
@JumpStructure(fields = "tags")
@JumpTag(0xE1)
@JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
public class KDHKeyDataField {
    /**
     * Same pattern as the outer container: plain Object elements, eight declared classes, and this
     * file's UnknownTag, not KDHDataField's, as the fallback.
     */
    @JumpTaggedCollection(
            clazz = ArrayList.class,
            classes = {
                    PKEncryptedKey.class,
                    PKEncryptedKeySignature.class,
                    TMKKeyKCV.class,
                    KeyType.class,
                    KeyDestIndex.class,
                    KeyDerivationIndex.class,
                    KeyDerivationLevel.class,
                    KeyDestLevel.class
            },
            defaultClass = UnknownTag.class
    )

    public ArrayList<Object> tags = new ArrayList<>();

    /**
     * Tag values for the nested classes; TAG_KEY_DEST_LEVEL is 0x07 though declared after 0x09,
     * and pairs with KeyDestLevel.
     */
    public static final int TAG_TMK_ENC_BY_PK_EPP = 0x01;
    public static final int TAG_TMK_SIGNATURE = 0x02;
    public static final int TAG_TMK_ENC_BY_DK = 0x03;
    public static final int TAG_KCV_OF_TMK = 0x04;
    public static final int TAG_KEY_TYPE = 0x05;
    public static final int TAG_KEY_DEST_INDEX = 0x06;
    public static final int TAG_KEY_DERIVATION_INDEX = 0x08;
    public static final int TAG_KEY_DERIVATION_LEVEL = 0x09;
    public static final int TAG_KEY_DEST_LEVEL = 0x07;

    public KDHKeyDataField() {
    }

    /**
     * Adds the given elements in argument order with no type check; zero arguments leave tags
     * empty and a null array throws NullPointerException.
     */
    public KDHKeyDataField(Object... tags) {
        for(Object o : tags) {
            this.tags.add(o);
        }
    }

    @JumpStructure(
            fields = {"cryptogramm"}
    )
    @JumpTag(0x01)
    public static class PKEncryptedKey {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] cryptogramm;

        // Stores the caller's array without copying, as the other byte-array constructors here do.
        public PKEncryptedKey(byte[] cryptogramm) {
            this.cryptogramm = cryptogramm;
        }

        public PKEncryptedKey() {
        }
    }

    @JumpStructure(
            fields = {"signature"}
    )
    @JumpTag(0x02)
    public static class PKEncryptedKeySignature {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] signature;

        public PKEncryptedKeySignature(byte[] signature) {
            this.signature = signature;
        }

        public PKEncryptedKeySignature() {
        }
    }

    @JumpStructure(
            fields = {"kcv"}
    )
    @JumpTag(0x04)
    public static class TMKKeyKCV {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] kcv;

        public TMKKeyKCV(byte[] kcv) {
            this.kcv = kcv;
        }

        public TMKKeyKCV() {
        }
    }

    /**
     * KeyType is the only text element here, a string with BER-TLV length instead of a byte value.
     */
    @JumpStructure(
            fields = {"keyType"}
    )
    @JumpTag(0x05)
    public static class KeyType {
        @JumpString(dataLength = DataLength.BERTLV)
        public String keyType;

        public KeyType(String keyType) {
            this.keyType = keyType;
        }

        public KeyType() {
        }
    }

    /**
     * Like the other three index and level elements, a one-byte unsigned value in its own BER-TLV
     * limitation, held in a short so 0 to 255 stay non-negative.
     */
    @JumpStructure(
            fields = {"index"}
    )
    @JumpTag(0x06)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class KeyDestIndex {
        @JumpByte
        @JumpUnsigned
        public short index;

        public KeyDestIndex(short index) {
            this.index = index;
        }

        public KeyDestIndex() {
        }
    }

    @JumpStructure(
            fields = {"index"}
    )
    @JumpTag(0x08)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class KeyDerivationIndex {
        @JumpByte
        @JumpUnsigned
        public short index;

        public KeyDerivationIndex(short index) {
            this.index = index;
        }

        public KeyDerivationIndex() {
        }
    }

    @JumpStructure(
            fields = {"level"}
    )
    @JumpTag(0x09)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class KeyDerivationLevel {
        @JumpByte
        @JumpUnsigned
        public short level;

        public KeyDerivationLevel(short level) {
            this.level = level;
        }

        public KeyDerivationLevel() {
        }
    }

    @JumpStructure(
            fields = {"level"}
    )
    @JumpTag(0x07)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class KeyDestLevel {
        @JumpByte
        @JumpUnsigned
        public short level;

        public KeyDestLevel(short level) {
            this.level = level;
        }

        public KeyDestLevel() {
        }
    }

    @JumpStructure(
            fields = {"data"}
    )
    public static class UnknownTag {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] data;
    }
}
