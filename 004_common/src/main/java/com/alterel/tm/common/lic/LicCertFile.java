/*
 * Maps a binary certificate file: one leading byte is read into tag, then a BER-TLV-limited Inner
 * holds a fixed-length intro string (maxSize 0x0a) followed by an ASCII certificate that takes the
 * remaining data. getCertificate returns that text, or null when inner is absent.
 */
package com.alterel.tm.common.lic;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;

@JumpRoot(id = 0)
@JumpStructure(fields = {"tag", "inner"})
public class LicCertFile {

    @JumpByte
    public short tag;

    @JumpComplex
    public Inner inner;

    public String getCertificate() {
        return inner == null ? null : inner.certificate;
    }

    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    @JumpStructure(fields = {"intro", "certificate"})
    public static class Inner {

        @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 0x0a)
        public String intro;

        @JumpString(dataLength = DataLength.INFINITE, encoding = "ASCII")
        public String certificate;
    }
}
