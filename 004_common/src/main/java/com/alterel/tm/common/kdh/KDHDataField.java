/*
 * Describes, with annotations from the ru.evdebex.jump package, a tagged container with its own
 * tag 0xFF10 whose content is an ordered list of tagged elements, one nested class per element
 * kind. The root's tags list holds the element objects, and its collection annotation names every
 * class it may hold. Its defaultClass names UnknownTag for any other tag. Most element classes
 * wrap one byte array with BER-TLV length. DeviceType, KeySignatureStrategy and EmvCSR have their
 * own layouts, and KDHKeyDataField nests a second container. The int constants hold the same
 * values as the classes' @JumpTag annotations.
 */
package com.alterel.tm.common.kdh;

import java.util.ArrayList;

import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.DataSize;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpEnum;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedCollection;
import ru.evdebex.jump.annotation.JumpUnsigned;

/**
 * Root id 0, tag 0xFF10 and a BER-TLV limitation apply to the whole container; KDHKeyDataField
 * declares the same root id 0 with tag 0xE1.
 */
@JumpRoot(id = 0)
@JumpStructure(fields = "tags")
@JumpTag(0xFF10)
@JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
public class KDHDataField {
    // PR
    public static final int TAG_DEVICE_CERTIFICATE = 0x01;
    public static final int TAG_KDH_CERTIFICATE = 0x02;
    public static final int TAG_DEVICE_SECRET_KEY = 0x03;
    public static final int TAG_DEVICE_CSR = 0x04;
    public static final int TAG_DEVICE_CSR_MAC = 0x05;
    public static final int TAG_DEVICE_TYPE = 0x07;
    public static final int TAG_EMV_CERTIFICATE = 0x11;
    public static final int TAG_EMV_CSR = 0x14;
    public static final int TAG_EMV_CSR_MAC = 0x15;
    public static final int TAG_DEVICE_AUTH_KEY = 0x1A;
    public static final int TAG_DEVICE_AUTH_KCV = 0x1B;
    // Registration
    public static final int TAG_KEYS_SIGNATURE = 0x08;
    public static final int TAG_KEYS_SIGNATURE_STRATEGY = 0x09;
    public static final int TAG_SAM_SERIAL_NUMBER = 0x0A;
    public static final int TAG_SAM_MAC_CRYPTOGRAMM = 0x0B;
    // WEB
    public static final int TAG_SSL_CSR = 0x0C;
    public static final int TAG_SSL_CSR_MAC = 0x0D;
    public static final int TAG_SSL_CERTIFICATE = 0x0E;

    /**
     * 0xE1 is the tag of the nested KDHKeyDataField container, which is listed among this root's
     * element classes.
     */
    public static final int TAG_KEY_DATA = 0xE1;
    public static final int TAG_X509_CERT_ROOT_HASH = 0x21;
    public static final int TAG_ISL_CERT_ROOT_HASH = 0x31;

    public static final int TAG_DEVICE_KCV_MMK = 0x1C;
    public static final int TAG_DEVICE_TIMEOUT_POS = 0x1F;

    public static final int TAG_CERTIFICATE_REISSUE = 0x17;


    /**
     * Elements are plain Objects, so the compiler lets any object in; the classes array names the
     * 24 element kinds the collection maps, and UnknownTag is the declared fallback for tags
     * outside them. Entries keep the order in which they were added.
     */
    @JumpTaggedCollection(
            clazz = ArrayList.class,
            classes = {DeviceCertificate.class,
                    KDHCertificate.class,
                    X509RootCertHash.class,
                    DeviceSecretKey.class,
                    DeviceCSR.class,
                    DeviceCsrMac.class,
                    SslCSR.class,
                    SslCsrMac.class,
                    SslCertificate.class,
                    KDHKeyDataField.class,
                    DeviceAuthKCV.class,
                    DeviceAuthKey.class,
                    KcvMMK.class,
                    DeviceTimeoutPOS.class,
                    ReissueCertificate.class,
                    PKKeysSignature.class,
                    KeySignatureStrategy.class,
                    SamSerialNumber.class,
                    SamMacCryptogramm.class,
                    DeviceType.class,
                    EmvCSR.class,
                    EmvCsrMac.class,
                    EmvCertificate.class,
                    IslRootCertHash.class,
                    },
            defaultClass = UnknownTag.class
    )
    public ArrayList<Object> tags = new ArrayList<>();

    /**
     * Creates an empty container whose tags are added afterwards.
     */
    public KDHDataField() {
    }

    /**
     * Adds the arguments in order, so new KDHDataField(a, b) holds [a, b]; no arguments leave the
     * list empty, elements are not checked against the declared classes, and a null array (not a
     * null element) makes the loop throw NullPointerException.
     */
    public KDHDataField(Object... tags) {
        for(Object o : tags) {
            this.tags.add(o);
        }
    }

