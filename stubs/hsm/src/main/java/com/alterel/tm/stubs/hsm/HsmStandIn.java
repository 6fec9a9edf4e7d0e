/*
 * STAND-IN for a hardware security module (a Thales payShield 9000 device), which is not rebuilt.
 * It lets KDH's PayShield9000 client run: it answers the host commands KDH sends, framed as KDH
 * frames them (2-byte big-endian length, 4-byte header echoed back, then the command), and lays
 * out each reply's fields the way KDH's response classes read them. The cryptography is real,
 * under its own LMKs (triple-length DES keys, one per LMK id 00..count-1) drawn at random at start
 * and lost at exit, so keys kept under them are valid only while the same process runs.
 * Commands: NO, A0, A6, BU, EI, EW, EO, GK in their variant-LMK forms; key-block forms (which
 * only licensed KDH jobs send) are refused (15, or 68 for commands it does not know).
 * Start: java -jar stubs/hsm/target/hsm-1.0.0.jar <port> [lmk-count, default 2]; it then prints a
 * new ZMK (clear, under LMK 00, check value) for the operator, as an HSM console would.
 */
package com.alterel.tm.stubs.hsm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HsmStandIn implements Closeable {
    private static final int HEADER_SIZE = 4;
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private final SecureRandom random = new SecureRandom();
    private final byte[][] lmks;
    private final ServerSocket server;

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        if (args.length < 1) {
            System.err.println("usage: java -jar hsm.jar <port> [lmk-count]");
            System.exit(2);
        }
        HsmStandIn hsm = new HsmStandIn(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 2);
        System.out.printf("HSM stand-in listening on port %d, LMK ids 00..%02d%n", hsm.getPort(), hsm.lmks.length - 1);
        // As an HSM console forms a ZMK from exchanged components: clear, under LMK 00, check value.
        byte[] zmk = hsm.newDesKey(16);
        System.out.printf("New ZMK: clear %s, under LMK 00 %s, KCV %s%n", HEX.formatHex(zmk),
                HEX.formatHex(hsm.underLmk(0, zmk)), kcv(zmk, 6));
    }

    /** Listens on port (0 picks a free one) with lmkCount fresh LMKs. */
    public HsmStandIn(int port, int lmkCount) throws IOException {
        lmks = new byte[lmkCount][];
        for (int i = 0; i < lmkCount; i++) {
            lmks[i] = newDesKey(24);
        }
        server = new ServerSocket(port);
        new Thread(this::acceptLoop, "hsm-stand-in").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "hsm-stand-in-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                if (frame.length < HEADER_SIZE + 2) {
                    return;
                }
                byte[] reply = answer(Arrays.copyOfRange(frame, HEADER_SIZE, frame.length));
                out.writeShort(HEADER_SIZE + reply.length);
                out.write(frame, 0, HEADER_SIZE);
                out.write(reply);
                out.flush();
            }
        } catch (EOFException e) {
            // client closed
        } catch (IOException e) {
            System.err.println("HSM stand-in connection error: " + e);
        }
    }

    /** Reply body: response code (command's second letter + 1), error code, payload if "00". */
    byte[] answer(byte[] command) {
        String code = new String(command, 0, 2, StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        String error;
        try {
            error = execute(code, command, payload);
        } catch (Refusal r) {
            error = r.code;
        } catch (RuntimeException | GeneralSecurityException e) {
            error = "15";
        }
        System.out.println("HSM stand-in: " + code + " -> " + error);
        byte[] head = (code.charAt(0) + "" + (char) (code.charAt(1) + 1) + error).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = "00".equals(error) ? payload.toByteArray() : new byte[0];
        return concat(head, body);
    }

    private String execute(String code, byte[] command, ByteArrayOutputStream out) throws GeneralSecurityException {
        if ("NO".equals(code)) {
            // buffer size code, TCP, number of connections, firmware
            text(out, "21" + "64" + "STAND-IN ");
            return "00";
        }
        Request r = new Request(command);
        switch (code) {
            case "A0": { // generate a double-length key, return it under the LMK with its check value
                r.expect("0");
                r.text(3);
                r.expect("U");
                r.end();
                byte[] key = newDesKey(16);
                text(out, "U" + HEX.formatHex(underLmk(r.lmk, key)) + kcv(key, 6));
                return "00";
            }
            case "A6": { // key from under a ZMK to under the LMK
                r.text(3);
                byte[] zmk = fromLmk(r.lmk, r.key());
                byte[] key = des(Cipher.DECRYPT_MODE, zmk, r.key());
                r.text(1);
                r.end();
                text(out, "U" + HEX.formatHex(underLmk(r.lmk, key)) + kcv(key, 6));
                return "00";
            }
            case "BU": { // check value of a key under the LMK; KCV type 1 gives 6 digits, else 16
                r.text(2);
                r.expect("1");
                byte[] key = fromLmk(r.lmk, r.key());
                r.expect(";");
                String kcvType = r.text(3);
                r.end();
                text(out, kcv(key, kcvType.endsWith("1") ? 6 : 16));
                return "00";
            }
            case "EI": { // RSA key pair: public key DER, private key under the LMK
                r.text(1);
                int bits = r.number(4);
                r.text(2);
                r.end();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(bits, random);
                KeyPair pair = generator.generateKeyPair();
                byte[] privateKey = lmkCipher(Cipher.ENCRYPT_MODE, r.lmk).doFinal(pair.getPrivate().getEncoded());
                out.writeBytes(publicKeyDer((RSAPublicKey) pair.getPublic()));
                text(out, String.format("%04d", privateKey.length));
                out.writeBytes(privateKey);
                return "00";
            }
            case "EW": { // RSA signature (SHA-256, PKCS#1 v1.5) with a private key under the LMK
                r.expect("060101");
                byte[] data = r.bytes(r.number(4));
                r.expect(";99");
                byte[] encrypted = r.bytes(r.number(4));
                r.end();
                PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                        new PKCS8EncodedKeySpec(lmkCipher(Cipher.DECRYPT_MODE, r.lmk).doFinal(encrypted)));
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(key);
                signature.update(data);
                byte[] sign = signature.sign();
                text(out, String.format("%04d", sign.length));
                out.writeBytes(sign);
                return "00";
            }
            case "EO": { // import a public key: MAC under the LMK, then the key
                r.expect("02");
                byte[] der = r.der();
                r.expect("~");
                r.end();
                out.writeBytes(mac(r.lmk, der));
                out.writeBytes(der);
                return "00";
            }
            case "GK": { // key under the LMK encrypted under an imported RSA public key
                r.expect("0101");
                r.text(4);
                r.expect("1");
                byte[] key = fromLmk(r.lmk, r.key());
                String kcv = r.text(r.derAt(r.pos + 16 + 4) ? 16 : 6);
                byte[] mac = r.bytes(4);
                byte[] der = r.der();
                r.expect(";");
                r.text(2);
                r.end();
                if (!kcv(key, kcv.length()).equals(kcv) || !Arrays.equals(mac, mac(r.lmk, der))) {
                    return "01";
                }
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, publicKey(der));
                byte[] encrypted = rsa.doFinal(key);
                text(out, String.format("%04d", encrypted.length));
                out.writeBytes(encrypted);
                return "00";
            }
            default:
                return "68";
        }
    }

    /** Command fields after the two-letter code; the trailing "%NN" selects the LMK. */
    private final class Request {
        final byte[] b;
        final int end;
        final int lmk;
        int pos = 2;

        Request(byte[] b) {
            this.b = b;
            end = b.length - 3;
            if (end < 2 || b[end] != '%') {
                throw new Refusal("15");
            }
            lmk = Integer.parseInt(new String(b, end + 1, 2, StandardCharsets.ISO_8859_1));
            if (lmk < 0 || lmk >= lmks.length) {
                throw new Refusal("13");
            }
        }

        byte[] bytes(int n) {
            if (n < 0 || pos + n > end) {
                throw new Refusal("15");
            }
            pos += n;
            return Arrays.copyOfRange(b, pos - n, pos);
        }

        String text(int n) {
            return new String(bytes(n), StandardCharsets.ISO_8859_1);
        }

        int number(int n) {
            return Integer.parseInt(text(n));
        }

        void expect(String s) {
            if (!text(s.length()).equals(s)) {
                throw new Refusal("15");
            }
        }

        /** Double-length key as scheme letter (U or X) and 32 hex digits. */
        byte[] key() {
            String scheme = text(1);
            if (!"U".equals(scheme) && !"X".equals(scheme)) {
                throw new Refusal("26");
            }
            return HEX.parseHex(text(32));
        }

        boolean derAt(int at) {
            return at + 1 < end && b[at] == 0x30 && at + derLength(b, at) + 3 == end;
        }

        byte[] der() {
            return bytes(derLength(b, pos));
        }

        void end() {
            if (pos != end) {
                throw new Refusal("15");
            }
        }
    }

    private static final class Refusal extends RuntimeException {
        final String code;

        Refusal(String code) {
            super(code, null, false, false);
            this.code = code;
        }
    }

    private byte[] newDesKey(int length) {
        byte[] key = new byte[length];
        random.nextBytes(key);
        for (int i = 0; i < length; i++) {
            key[i] = (byte) ((key[i] & 0xFE) | ((Integer.bitCount(key[i] & 0xFE) + 1) & 1));
        }
        return key;
    }

    /** Triple DES, ECB, with a double- (K1 K2 K1) or triple-length key. */
    private static byte[] des(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key, "DESede"));
        return cipher.doFinal(data);
    }

    private byte[] underLmk(int lmk, byte[] key) throws GeneralSecurityException {
        return des(Cipher.ENCRYPT_MODE, lmks[lmk], key);
    }

    private byte[] fromLmk(int lmk, byte[] key) throws GeneralSecurityException {
        return des(Cipher.DECRYPT_MODE, lmks[lmk], key);
    }

    private Cipher lmkCipher(int mode, int lmk) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(lmks[lmk], "DESede"), new IvParameterSpec(new byte[8]));
        return cipher;
    }

    /** Check value: the key encrypting zeros, as hex, cut to the given number of digits. */
    private static String kcv(byte[] key, int digits) throws GeneralSecurityException {
        return HEX.formatHex(des(Cipher.ENCRYPT_MODE, key, new byte[8])).substring(0, digits);
    }

    /** CBC-MAC under the LMK over zero-padded data, first 4 bytes. */
    private byte[] mac(int lmk, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(lmks[lmk], "DESede"), new IvParameterSpec(new byte[8]));
        byte[] out = cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        return Arrays.copyOfRange(out, out.length - 8, out.length - 4);
    }

    /** DER RSAPublicKey (PKCS#1): SEQUENCE { INTEGER modulus, INTEGER exponent }. */
    private static byte[] publicKeyDer(RSAPublicKey key) {
        return tlv(0x30, concat(tlv(0x02, key.getModulus().toByteArray()), tlv(0x02, key.getPublicExponent().toByteArray())));
    }

    private static PublicKey publicKey(byte[] der) throws GeneralSecurityException {
        int at = headerLength(der, 0);
        int modulusLength = derLength(der, at);
        BigInteger modulus = new BigInteger(Arrays.copyOfRange(der, at + headerLength(der, at), at + modulusLength));
        int e = at + modulusLength;
        BigInteger exponent = new BigInteger(Arrays.copyOfRange(der, e + headerLength(der, e), e + derLength(der, e)));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    private static int headerLength(byte[] b, int at) {
        int first = b[at + 1] & 0xFF;
        return first < 0x80 ? 2 : 2 + (first & 0x7F);
    }

    /** Whole length (tag, length bytes, contents) of the DER element at 'at'. */
    private static int derLength(byte[] b, int at) {
        int first = b[at + 1] & 0xFF;
        if (first < 0x80) {
            return 2 + first;
        }
        int length = 0;
        for (int i = 0; i < (first & 0x7F); i++) {
            length = (length << 8) | (b[at + 2 + i] & 0xFF);
        }
        return headerLength(b, at) + length;
    }

    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = content.length;
        if (n < 0x80) {
            out.write(n);
        } else {
            byte[] length = BigInteger.valueOf(n).toByteArray();
            int skip = length[0] == 0 ? 1 : 0;
            out.write(0x80 | (length.length - skip));
            out.write(length, skip, length.length - skip);
        }
        out.writeBytes(content);
        return out.toByteArray();
    }

    private static void text(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
