package com.alterel.tm.cah.core.certificate.service;

import com.alterel.tm.cah.core.exceptions.CahCertificateRuntimeException;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Helper class for certificate decryption and parsing
 */
@SuppressWarnings("java:S116")
@Deprecated
public class ISLCertificateHelper {

    /**
     * length of hash block
     */
    public static final int HASH_LEN = 20;

    /**
     * length of the data in certificate for the hashing
     */
    public static final int LEFTMOS_LENGTH = 201;

    /**
     * There is more data from the certificate(25 bytes) plus the bytes to complete
     * the leftmost block(30 bytes)
     */
    public static final int REMINDER_LENGTH = 55;

    /**
     * Header
     */
    public static final int DATA_HEADER_LEN = 1;

    /**
     * Cert type
     */
    public static final int TYPE_LENGTH = 1;

    /**
     * Issuer
     */
    public static final int ISSUER_LENGTH = 1;

    /**
     * Exp date
     */
    public static final int EXP_DATE_LENGTH = 2;

    /**
     * Cert serial Nr
     */
    public static final int SN_LENGTH = 3;

    /**
     * Serial Nr
     */
    public static final int SUBJECT_SERIAL_LENGTH = 10;

    /**
     * Model
     */
    public static final int SUBJECT_MODEL_LENGTH = 6;

    /**
     * Subject
     */
    public static final int SUBJECT_LENGTH = 12;

    /**
     * Modulus len
     */
    public static final int PUBLIC_KEY_MODULUS_LENGTH = 256;

    /**
     * Padding
     */
    public static final int PADDING_LENGTH = 11;

    // actually it is number of bytes in certificate after decryption with public
    // key of certificate authority - 256 - 11
    public static final int CERT_DATA_LENGTH = 245;


    public static final int HASHING_LENGTH = 275;

    public final static String CERT_PADDING_ISL = "0001FFFFFFFFFFFFFFFF00";
    public final static String DATA_HEADER_ISL = "6A";
    public final static int EXP_DATE_ISL_STR_LEN = 4;
    public final static String TYPE_ROOT_CERT = "01";
    public final static String TYPE_CHILD_CERT = "03";
    public static final int ISSUER_OPENED_EXPONENT = 65537;

