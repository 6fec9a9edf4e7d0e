package com.alterel.tm.stubs.cad;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;

/**
 * The stand-in's ISL certificates: a root and a CAD certificate in the 311-byte form that CAH's
 * ISLCertificateHelper reads, made at start with new RSA keys (2048 bits, public exponent 65537).
 * <pre>
 * offset length
 *    0     11   padding 0001FFFFFFFFFFFFFFFF00
 *   11      1   header 6A
 *   12      1   type: 01 root, 03 CAD
 *   13      1   issuer id
 *   14      2   expiry MMYY, two BCD bytes (CAH takes the century from the current year)
 *   16      3   certificate serial number
 *   19     10   device serial number (ASCII)
 *   29      6   device model (ASCII)
 *   35     20   key id: SHA-1 of the modulus (what CAH stores as KEY_ID and matches root hashes with)
 *   55    256   modulus of the certificate's public key
 * </pre>
 * The root is sent as it is. For the CAD certificate, bytes 11..255 are signed with the root's
 * private key (RSA with PKCS#1 block type 1 padding, which is the 11 bytes of padding above) and
 * the 256 signed bytes replace bytes 0..255, so that CAH opens them with the root's modulus and
 * exponent 65537 (ISLCertificateHelper.decryptChildCertificateISL). How a real CAD forms its key id
 * is not in the project: the SHA-1 of the modulus is the stand-in's own choice.
 */
public class IslCertificates {

    private static final int LENGTH = 311;
    private static final byte[] PADDING = HexFormat.of().parseHex("0001FFFFFFFFFFFFFFFF00");
    private static final byte HEADER = 0x6A;
    private static final byte TYPE_ROOT = 0x01;
    private static final byte TYPE_CAD = 0x03;
    private static final byte ISSUER_ID = 0x01;
    private static final String ROOT_SERIAL = "ROOTCA0001";
    private static final String ROOT_MODEL = "ROOTCA";
    private static final String CAD_SERIAL = "STANDIN001";
    private static final String CAD_MODEL = "CADSIM";

    private static final int MODULUS_LENGTH = 256;
    /** End of the part of a CAD certificate that the root signs. */
    private static final int SIGNED_END = 256;

    private final byte[] rootKeyId;
    private final byte[] root;
    private final byte[] cad;

    public IslCertificates(SecureRandom random) throws GeneralSecurityException {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(new RSAKeyGenParameterSpec(MODULUS_LENGTH * 8, RSAKeyGenParameterSpec.F4), random);
        KeyPair rootKeys = rsa.generateKeyPair();
        KeyPair cadKeys = rsa.generateKeyPair();
        YearMonth now = YearMonth.now();

        byte[] rootModulus = modulus(rootKeys);
        rootKeyId = keyId(rootModulus);
        root = certificate(TYPE_ROOT, now.plusYears(10), 1, ROOT_SERIAL, ROOT_MODEL, rootKeyId, rootModulus);

        byte[] cadModulus = modulus(cadKeys);
        byte[] openedCad = certificate(TYPE_CAD, now.plusYears(5), 2, CAD_SERIAL, CAD_MODEL, keyId(cadModulus), cadModulus);
        Cipher signer = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        signer.init(Cipher.ENCRYPT_MODE, rootKeys.getPrivate());
        byte[] signed = signer.doFinal(openedCad, PADDING.length, SIGNED_END - PADDING.length);
        cad = Arrays.copyOf(signed, LENGTH);
        System.arraycopy(openedCad, SIGNED_END, cad, SIGNED_END, LENGTH - SIGNED_END);
    }

    /** The root certificate, as sent (tag 0x11) and as CAH stores it. */
    public byte[] getRoot() {
        return root.clone();
    }

    /** The CAD certificate as sent (tag 0x11): its first 256 bytes signed by the root. */
    public byte[] getCad() {
        return cad.clone();
    }

    /** The root's key id, sent as the ISL root hash (tag 0x31). */
    public byte[] getRootKeyId() {
        return rootKeyId.clone();
    }

    private static byte[] modulus(KeyPair keys) {
        byte[] m = ((RSAPublicKey) keys.getPublic()).getModulus().toByteArray();
        // BigInteger adds a sign byte when the top bit is set
        return Arrays.copyOfRange(m, m.length - MODULUS_LENGTH, m.length);
    }

    private static byte[] keyId(byte[] modulus) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-1").digest(modulus);
    }

    private static byte[] certificate(byte type, YearMonth expiry, int serialNumber, String deviceSerial,
            String deviceModel, byte[] keyId, byte[] modulus) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(LENGTH);
        out.writeBytes(PADDING);
        out.write(HEADER);
        out.write(type);
        out.write(ISSUER_ID);
        out.writeBytes(HexFormat.of().parseHex(String.format("%02d%02d", expiry.getMonthValue(), expiry.getYear() % 100)));
        out.writeBytes(new byte[] {(byte) (serialNumber >> 16), (byte) (serialNumber >> 8), (byte) serialNumber});
        out.writeBytes(deviceSerial.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(deviceModel.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(keyId);
        out.writeBytes(modulus);
        byte[] certificate = out.toByteArray();
        if (certificate.length != LENGTH) {
            throw new IllegalStateException("ISL certificate of " + certificate.length + " bytes");
        }
        return certificate;
    }
}
