/*
 * Reads X.509 certificates, CRLs and PKCS#10 certificate requests, and pulls out the values used
 * to match them up: key identifiers, common names and SHA-1 key hashes. Extension lookups go
 * through extensionValue, which unwraps the OCTET STRING the JDK returns. authorityKeyId then
 * serves both certificates and CRLs, and commonName serves certificates, CRL issuers and requests.
 * verify checks an issuer's signature, and calcKCV computes a triple-DES key check value. All
 * members are static and keep no state.
 */
package com.alterel.tm.common.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;

/**
 * X.509 helpers shared by the CAH and KDH modules. Key identifiers and hashes are lower-case hex.
 */
public final class CertUtils {

    /**
     * Only static methods, so no instance is ever made.
     */
    private CertUtils() {
    }

    public static X509Certificate readCertificate(String pem) throws CertificateException {
        // PEM text is ASCII, so the string is turned into ASCII bytes and parsed by the byte-array
        // overload.
        return readCertificate(pem.getBytes(StandardCharsets.US_ASCII));
    }

    /** Accepts DER as well as PEM bytes. */
    public static X509Certificate readCertificate(byte[] der) throws CertificateException {
        // A new X.509 CertificateFactory is made on each call; input that holds no certificate
        // raises CertificateException.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    public static X509CRL readCRL(String pem) throws CRLException, CertificateException {
        return readCRL(pem.getBytes(StandardCharsets.US_ASCII));
    }

    public static X509CRL readCRL(byte[] crl) throws CRLException, CertificateException {
        // Same parsing as readCertificate, but producing a CRL; PEM and DER are both accepted.
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl));
    }

    /** Null when the certificate has no subject key identifier. */
    public static String getSubjectKeyIdentifier(X509Certificate cert) {
        ASN1Primitive value = extensionValue(cert, Extension.subjectKeyIdentifier);
        // Each identifier byte becomes two lower-case hex digits.
        return value == null ? null : Hex.toHexString(SubjectKeyIdentifier.getInstance(value).getKeyIdentifier());
    }

    /** Null when there is no authority key identifier or it holds no key identifier. */
    public static String getAuthorityKeyIdentifier(X509Certificate cert) {
        return authorityKeyId(extensionValue(cert, Extension.authorityKeyIdentifier));
    }

    public static String getAuthorityKeyIdentifier(X509CRL crl) {
        return authorityKeyId(extensionValue(crl, Extension.authorityKeyIdentifier));
    }

    private static String authorityKeyId(ASN1Primitive value) {
        if (value == null) {
            return null;
        }
        // An authority key identifier may carry only issuer name and serial number, in which case
        // the key identifier is null and so is the result.
        byte[] id = AuthorityKeyIdentifier.getInstance(value).getKeyIdentifier();
        return id == null ? null : Hex.toHexString(id);
    }

    private static ASN1Primitive extensionValue(X509Extension holder, ASN1ObjectIdentifier oid) {
        // The JDK returns the extension value still wrapped in a DER OCTET STRING, so one layer is
        // stripped before the inner structure is parsed.
        byte[] ext = holder.getExtensionValue(oid.getId());
        if (ext == null) {
            return null;
        }
        try {
            return ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(ext).getOctets());
        } catch (IOException e) {
            // Unchecked, so the public getters need not declare it; callers see malformed
            // extension bytes as IllegalArgumentException.
            throw new IllegalArgumentException("Malformed extension " + oid.getId(), e);
        }
    }

    public static String getCommonName(X509Certificate cert) {
        // The JDK principal is turned into a BouncyCastle X500Name through its DER form, so
        // getRDNs can pick out the CN.
        return commonName(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()));
    }

    public static String getCommonName(PKCS10CertificationRequest csr) {
        return commonName(csr.getSubject());
    }

    public static String getIssuerCommonName(X509CRL crl) {
        return commonName(X500Name.getInstance(crl.getIssuerX500Principal().getEncoded()));
    }

    private static String commonName(X500Name name) {
        RDN[] rdns = name.getRDNs(BCStyle.CN);
        // Takes the first CN in encoding order; subject "O=Test,CN=DEVICE 1" gives "DEVICE 1", and
        // a name with no CN gives null. valueToString escapes RFC 4514 special characters, so a
        // comma inside the name comes back as "\,".
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    public static String sha1hex(byte[] data) throws NoSuchAlgorithmException {
        // SHA-1 gives a 20-byte digest, so the result is 40 lower-case hex characters.
        return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(data));
    }

    /** True when cert carries a valid signature made with the issuer's key. */
    public static boolean verify(X509Certificate cert, X509Certificate issuer) throws GeneralSecurityException {
        try {
            // Checks only the signature; validity dates, names and key usage are not examined.
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (SignatureException | InvalidKeyException e) {
            // A key that does not fit or a signature that does not match gives false; other
            // failures, such as an unsupported algorithm, propagate.
            return false;
        }
    }

    public static PKCS10CertificationRequest convertPemToPKCS10CertificationRequest(String pem) throws IOException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            // Only the first PEM object is read; with no PEM object at all readObject yields null,
            // which fails the instanceof test below.
            Object o = parser.readObject();
            if (!(o instanceof PKCS10CertificationRequest)) {
                throw new IOException("No certificate request in PEM");
            }
            return (PKCS10CertificationRequest) o;
        }
    }

    /** SHA-1 hex of the request's subject public key info, the form sha1hex gives for certificates. */
    public static String getPublickKey(PKCS10CertificationRequest csr) throws IOException, NoSuchAlgorithmException {
        // The DER of SubjectPublicKeyInfo is the same encoding PublicKey.getEncoded gives, so the
        // request's hash equals sha1hex of the issued certificate's key.
        return sha1hex(csr.getSubjectPublicKeyInfo().getEncoded());
    }

    /** Key check value: the first 3 bytes of the key's DESede/ECB encryption of 8 zero bytes. */
    public static byte[] calcKCV(SecretKey key) throws GeneralSecurityException {
        // NoPadding works because the input is exactly one 8-byte DES block.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] result = cipher.doFinal(new byte[8]);
        // Keeps 3 of the 8 encrypted bytes.
        return Arrays.copyOf(result, 3);
    }
}
