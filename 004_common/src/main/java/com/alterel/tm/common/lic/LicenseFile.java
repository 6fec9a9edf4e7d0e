/*
 * Decodes license files with the jump marshaller in two ways. parse reads the full structure:
 * top-level tagged entries hold a D0 container, whose own entries carry the license, revocation
 * list, certificate hash and signature, plus a separate D1 certificate entry; the instance getters
 * walk these lists. getRawLicenseTag and getRawRLRTag parse the same bytes through RawLicenseFile
 * instead. That structure keeps the E0 or E1 body as undecoded bytes, and the methods rebuild a
 * tag-and-length header in front of it. getTag and getTags are the type-based lookup helpers that
 * BaseLicenseTag and Branding also use.
 */
package com.alterel.tm.common.lic;

import java.util.ArrayList;
import java.util.List;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedCollection;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;

@JumpRoot(id = 0)
@JumpStructure(fields = {"tags"})
public class LicenseFile {
    // Tag numbers used by the annotations below. TAG_LICENSE and TAG_RLR also appear as literal
    // 0xe0 and 0xe1 bytes in the raw extractors, so they must change together.
    public static final int TAG_LICENSE = 0xe0;
    public static final int TAG_RLR = 0xe1;
    public static final int TAG_LICENSE_SIGNATURE = 0xc1;
    public static final int TAG_CERTIFICATE_HASH = 0xc0;
    public static final int TAG_LICENSE_CONTAINER = 0xD0;
    public static final int TAG_RLR_CONTAINER = 0xD4;
    public static final int TAG_LICENSE_CERTIFICATE = 0xD1;


    // Top-level entries in encoded order: CommonContainer or LicenseCertificate for their tags,
    // and UnknownTag for any other tag.
    @JumpTaggedCollection(clazz = ArrayList.class,
                      classes = {
                              CommonContainer.class,
                              LicenseCertificate.class,
                              },
                      defaultClass = UnknownTag.class)
    public ArrayList<Object> tags;

    // Two-level lookup: the first CommonContainer, then the first CertificateHash inside it; null
    // if either is missing.
    public byte[] getCertificateHash() {
        CommonContainer c = getTag(tags, CommonContainer.class);
        if (c == null) {
            return null;
        }
        CertificateHash o = getTag(c.tags, CertificateHash.class);
        if (o != null) {
            return o.hash;
        }
        return null;
    }

    // Same two-level lookup as getCertificateHash, for LicenseSignature.
    public byte[] getLicenseSignature() {
        CommonContainer c = getTag(tags, CommonContainer.class);
        if (c == null) {
            return null;
        }
        LicenseSignature o = getTag(c.tags, LicenseSignature.class);
        if (o != null) {
            return o.signature;
        }
        return null;
    }

    // Read from the top-level list, not from inside the container.
    public byte[] getLicenseCertificate() {
        LicenseCertificate l = getTag(tags, LicenseCertificate.class);
        if (l == null) {
            return null;
        }
        return l.certificate;
    }

    // The license lives inside the first CommonContainer, next to the hash and signature.
    public LicenseTag getLicense() {
        CommonContainer c = getTag(tags, CommonContainer.class);
        if (c == null) {
            return null;
        }
        return getTag(c.tags, LicenseTag.class);
    }

    // Linear scan that returns the first element whose runtime class is clazz or a subclass of it,
    // so asking for a base type such as LicensePermission matches any subclass entry. The
    // unchecked cast is guarded by the isAssignableFrom test, and an empty list or no match gives
    // null.
    public static <T> T getTag(List<Object> tags, Class<T> clazz) {
        for (Object o: tags) {
            if (clazz.isAssignableFrom(o.getClass())) {
                return (T)o;
            }
        }
        return null;
    }

    // Same matching as getTag, but collects every match in list order. A null list gives null,
    // while a list without matches gives an empty list, so callers must tell the two apart.
    public static <T> List<T> getTags(List<Object> tags, Class<T> clazz) {
        if (tags == null) {
            return null;
        }
        List<T> res = new ArrayList<>();
        for (Object o: tags) {
            if (clazz.isAssignableFrom(o.getClass())) {
                res.add((T)o);
            }
        }
        return res;
    }

