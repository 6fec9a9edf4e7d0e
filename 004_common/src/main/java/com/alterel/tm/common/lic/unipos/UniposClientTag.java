/*
 * Describes a client record under tag 0x8010, whose length is written as a four-byte big-endian
 * number. Its body is a list of sub-entries, each picked by tag among client id, key modulus, key
 * exponent and key signature, with unrecognised tags kept as UniposLicenseFile.UnknownTag. Each
 * sub-entry has its own four-byte length and wraps a single UniposDataField, which carries a type
 * byte of its own.
 */
package com.alterel.tm.common.lic.unipos;

import java.util.ArrayList;

import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedCollection;

@JumpStructure(fields = "clientTags")
@JumpTag(0x8010)
@JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
public class UniposClientTag {
    public static final int TAG_CLIENT_ID = 0x11;
    public static final int TAG_KEY_MODULUS = 0x12;
    public static final int TAG_PUBLIC_KEY_EXPONENT = 0x13;
    public static final int TAG_PUBLIC_KEY_SIGNATURE = 0x14;

    /**
     * tagSize = 2 sets a two-byte tag width for the entries of this list. Any element may be an
     * UnknownTag, so readers must check each element's type before casting.
     */
    @JumpTaggedCollection(clazz = ArrayList.class, classes = {
            ClientIdTag.class,
            KeyModulusTag.class,
            KeyExponentTag.class,
            KeySignatureTag.class
    }, defaultClass = UniposLicenseFile.UnknownTag.class, tagSize = 2)
    public ArrayList<Object> clientTags;

    @JumpStructure(fields = "clientId")
    @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
    @JumpTag(TAG_CLIENT_ID)
    public static class ClientIdTag {
        @JumpComplex
        public UniposDataField clientId;
    }

    @JumpStructure(fields = "keyModulus")
    @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
    @JumpTag(TAG_KEY_MODULUS)
    public static class KeyModulusTag {
        @JumpComplex
        public UniposDataField keyModulus;
    }

    @JumpStructure(fields = "keyExponent")
    @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
    @JumpTag(TAG_PUBLIC_KEY_EXPONENT)
    public static class KeyExponentTag {
        @JumpComplex
        public UniposDataField keyExponent;
    }

    @JumpStructure(fields = "keySignature")
    @JumpLimited(limitation = JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH)
    @JumpTag(TAG_PUBLIC_KEY_SIGNATURE)
    public static class KeySignatureTag {
        @JumpComplex
        public UniposDataField keySignature;
    }
}