    /**
     * Translate byte array to hex string.
     *
     * @param bytes array
     * @return hex string
     */
    public static String byteArrayToHexString(final byte[] bytes) {
        char[] hexCharsInorder = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;

        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexCharsInorder[v >>> 4];
            hexChars[j * 2 + 1] = hexCharsInorder[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Read byte array and parse it to certificate
     *
     * @param islCert ISL certificate
     * @return CAHCertificate
     */
    public static ParcedISLCert readCertificate(byte[] islCert) {
        if (null != islCert && islCert.length == 311) {
            ParcedISLCert parcedCert;

            //first block
            int startPosition = 0;
            int endPosition = 0;

            String filler = ISLCertificateHelper.byteArrayToHexString(Arrays.copyOfRange(islCert, startPosition, PADDING_LENGTH));

            startPosition += PADDING_LENGTH;
            endPosition = startPosition + DATA_HEADER_LEN;
            String dataHeader = ISLCertificateHelper.byteArrayToHexString(Arrays.copyOfRange(islCert, startPosition, endPosition));

            //Type
            startPosition++;
            endPosition = startPosition + TYPE_LENGTH;
            String certType = ISLCertificateHelper.byteArrayToHexString(Arrays.copyOfRange(islCert, startPosition, endPosition));

            startPosition++;
            endPosition = startPosition + ISSUER_LENGTH;
            String issuerID = ISLCertificateHelper.byteArrayToHexString(Arrays.copyOfRange(islCert, startPosition, endPosition));

            startPosition++;
            endPosition = startPosition + EXP_DATE_LENGTH;
            String expDate = ISLCertificateHelper.byteArrayToHexString(Arrays.copyOfRange(islCert, startPosition, endPosition));

            startPosition += EXP_DATE_LENGTH;
            endPosition = startPosition + SN_LENGTH;
            String serialNumber = ISLCertificateHelper.byteArrayToHexString(Arrays.copyOfRange(islCert, startPosition, endPosition));

            startPosition += SN_LENGTH;
            endPosition = startPosition + SUBJECT_SERIAL_LENGTH;
            byte[] deviceSerialByte = Arrays.copyOfRange(islCert, startPosition, endPosition);
            String deviceSerial = ISLCertificateHelper.fillString(new String(deviceSerialByte), SUBJECT_SERIAL_LENGTH, false, '\u0000');

            startPosition += SUBJECT_SERIAL_LENGTH;
            endPosition = startPosition + SUBJECT_MODEL_LENGTH;
            byte[] deviceModelByte = Arrays.copyOfRange(islCert, startPosition, endPosition);
            String deviceModel = ISLCertificateHelper.fillString(new String(deviceModelByte), SUBJECT_MODEL_LENGTH, false, '\u0000');

            startPosition += SUBJECT_MODEL_LENGTH;
            endPosition = startPosition + HASH_LEN;
            String subject = deviceSerial.concat(deviceModel);

            String calculatedHash = ISLCertificateHelper.byteArrayToHexString(Arrays.copyOfRange(islCert, startPosition, endPosition));
            startPosition += HASH_LEN;
            endPosition = startPosition + PUBLIC_KEY_MODULUS_LENGTH;
            String publicKeyModAndRemainder = ISLCertificateHelper
                    .byteArrayToHexString(Arrays.copyOfRange(islCert, startPosition, endPosition));

            parcedCert = new ParcedISLCert();

            parcedCert.setFiller(filler);
            parcedCert.setDataHeader(dataHeader);
            parcedCert.setCertType(certType);
            parcedCert.setIssuerID(issuerID);
            parcedCert.setExpDate(expDate);
            parcedCert.setSerialNumber(serialNumber);
            parcedCert.setDeviceSerialNumber(deviceSerial);
            parcedCert.setDeviceModel(deviceModel);
            parcedCert.setSubject(subject);
            parcedCert.setCalculatedHash(calculatedHash);
            parcedCert.setPublicKeyModAndRemainder(publicKeyModAndRemainder);
            parcedCert.setContent(ISLCertificateHelper.byteArrayToHexString(islCert));

            return parcedCert;
        } else {
            throw new CahCertificateRuntimeException("Error format byte array for ISL certificate, expected size [311]");
        }
    }

    /**
     * decrypt ISL child certificate
     *
     * @return array of bytes
     * @throws Exception
     */
    public static byte[] decryptChildCertificateISL(byte[] decryptedIslCert, String modulus) throws Exception {
        if (null == decryptedIslCert || 311 != decryptedIslCert.length) {
            throw new CahCertificateRuntimeException(
                    String.format("Error format byte array for ISL child certificate, expected size [%s]", 311));
        }
        if (null == modulus) {
            throw new CahRuntimeException("Parameter modulus is empty");
        }

        byte[] certToDecrypt = Arrays.copyOfRange(decryptedIslCert, 0, 256);
        byte[] openDataInChildCert = Arrays.copyOfRange(decryptedIslCert, 256, 311);

        byte[] decryptedCert = decryptNoHashRSASign(certToDecrypt, ISLCertificateHelper.hexStringToByteArray(modulus), ISSUER_OPENED_EXPONENT);

        // restore hex view of certificate chain
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            outputStream.write(ISLCertificateHelper.hexStringToByteArray(CERT_PADDING_ISL));
            outputStream.write(decryptedCert);
            outputStream.write(openDataInChildCert);

            return outputStream.toByteArray();
        }
    }

    private static byte[] decryptNoHashRSASign(byte[] encryptedData, byte[] publicKeyModulus, int publicExponent)
        throws Exception {
        RSAPublicKeySpec rsaPubKeySpec = new RSAPublicKeySpec(new BigInteger(1, publicKeyModulus), BigInteger.valueOf(publicExponent));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(rsaPubKeySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
       return cipher.doFinal(encryptedData);
    }

    public static byte[] hexStringToByteArray(String s) {
        if (s == null) {
            return null;
        }
        String sLocal = s.replace(" ", "");
        int len = sLocal.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(sLocal.charAt(i), 16) << 4)
                    + Character.digit(sLocal.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * check if certificate is self-signed
     *
     * @param islCert ISL certificate
     * @return true if self-signed
     */
    static public boolean isRootCerificate(byte[] islCert) {

        if (null == islCert || islCert.length != 311) {
            throw new CahCertificateRuntimeException("Error format byte array for ISL certificate, expected size [311]");
        } else {
            String padding = ISLCertificateHelper.byteArrayToHexString(Arrays.copyOfRange(islCert, 0, 11));
            String certType = ISLCertificateHelper.byteArrayToHexString(Arrays.copyOfRange(islCert, 12, 13));
            String dataHeader = ISLCertificateHelper.byteArrayToHexString(Arrays.copyOfRange(islCert, 11, 12));
            String expDate = ISLCertificateHelper.byteArrayToHexString(Arrays.copyOfRange(islCert, 14, 16));

            if (CERT_PADDING_ISL.equals(padding) && TYPE_ROOT_CERT.equals(certType)) {
                validateCertFormat(padding, dataHeader, expDate);
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * method for isl certificate format validation
     *
     * @param padding,     from cad
     * @param dataHeader,  from cad
     * @param exp,         exp format
     */
    static public void validateCertFormat(String padding, String dataHeader, String exp) {
        if (!CERT_PADDING_ISL.equals(padding)) {
            throw new CahCertificateRuntimeException(
                    String.format("Error format ISL certificate from CAD, padding format error ,  actual padding [%s], expected padding [%s]!",
                            padding, CERT_PADDING_ISL));
        }
        if (!DATA_HEADER_ISL.equals(dataHeader)) {
            throw new CahCertificateRuntimeException(String.format("Error format ISL certificate from CAD,  data " +
                            "header format error , actual data header [%s], expected data header [%s]!",
                    dataHeader, DATA_HEADER_ISL));
        }
        if (EXP_DATE_ISL_STR_LEN != exp.length()) {
            throw new CahCertificateRuntimeException(String.format("Error format ISL certificate from CAD,  lengh exp" +
                            " date format error , actual length exp date [%s], expected actual length exp date [%s]!",
                    exp.length(), EXP_DATE_ISL_STR_LEN));
        }
    }

    /**
     * fill string to target length
     *
     * @param in     source string
     * @param length target length
     * @param left   true to fill on the left side
     * @param symbol fill symbol
     * @return filled string
     */
    static public String fillString(String in, int length, boolean left, Character symbol) {
        StringBuilder res = new StringBuilder(length);
        int charCnt = 0;
        if (null == in) {
            in = "";
            charCnt = length;
        } else if (length >= in.length()) {
            charCnt = length - in.length();
        } else {
            // input string length more then result length
            throw new IllegalArgumentException("Input string length more then result length");
        }
        if (!left) {
            res.append(in);
            for (int i = 0; i < charCnt; i++) {
                res.append(symbol);
            }
        } else {
            for (int i = 0; i < charCnt; i++) {
                res.append(symbol);
            }
            res.append(in);
        }
        return res.toString();
    }

}