    // A fixed-length intro string (maxSize 0x0a) comes before the nested tagged entries; the
    // getters above read only the first entry of each type.
    @JumpStructure(fields = {"intro", "tags"})
    @JumpTag(TAG_LICENSE_CONTAINER)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class CommonContainer {

        @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 0x0a)
        public String intro;

        @JumpTaggedCollection(clazz = ArrayList.class,
                classes = {
                        LicenseTag.class,
                        RevocationListTag.class,
                        CertificateHash.class,
                        LicenseSignature.class
                },
                defaultClass = UnknownTag.class)
        public ArrayList<Object> tags;
    }

    @JumpStructure(fields = {"certificate"})
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    @JumpTag(TAG_LICENSE_CERTIFICATE)
    public static class LicenseCertificate {
        @JumpBinary(dataLength = DataLength.INFINITE)
        public byte[] certificate;
    }

    // Shares TAG_LICENSE_CONTAINER with CommonContainer. The two never meet in one collection,
    // because CommonContainer belongs to LicenseFile and this class to RawLicenseFile, so the same
    // bytes decode either fully or with the E0 body left raw.
    @JumpStructure(fields = {"intro", "tags"})
    @JumpTag(TAG_LICENSE_CONTAINER)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class RawLicenseContainer {

        @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 0x0a)
        public String intro;

        @JumpTaggedCollection(clazz = ArrayList.class,
                classes = {
                        E0Body.class,
                },
                defaultClass = UnknownTag.class)
        public ArrayList<Object> tags;

        // Keeps the license entry's content as bytes without its tag and length; getRawLicenseTag
        // puts those back.
        @JumpStructure(fields = {"body"})
        @JumpTag(TAG_LICENSE)
        public static class E0Body {
            @JumpBinary(dataLength = DataLength.BERTLV)
            public byte[] body;
        }
    }
    // Same layout as RawLicenseContainer under TAG_RLR_CONTAINER, keeping the E1 body raw.
    @JumpStructure(fields = {"intro", "tags"})
    @JumpTag(TAG_RLR_CONTAINER)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class RawLRLContainer {

        @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 0x0a)
        public String intro;

        @JumpTaggedCollection(clazz = ArrayList.class,
                classes = {
                        E1Body.class,
                },
                defaultClass = UnknownTag.class)
        public ArrayList<Object> tags;

        @JumpStructure(fields = {"body"})
        @JumpTag(TAG_RLR)
        public static class E1Body {
            @JumpBinary(dataLength = DataLength.BERTLV)
            public byte[] body;
        }
    }

    @JumpStructure(fields = {"hash"})
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    @JumpTag(TAG_CERTIFICATE_HASH)
    public static class CertificateHash {
        @JumpBinary(dataLength = DataLength.INFINITE)
        public byte[] hash;
    }

    @JumpStructure(fields = {"signature"})
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    @JumpTag(TAG_LICENSE_SIGNATURE)
    public static class LicenseSignature {

        @JumpBinary(dataLength = DataLength.INFINITE)
        public byte[] signature;
    }

    // Creates a LicenseFile marshaller on each call and decodes the whole buffer. A JumpException
    // becomes an IllegalArgumentException with the cause attached, so callers handle a single
    // unchecked type.
    public static LicenseFile parse(byte[] body) throws IllegalArgumentException {
        try {
            return (LicenseFile) Marshaller.createSingleClassMarshaller(LicenseFile.class)
                    .unmarshal(new FifoBuffer(body));
        } catch (JumpException e) {
            throw new IllegalArgumentException("Unparsable license file", e);
        }
    }

    // Finds the first RawLRLContainer and its first E1Body, throwing IllegalArgumentException if
    // either is absent, then returns the body rewrapped as a whole E1 entry.
    public static byte[] getRawRLRTag(byte[] licenseBytes) throws IllegalArgumentException {
        try {
            RawLicenseFile raw = (RawLicenseFile) Marshaller.createSingleClassMarshaller(RawLicenseFile.class)
                    .unmarshal(new FifoBuffer(licenseBytes));
            RawLRLContainer c = getTag(raw.tags, RawLRLContainer.class);
            if (c == null) {
                throw new IllegalArgumentException("No D4 tag");
            }
            RawLRLContainer.E1Body b = getTag(c.tags, RawLRLContainer.E1Body.class);
            if (b == null) {
                throw new IllegalArgumentException("No E1 tag");
            }
            // Prepend the E1 tag and a BER-TLV length to the raw body
            byte[] rawBody = b.body;
            byte[] bodyWithTagId;
            // A length below 128 fits in one byte: a 100-byte body gives E1 64 followed by the
            // body, 102 bytes in all.
            if (rawBody.length < 128) {
                bodyWithTagId = new byte[2 + rawBody.length];
                bodyWithTagId[0] = (byte)0xe1;
                bodyWithTagId[1] = (byte)rawBody.length;
                System.arraycopy(rawBody, 0, bodyWithTagId, 2, rawBody.length);
            } else if (rawBody.length >= 128 && rawBody.length < 0x7fff) {
                bodyWithTagId = new byte[4 + rawBody.length];
                bodyWithTagId[0] = (byte)0xe1;
                bodyWithTagId[1] = (byte)0x82;
                bodyWithTagId[2] = (byte)(rawBody.length >> 8);
                bodyWithTagId[3] = (byte)(rawBody.length & 0xff);
                System.arraycopy(rawBody, 0, bodyWithTagId, 4, rawBody.length);
            } else {
                bodyWithTagId = new byte[5 + rawBody.length];
                bodyWithTagId[0] = (byte)0xe1;
                bodyWithTagId[1] = (byte)0x83;
                bodyWithTagId[2] = (byte)(rawBody.length >> 16);
                bodyWithTagId[3] = (byte)(rawBody.length >> 8);
                bodyWithTagId[4] = (byte)(rawBody.length & 0xff);
                System.arraycopy(rawBody, 0, bodyWithTagId, 5, rawBody.length);
            }
            return bodyWithTagId;
        } catch (JumpException e) {
            throw new IllegalArgumentException("Unparsable license file", e);
        }
    }

    // Same steps as getRawRLRTag, applied to the D0 container and its E0 body.
    public static byte[] getRawLicenseTag(byte[] licenseBytes) throws IllegalArgumentException {
        try {
            RawLicenseFile raw = (RawLicenseFile) Marshaller.createSingleClassMarshaller(RawLicenseFile.class)
                    .unmarshal(new FifoBuffer(licenseBytes));
            RawLicenseContainer c = getTag(raw.tags, RawLicenseContainer.class);
            if (c == null) {
                throw new IllegalArgumentException("No D0 tag");
            }
            RawLicenseContainer.E0Body b = getTag(c.tags, RawLicenseContainer.E0Body.class);
            if (b == null) {
                throw new IllegalArgumentException("No E0 tag");
            }
            // Prepend the E0 tag and a BER-TLV length to the raw body
            byte[] rawBody = b.body;
            byte[] bodyWithTagId;
            // Short form as in getRawRLRTag: a 127-byte body gives E0 7F.
            if (rawBody.length < 128) {
                bodyWithTagId = new byte[2 + rawBody.length];
                bodyWithTagId[0] = (byte)0xe0;
                bodyWithTagId[1] = (byte)rawBody.length;
                System.arraycopy(rawBody, 0, bodyWithTagId, 2, rawBody.length);
            } else {
                bodyWithTagId = new byte[4 + rawBody.length];
                bodyWithTagId[0] = (byte)0xe0;
                bodyWithTagId[1] = (byte)0x82;
                bodyWithTagId[2] = (byte)(rawBody.length >> 8);
                bodyWithTagId[3] = (byte)(rawBody.length & 0xff);
                System.arraycopy(rawBody, 0, bodyWithTagId, 4, rawBody.length);
            }
            return bodyWithTagId;
        } catch (JumpException e) {
            throw new IllegalArgumentException("Unparsable license file", e);
        }
    }

    // Alternative root for the same input, used only by the raw extractors; it recognizes both raw
    // containers and leaves every other tag as UnknownTag.
    @JumpRoot(id = 0)
    @JumpStructure(fields = {"tags"})
    public static class RawLicenseFile {

        @JumpTaggedCollection(clazz = ArrayList.class,
                classes = {
                        RawLicenseContainer.class,
                        RawLRLContainer.class
                },
                defaultClass = UnknownTag.class)
        public ArrayList<Object> tags;
    }

    // Catch-all for unrecognized tags, with data read using a BER-TLV length. Every typed lookup
    // here passes over these entries, since no caller asks for UnknownTag.
    @JumpStructure(fields = {"data"})
    public static class UnknownTag {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] data;
    }
}
