/*
 * Checks that BaseLicenseCheckerImpl, set up as KDH needs it, yields no licence both when the
 * licence file is absent and when it is signed with a key from a certificate the test makes
 * itself. Each test points the checker at a file through a system property, creates and
 * initializes a fresh KdhChecker, and reads getLicense. The property is cleared after each test.
 * The second test builds a full licence file in memory, signs it and writes it with Jump
 * marshalling.
 */
package com.alterel.tm.common.lic;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;

class BaseLicenseCheckerImplTest {

    /**
     * JUnit makes a fresh empty directory for each test, so license.lic exists only when a test
     * writes it.
     */
    @TempDir
    Path dir;

    /** The checker as the KDH application makes it: KDH permission with a client id required. */
    static class KdhChecker extends BaseLicenseCheckerImpl {
        protected Class<? extends LicensePermissions.LicensePermission> getBaseProductPermission() {
            return LicensePermissions.KDHPermissions.class;
        }

        protected List<Class<? extends LicensePermissions.LicensePermission>> getOptionalProductPermissions() {
            return null;
        }

        protected <T extends LicensePermissions.LicensePermission.AbstractPermissions> boolean checkBasePermissionExists(T p) {
            // A base permission counts only when it is the KDH permissions type and isAllow is
            // true.
            return p instanceof LicensePermissions.KDHPermissions.Permissions && ((LicensePermissions.KDHPermissions.Permissions) p).isAllow();
        }
    }

    @AfterEach
    void clear() {
        // System properties are global to the JVM; clearing this one keeps one test's path from
        // reaching the next.
        System.clearProperty(BaseLicenseCheckerImpl.LICENSE_FILE_PROPERTY);
    }

    LicenseBaseInfo check(Path file) throws Exception {
        // Set before the checker is created and initialized, so the path is in place when
        // initialize runs.
        System.setProperty(BaseLicenseCheckerImpl.LICENSE_FILE_PROPERTY, file.toString());
        KdhChecker checker = new KdhChecker();
        checker.initialize();
        return checker.getLicense();
    }

    @Test
    void noLicenceFileRunsUnlicensed() throws Exception {
        // The path is resolved but nothing is written there.
        assertNull(check(dir.resolve("license.lic")));
    }

    @Test
    void licenceSignedByAnUntrustedKeyIsRefused() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        // Self-signed EC certificate, issuer and subject both CN=Issuer, valid from the epoch
        // until one day (86,400,000 ms) ahead.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Issuer"), BigInteger.ONE, new Date(0), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name("CN=Issuer"), keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));

        LicensePermissions.KDHPermissions kdh = new LicensePermissions.KDHPermissions();
        kdh.clientId = 1;
        // 30 * 86400000L is long arithmetic: 2,592,000,000 ms, which would overflow int (maximum
        // 2,147,483,647) without the L.
        kdh.setTime(new Date(System.currentTimeMillis() + 30 * 86400000L));
        LicensePermissions permissions = new LicensePermissions();
        permissions.tags = new ArrayList<>(Arrays.asList(kdh));
        LicenseTag licence = new LicenseTag();
        licence.tags = new ArrayList<>(Arrays.asList(permissions));
        LicenseFile.LicenseSignature signature = new LicenseFile.LicenseSignature();
        // An empty signature lets the file be marshalled before the real signature exists.
        signature.signature = new byte[0];
        LicenseFile.CommonContainer container = new LicenseFile.CommonContainer();
        container.intro = "LICENSE   ";
        container.tags = new ArrayList<>(Arrays.asList(licence, signature));
        LicenseFile.LicenseCertificate certificate = new LicenseFile.LicenseCertificate();
        certificate.certificate = cert.getEncoded();
        LicenseFile file = new LicenseFile();
        // Nesting: the file holds the container and the certificate; the container holds the
        // intro, the licence and the signature.
        file.tags = new ArrayList<>(Arrays.asList(container, certificate));

        // a correct signature over the licence body, made with the test's own key
        Signature signer = Signature.getInstance(cert.getSigAlgName());
        // The algorithm is taken from the certificate, SHA256withECDSA here, so the licence is
        // signed the way the certificate was.
        signer.initSign(keys.getPrivate());
        // Only the raw licence tag is signed, taken from a marshalling made while the signature
        // was still empty.
        signer.update(LicenseFile.getRawLicenseTag(marshall(file)));
        signature.signature = signer.sign();
        Path path = dir.resolve("license.lic");
        // Marshalled a second time so the written file carries the real signature.
        Files.write(path, marshall(file));

        // The signature matches the certificate's key, yet the checker still gives no licence,
        // because that key is one the test generated.
        assertNull(check(path));
    }

    static byte[] marshall(Object o) throws Exception {
        FifoBuffer out = new FifoBuffer();
        // A marshaller is built for the object's runtime class on each call.
        Marshaller.createSingleClassMarshaller(o.getClass()).marshall(o, out);
        return out.toByteArray();
    }
}