    /**
     * Single-field element tagged 0x01; the name in fields must match the Java field, so renaming
     * certificate without editing the string breaks the link, a rule that holds for every nested
     * structure here.
     */
    @JumpStructure(
            fields = {"certificate"}
    )
    @JumpTag(0x01)
    public static class DeviceCertificate {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] certificate;

        // Stores the caller's array itself, with no copy, so later writes to that array change
        // this element; the other byte-array constructors in this file do the same.
        public DeviceCertificate(byte[] certificate) {
            this.certificate = certificate;
        }

        // No-arg form leaves certificate null.
        public DeviceCertificate() {
        }
    }

    /**
     * Same shape and field name as DeviceCertificate and KDHCertificate; only the class and its
     * tag 0x0E tell it apart.
     */
    @JumpStructure(
            fields = {"certificate"}
    )
    @JumpTag(0x0E)
    public static class SslCertificate {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] certificate;

        public SslCertificate(byte[] certificate) {
            this.certificate = certificate;
        }

        public SslCertificate() {
        }
    }

    @JumpStructure(
            fields = {"x509RootCertHash"}
    )
    @JumpTag(0x21)
    public static class X509RootCertHash {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] x509RootCertHash;

        public X509RootCertHash(byte[] x509RootCertHash) {
            this.x509RootCertHash = x509RootCertHash;
        }

        public X509RootCertHash() {
        }
    }

    @JumpStructure(
            fields = {"certificate"}
    )
    @JumpTag(0x02)
    public static class KDHCertificate {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] certificate;

        public KDHCertificate(byte[] certificate) {
            this.certificate = certificate;
        }

        public KDHCertificate() {
        }
    }

    @JumpStructure(
            fields = {"key"}
    )
    @JumpTag(0x03)
    public static class DeviceSecretKey {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] key;

        public DeviceSecretKey(byte[] key) {
            this.key = key;
        }

        public DeviceSecretKey() {
        }
    }

    @JumpStructure(
            fields = {"csr"}
    )
    @JumpTag(0x04)
    public static class DeviceCSR {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] csr;

        public DeviceCSR(byte[] csr) {
            this.csr = csr;
        }

        public DeviceCSR() {
        }
    }

    @JumpStructure(
            fields = {"mac"}
    )
    @JumpTag(0x05)
    public static class DeviceCsrMac {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] mac;

        public DeviceCsrMac(byte[] mac) {
            this.mac = mac;
        }

        public DeviceCsrMac() {
        }
    }

    /**
     * Unlike most elements, DeviceType sets its own BER-TLV limitation and carries a single
     * unsigned byte instead of a length-prefixed array.
     */
    @JumpStructure(
            fields = {"deviceType"}
    )
    @JumpTag(0x07)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class DeviceType {
        // A short holds the unsigned byte so values 128 to 255 stay positive; 200, for example,
        // would read as -56 in a Java byte.
        @JumpByte
        @JumpUnsigned
        public short deviceType;

        public DeviceType(short deviceType) {
            this.deviceType = deviceType;
        }

        public DeviceType() {
        }
    }

    @JumpStructure(
            fields = {"csr"}
    )
    @JumpTag(0x0C)
    public static class SslCSR {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] csr;

        public SslCSR(byte[] csr) {
            this.csr = csr;
        }

        public SslCSR() {
        }
    }

    @JumpStructure(
            fields = {"mac"}
    )
    @JumpTag(0x0D)
    public static class SslCsrMac {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] mac;

        public SslCsrMac(byte[] mac) {
            this.mac = mac;
        }

        public SslCsrMac() {
        }
    }

    @JumpStructure(
            fields = {"emvCertificate"}
    )
    @JumpTag(0x11)
    public static class EmvCertificate {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] emvCertificate;

        public EmvCertificate(byte[] emvCertificate) {
            this.emvCertificate = emvCertificate;
        }

        public EmvCertificate() {
        }
    }

    /**
     * The fields order fixes the layout: serialNumber, then deviceName, then publicKey, inside the
     * element's own BER-TLV limitation.
     */
    @JumpStructure(
            fields = {"serialNumber",
                    "deviceName",
                    "publicKey",
            }
    )
    @JumpTag(0x14)
    @JumpLimited(limitation = JumpLimited.Limitation.BERTLV)
    public static class EmvCSR {
        // Declared fixed-length with size 10, and deviceName with size 6, so the two strings take
        // 16 positions before publicKey begins.
        @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 10)
        public String serialNumber;

        @JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 6)
        public String deviceName;

        // publicKey is declared INFINITE rather than BER-TLV and is listed last, so no field
        // follows it within the element.
        @JumpBinary(dataLength = DataLength.INFINITE)
        public byte[] publicKey;

        public EmvCSR(String serialNumber, String deviceName, byte[] publicKey) {
            this.serialNumber = serialNumber;
            this.deviceName = deviceName;
            this.publicKey = publicKey;
        }

        public EmvCSR() {
        }
    }

    @JumpStructure(
            fields = {"emvCsrMac"}
    )
    @JumpTag(0x15)
    public static class EmvCsrMac {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] emvCsrMac;

        public EmvCsrMac(byte[] emvCsrMac) {
            this.emvCsrMac = emvCsrMac;
        }

        public EmvCsrMac() {
        }
    }

    @JumpStructure(
            fields = {"islRootCertHash"}
    )
    @JumpTag(0x31)
    public static class IslRootCertHash {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] islRootCertHash;

        public IslRootCertHash(byte[] islRootCertHash) {
            this.islRootCertHash = islRootCertHash;
        }

        public IslRootCertHash() {
        }
    }

    @JumpStructure(
            fields = {"kcvMMK"}
    )
    @JumpTag(0x1C)
    public static class KcvMMK {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] kcvMMK;

        public KcvMMK(byte[] kcvMMK) {
            this.kcvMMK = kcvMMK;
        }

        public KcvMMK() {
        }
    }

    @JumpStructure(
            fields = {"deviceTimeoutPos"}
    )
    @JumpTag(0x1F)
    public static class DeviceTimeoutPOS {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] deviceTimeoutPos;

        public DeviceTimeoutPOS(byte[] deviceTimeoutPos) {
            this.deviceTimeoutPos = deviceTimeoutPos;
        }

        public DeviceTimeoutPOS() {
        }
    }

    @JumpStructure(
            fields = {"reissueCertificate"}
    )
    @JumpTag(0x17)
    public static class ReissueCertificate {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] reissueCertificate;

        public ReissueCertificate(byte[] reissueCertificate) {
            this.reissueCertificate = reissueCertificate;
        }

        public ReissueCertificate() {
        }
    }

    @JumpStructure(
            fields = {"key"}
    )
    @JumpTag(0x1A)
    public static class DeviceAuthKey {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] key;

        public DeviceAuthKey(byte[] key) {
            this.key = key;
        }

        public DeviceAuthKey() {
        }
    }

    @JumpStructure(
            fields = {"kcv"}
    )
    @JumpTag(0x1B)
    public static class DeviceAuthKCV {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] kcv;

        public DeviceAuthKCV(byte[] kcv) {
            this.kcv = kcv;
        }

        public DeviceAuthKCV() {
        }
    }

    @JumpStructure(
            fields = {"signature"}
    )
    @JumpTag(0x08)
    public static class PKKeysSignature {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] signature;

        public PKKeysSignature(byte[] signature) {
            this.signature = signature;
        }

        public PKKeysSignature() {
        }
    }

    /**
     * Single enum element tagged 0x09; the field is declared after the constructors in source, and
     * the fields list names it.
     */
    @JumpStructure(
            fields = {"strategy"}
    )
    @JumpTag(0x09)
    public static class KeySignatureStrategy {
        public KeySignatureStrategy(SignStrategy strategy) {
            this.strategy = strategy;
        }

        public KeySignatureStrategy() {
        }

        // TINY data size for the enum value, which has three constants.
        @JumpEnum(dataSize = DataSize.TINY)
        public SignStrategy strategy;

        // Ordinals are given explicitly as 0, 1 and 2, matching declaration order; a new constant
        // needs its own distinct @JumpEnum.Ordinal.
        public enum SignStrategy {
            @JumpEnum.Ordinal(0)
            COMPLEX_WITH_PARAMETERS,
            @JumpEnum.Ordinal(1)
            SINGLE_WITH_PARAMETERS,
            @JumpEnum.Ordinal(2)
            SINGLE_KEY_ONLY
        }
    }

    /**
     * Keeps the serial as raw bytes, unlike the String serialNumber in EmvCSR.
     */
    @JumpStructure(
            fields = {"serialNumber"}
    )
    @JumpTag(0x0A)
    public static class SamSerialNumber {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] serialNumber;

        public SamSerialNumber(byte[] serialNumber) {
            this.serialNumber = serialNumber;
        }

        public SamSerialNumber() {
        }
    }

    @JumpStructure(
            fields = {"cryptogramm"}
    )
    @JumpTag(0x0B)
    public static class SamMacCryptogramm {
        @JumpBinary(dataLength = DataLength.BERTLV)
        public byte[] cryptogramm;

        public SamMacCryptogramm(byte[] cryptogramm) {
            this.cryptogramm = cryptogramm;
        }

        public SamMacCryptogramm() {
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
