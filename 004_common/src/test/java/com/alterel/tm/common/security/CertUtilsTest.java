/*
 * Exercises CertUtils on certificates, a CRL and a certificate request generated on the fly with
 * fresh EC keys, and on a fixed triple-DES key for the check value. Helpers build self-signed or
 * issued certificates with key identifier extensions and write any object as PEM, so the parsers
 * get both PEM and DER input. Expected key identifiers are computed by JcaX509ExtensionUtils from
 * the same keys, independently of CertUtils.
 */
package com.alterel.tm.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class CertUtilsTest {

    /**
     * Built through ext() because the constructor declares a checked exception, which a static
     * field initializer cannot throw.
     */
    static final JcaX509ExtensionUtils EXT = ext();
    /**
     * One day (86,400,000 ms) either side of class loading, so the certificates and the CRL are
     * valid while the tests run.
     */
    static final Date FROM = new Date(System.currentTimeMillis() - 86400000L), TO = new Date(System.currentTimeMillis() + 86400000L);

    static JcaX509ExtensionUtils ext() {
        try {
            return new JcaX509ExtensionUtils();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        // A 256-bit curve.
        g.initialize(256);
        return g.generateKeyPair();
    }

    static ContentSigner signer(KeyPair k) throws Exception {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(k.getPrivate());
    }

    /** A certificate for subject, signed by issuerKeys; the authority key id is set when issuerPublic is given. */
    static X509Certificate cert(String subject, PublicKey key, String issuer, KeyPair issuerKeys, PublicKey issuerPublic) throws Exception {
        // The issuer is only a CN, while the subject puts O=Test before the CN, so getCommonName
        // has to pick the CN out of two RDNs. Every certificate gets serial 1.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer), BigInteger.ONE, FROM, TO,
                new X500Name("O=Test,CN=" + subject), key);
        b.addExtension(Extension.subjectKeyIdentifier, false, EXT.createSubjectKeyIdentifier(key));
        // A null issuerPublic gives a certificate without an authority key identifier, the case in
        // which getAuthorityKeyIdentifier returns null.
        if (issuerPublic != null) {
            b.addExtension(Extension.authorityKeyIdentifier, false, EXT.createAuthorityKeyIdentifier(issuerPublic));
        }
        return new JcaX509CertificateConverter().getCertificate(b.build(signer(issuerKeys)));
    }

    static String pem(Object o) throws Exception {
        StringWriter w = new StringWriter();
        // Closing the writer flushes it, so the whole PEM is in w when it is read.
        try (JcaPEMWriter p = new JcaPEMWriter(w)) {
            p.writeObject(o);
        }
        return w.toString();
    }

    @Test
    void certificateChain() throws Exception {
        KeyPair rootKeys = keys(), leafKeys = keys(), otherKeys = keys();
        // Self-signed with no authority key identifier.
        X509Certificate root = cert("PROD CA", rootKeys.getPublic(), "PROD CA", rootKeys, null);
        // The leaf goes through PEM text and readCertificate(String), so that overload is covered.
        X509Certificate leaf = CertUtils.readCertificate(pem(cert("DEVICE 1", leafKeys.getPublic(), "PROD CA", rootKeys, rootKeys.getPublic())));
        X509Certificate other = cert("OTHER", otherKeys.getPublic(), "OTHER", otherKeys, null);

        // Expected identifier, computed from the root key without CertUtils.
        String rootKeyId = Hex.toHexString(EXT.createSubjectKeyIdentifier(rootKeys.getPublic()).getKeyIdentifier());
        assertEquals(rootKeyId, CertUtils.getSubjectKeyIdentifier(root));
        // The leaf's authority key identifier was made from the root's public key, so it equals
        // the root's subject key identifier.
        assertEquals(rootKeyId, CertUtils.getAuthorityKeyIdentifier(leaf));
        assertNull(CertUtils.getAuthorityKeyIdentifier(root));
        // Re-reads the leaf from DER, covering the byte-array overload.
        assertEquals("DEVICE 1", CertUtils.getCommonName(CertUtils.readCertificate(leaf.getEncoded())));

        assertTrue(CertUtils.verify(leaf, root));
        // The leaf was signed with rootKeys, so the other key does not match and verify gives
        // false instead of throwing.
        assertFalse(CertUtils.verify(leaf, other));
    }

    @Test
    void crlAndRequest() throws Exception {
        KeyPair caKeys = keys(), deviceKeys = keys();
        X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=PROD CA"), FROM);
        // Revokes serial 10 with revocation date FROM and reason code 0.
        b.addCRLEntry(BigInteger.TEN, FROM, 0);
        b.addExtension(Extension.authorityKeyIdentifier, false, EXT.createAuthorityKeyIdentifier(caKeys.getPublic()));
        X509CRL crl = CertUtils.readCRL(pem(new JcaX509CRLConverter().getCRL(b.build(signer(caKeys)))));
        assertEquals("PROD CA", CertUtils.getIssuerCommonName(crl));
        // The CRL's authority key identifier and the expected subject key identifier are both
        // derived from the CA's public key, so they agree.
        assertEquals(Hex.toHexString(EXT.createSubjectKeyIdentifier(caKeys.getPublic()).getKeyIdentifier()),
                CertUtils.getAuthorityKeyIdentifier(crl));

        String csr = pem(new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=KDH"), deviceKeys.getPublic()).build(signer(deviceKeys)));
        // Round trip: the request is written as PEM and parsed back.
        PKCS10CertificationRequest request = CertUtils.convertPemToPKCS10CertificationRequest(csr);
        // The request's subject has only a CN.
        assertEquals("KDH", CertUtils.getCommonName(request));
        // a request and the certificate later issued for it show the same public key hash
        assertEquals(CertUtils.sha1hex(deviceKeys.getPublic().getEncoded()), CertUtils.getPublickKey(request));
    }

    @Test
    void keyCheckValueOfTripleDesKey() throws Exception {
        // 24 bytes, written as 48 hex digits: three 8-byte DES keys.
        byte[] key = Hex.decode("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
        byte[] kcv = CertUtils.calcKCV(SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)));
        // Known-answer value, compared as lower-case hex, which is what Hex.toHexString gives.
        assertEquals("08d7b4", Hex.toHexString(kcv));
    }
}
