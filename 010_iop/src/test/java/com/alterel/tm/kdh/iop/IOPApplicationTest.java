package com.alterel.tm.kdh.iop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.common.iso.Field48;
import com.alterel.tm.common.iso.Field61;
import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.kdh.KDHKeyDataField;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.iso8583.ClientIso8583IoHandler;
import com.alterel.tm.common.net.iso8583.ClientRequestData;
import com.alterel.tm.common.net.iso8583.ClientSideIso8583Endpoint;
import com.alterel.tm.common.security.CertUtils;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.KeyType;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.services.ZMKService;
import com.alterel.tm.kdh.core.services.RequestType;
import com.alterel.tm.kdh.core.services.SecurityService;
import com.alterel.tm.kdh.impl.hsm.HsmService;
import com.alterel.tm.kdh.impl.hsm.commands.ConvertTMKUnderLMKCommand;
import com.alterel.tm.kdh.impl.hsm.commands.Generate3DESKeyCommand;
import com.alterel.tm.kdh.impl.hsm.responses.ConvertTMKUnderLMKResponse;
import com.alterel.tm.kdh.impl.hsm.responses.Generate3DESKeyResponse;
import com.alterel.tm.stubs.hsm.HsmStandIn;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.protocol.Jump;

/**
 * The device service as started by its main class, on database kdh_iop_test, with the HSM stand-in
 * on a free port: file drops give a device its key layout and the host its TMKs, a terminal built
 * from the project's client classes exchanges certificates, loads its keys and confirms them, and
 * the host export daemon reports the loaded key. The steps run in order on one database.
 */
@SpringBootTest
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IOPApplicationTest {
    /**
     * One URL serves the database reset, the application's datasource and the test's own queries.
     */
    private static final String DB_URL = "jdbc:mysql://localhost:3306/kdh_iop_test?nullDatabaseMeansCurrent=true";
    /**
     * The one device that every step works on.
     */
    private static final String SERIAL = "SN0001";
    /**
     * Upper-case hex, used for the ZMK, the TMK and the check values written into the drop files.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /**
     * Static because settings is a static method that runs before the Spring context exists.
     */
    private static HsmStandIn hsm;
    private static Path files;
    private static int isoPort;

    /**
     * The nine-digit key id that the raptor file assigns to the TMK and that later queries look
     * up.
     */
    private static final String TMK_KEY_ID = "000000001";

    /** The device's key and its chain's issuer "PROD CA", issued by the root CA stored in KDH. */
    private static KeyPair prodCaKey;
    /**
     * Set by setUpCertificates in step 2 and read by certificateExchange and decrypt, so those
     * helpers only work after it has run.
     */
    private static X509Certificate prodCa;
    private static KeyPair deviceKey;

    @Autowired
    private HsmService hsmService;
    @Autowired
    private ZMKService zmkService;
    @Autowired
    private SecurityService securityService;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "security", "security");
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS kdh_iop_test");
            s.execute("CREATE DATABASE kdh_iop_test CHARACTER SET utf8mb4");
        }
        // Started before the property files are written, because its port goes into
        // kdh.properties.
        hsm = new HsmStandIn(0, 2);
        // Binding port 0 lets the OS pick a free port; the socket is closed again so that the
        // service's endpoint can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            isoPort = socket.getLocalPort();
        }
        files = Files.createTempDirectory("kdh-iop");
        // Declares endpoint 1 as an ISO 8583 server on the reserved port.
        Path ports = Files.writeString(files.resolve("ports.properties"),
                "server.tcpip.1.port=" + isoPort + "\nserver.tcpip.1.protocol=iso8583\n");
        Path kdh = Files.writeString(files.resolve("kdh.properties"),
                "hsms.1.host=127.0.0.1\nhsms.1.port=" + hsm.getPort() + "\n");
        registry.add("app.datasource.jdbc-url", () -> DB_URL);
        registry.add("notify.email", () -> "false");
        // Each folder setting points to a subfolder of the temp directory, which is where drop
        // moves files and where step 3 looks for exports.
        for (String folder : List.of("dts", "ucms", "raptor", "two", "host_keys", "keyLimit")) {
            registry.add("folder." + folder, () -> files.resolve(folder).toString());
        }
        // Configuration files are keyed by the name of the class that reads them; this one gives
        // the endpoint dispatcher the ports file.
        registry.add("cnf.configFiles[com.alterel.tm.server.EndpointsDispatcher$TcpIpConfig]", () -> ports.toUri().toString());
        for (String settings : List.of("services.SecurityServiceImpl$SecurityConfig", "services.SecurityServiceImpl$X509Config",
                "hsm.PayShield9000$HsmConfig", "propertyconfig.TWOConfigBean$TwoSettings",
                "propertyconfig.KeyCountConfig$FreeKeyLimitSettings", "keyupdater.KeyExpireExecutor$KeyExpireConfig")) {
            // All six settings classes read the same kdh.properties file, which holds only the HSM
            // address.
            registry.add("cnf.configFiles[com.alterel.tm.kdh.impl." + settings + "]", () -> kdh.toUri().toString());
        }
    }

    @AfterAll
    static void stopHsm() throws Exception {
        hsm.close();
    }

    @Test
    @Order(1)
    void fileDropsAddDeviceKeyLayoutAndTmks() throws Exception {
        // ZMK of host 1, generated by the HSM and added as the web program adds it
        Generate3DESKeyResponse zmk = hsmService.sendMessage(new Generate3DESKeyCommand(KeyType.ZMK, 0));
        // The ZMK is stored for host 1 with the key and check value returned by the HSM, both
        // written as hex.
        zmkService.addZMK(1, HEX.formatHex(zmk.getKey()), HEX.formatHex(zmk.getKcv()), 1L, null, new Date(), null,
                LMKKeyFormat.VARIANT);
        // a TMK under that ZMK, as the host's key file carries it, with its check value
        byte[] tmk = new byte[16];
        // A random 16-byte TMK value, which goes into the raptor file as it is.
        new SecureRandom().nextBytes(tmk);
        // The HSM's check value for this TMK under the ZMK is the checksum that the raptor file
        // carries.
        ConvertTMKUnderLMKResponse check = hsmService.sendMessage(
                new ConvertTMKUnderLMKCommand(KeyType.TMK, tmk, zmk.getKey(), 0));

        // A valid DTS file and an unreadable one; the wait below needs both of them to have been
        // handled.
        drop("dts", "DTS_KDH_1.TXT", SERIAL + "|NEW\n");
        drop("dts", "DTS_KDH_2.TXT", "not a device line\n");
        // The bad file is expected to be renamed with an .error suffix, and only the valid one to
        // have added a device.
        waitFor(() -> Files.exists(files.resolve("dts/DTS_KDH_2.TXT.error")) && count("devices") == 1);
        assertEquals(DeviceStatus.NEW.getCode(), number("SELECT status FROM devices WHERE serial_number=?", SERIAL));

        // The UCMS file gives the device its key layout: terminal 10000001, with key type 2 in
        // cell 1.
        drop("ucms", "SN0001.XML", "<Configuration><SerialNumber>" + SERIAL + "</SerialNumber><HostId>1</HostId>"
                + "<Terminals><Terminal Tid=\"10000001\"><Keys><Key Type=\"2\" Cell=\"1\"/></Keys></Terminal></Terminals>"
                + "</Configuration>");
        // The raptor file delivers the TMK under TMK_KEY_ID, together with its check value.
        drop("raptor", "TMK_1.XML", "<keyprofile xmlns=\"http://tempuri.org/3desTEST.xsd\"><key keynum=\"" + TMK_KEY_ID
                + "\" keyval=\"" + HEX.formatHex(tmk) + "\" checksum=\"" + HEX.formatHex(check.getKcv())
                + "\" type=\"tmk\"/></keyprofile>");
        // Waits until the TMK has been stored and the device has reached READY.
        waitFor(() -> count("tmks") == 1
                && number("SELECT status FROM devices WHERE serial_number=?", SERIAL) == DeviceStatus.READY.getCode());
        // The single Key element becomes the single device_keys row.
        assertEquals(1, count("device_keys"));
        assertEquals(TMKStatus.READY.getCode(), number("SELECT status FROM tmks WHERE key_id=?", TMK_KEY_ID));
    }

    @Test
    @Order(2)
    void terminalExchangesCertificatesLoadsKeysAndConfirmsThem() throws Exception {
        // KDH's certificates must be stored before the first 997100 request.
        setUpCertificates();

        // 997100: an unknown device is refused, a known one gets KDH's chain
        ExecutionException unknown = assertThrows(ExecutionException.class,
                () -> request(997100, "SN9999", certificateExchange("SN9999")));
        // The unknown serial is answered with response code "03". handleFailedResponseCode turns
        // it into the future's failure, and get wraps that failure in an ExecutionException.
        assertInstanceOf(ProtocolException.ResponseCodeException.class, unknown.getCause());
        assertEquals("03", ((ProtocolException.ResponseCodeException) unknown.getCause()).getResponseCode());
        KDHDataField certificates = request(997100, SERIAL, certificateExchange(SERIAL));
        List<X509Certificate> kdhChain = new ArrayList<>();
        for (Object tag : certificates.tags) {
            // Every tag in this reply is expected to be a KDHCertificate; any other tag type would
            // fail the cast.
            kdhChain.add(CertUtils.readCertificate(((KDHDataField.KDHCertificate) tag).certificate));
        }
        // The chain has two entries, and the first one is KDH's own certificate.
        assertEquals(2, kdhChain.size());
        assertEquals("KDH", CertUtils.getCommonName(kdhChain.get(0)));

        // 997200: the TMK comes encrypted under the device key, signed by KDH, with a session key
        KDHDataField keys = request(997200, SERIAL, new KDHDataField());
        // Rebuilds the bytes KDH signed: the key cryptogram, the key type in ASCII, then one byte
        // each for the index, the level, the derivation index and the derivation level.
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        byte[] signature = null;
        byte[] sessionKey = null;
        List<KDHKeyDataField> keyFields = new ArrayList<>();
        // Sorts the reply's tags by type: the signature and the session key are kept, and every
        // key field is collected.
        for (Object tag : keys.tags) {
            if (tag instanceof KDHDataField.PKKeysSignature) {
                signature = ((KDHDataField.PKKeysSignature) tag).signature;
            } else if (tag instanceof KDHDataField.DeviceAuthKey) {
                // The session key arrives RSA-encrypted under the device's public key, so only the
                // device's private key opens it.
                sessionKey = decrypt(((KDHDataField.DeviceAuthKey) tag).key);
            } else if (tag instanceof KDHKeyDataField) {
                keyFields.add((KDHKeyDataField) tag);
            }
        }
        assertEquals(1, keyFields.size());
        KDHKeyDataField key = keyFields.get(0);
        // tag throws NoSuchElementException if the key field lacks the requested tag.
        byte[] cryptogram = tag(key, KDHKeyDataField.PKEncryptedKey.class).cryptogramm;
        short index = tag(key, KDHKeyDataField.KeyDestIndex.class).index;
        short level = tag(key, KDHKeyDataField.KeyDestLevel.class).level;
        byte[] kcv = tag(key, KDHKeyDataField.TMKKeyKCV.class).kcv;
        assertEquals(1, index);
        // KDH's check value matches one computed over the decrypted cryptogram, so the cryptogram
        // really holds the TMK.
        assertArrayEquals(kcv, desKcv(decrypt(cryptogram)));
        signed.writeBytes(cryptogram);
        signed.writeBytes(tag(key, KDHKeyDataField.KeyType.class).keyType.getBytes(StandardCharsets.US_ASCII));
        // Casting a short to a byte keeps its low 8 bits; index 1, for example, becomes 0x01.
        signed.writeBytes(new byte[]{(byte) index, (byte) level,
                (byte) tag(key, KDHKeyDataField.KeyDerivationIndex.class).index,
                (byte) tag(key, KDHKeyDataField.KeyDerivationLevel.class).level});
        Signature verifier = Signature.getInstance("SHA256withRSA");
        // Verified with the public key of KDH's certificate from the 997100 reply.
        verifier.initVerify(kdhChain.get(0).getPublicKey());
        verifier.update(signed.toByteArray());
        assertTrue(verifier.verify(signature));

        // 997400: the device confirms both check values, its TMK becomes loaded and the device is done
        byte[] sessionKcv = CertUtils.calcKCV(SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(sessionKey)));
        // The confirmation echoes the key's index, level and check value alongside the session
        // key's check value.
        request(997400, SERIAL, new KDHDataField(new KDHDataField.DeviceAuthKCV(sessionKcv), new KDHKeyDataField(
                new KDHKeyDataField.KeyDestIndex(index), new KDHKeyDataField.KeyDestLevel(level), new KDHKeyDataField.TMKKeyKCV(kcv))));
        assertEquals(TMKStatus.LOADED_IN_POS.getCode(), number("SELECT status FROM tmks WHERE key_id=?", TMK_KEY_ID));
        // Once its key is confirmed, the device is expected to end in DELETED.
        assertEquals(DeviceStatus.DELETED.getCode(), number("SELECT status FROM devices WHERE serial_number=?", SERIAL));

        // every request is in the history
        assertEquals(1, number("SELECT COUNT(*) FROM history WHERE serial_number=? AND result=0", "SN9999"));
        // Each of the three request types of SERIAL is logged exactly once with result 1, matched
        // by its type byte.
        for (RequestType type : List.of(RequestType.certificatesExchange, RequestType.keyRequest, RequestType.keyStatus)) {
            assertEquals(1, number("SELECT COUNT(*) FROM history WHERE serial_number=? AND result=1 AND request_type=?",
                    SERIAL, type.getByte()));
        }
    }

    @Test
    @Order(3)
    void loadedKeyIsExportedToTheHost() throws Exception {
        // The export daemon is expected to move the key from LOADED_IN_POS to LOADED_IN_TWO.
        waitFor(() -> number("SELECT status FROM tmks WHERE key_id=?", TMK_KEY_ID) == TMKStatus.LOADED_IN_TWO.getCode());
        try (var list = Files.list(files.resolve("host_keys"))) {
            // Exactly one ASSIGNMENTS_ file is expected in the host_keys folder.
            List<Path> exports = list.filter(p -> p.getFileName().toString().startsWith("ASSIGNMENTS_")).toList();
            assertEquals(1, exports.size());
            String xml = Files.readString(exports.get(0));
            // The XML is passed as the failure message, so a failing run shows what was written.
            assertTrue(xml.contains("<AssignedKeys") && xml.contains(TMK_KEY_ID), xml);
        }
    }

    /** Root CA, RKL and KDH certificates stored in KDH; the KDH one issued from KDH's own request. */
    private void setUpCertificates() throws Exception {
        KeyPair rootKey = rsa();
        X509Certificate root = certificate("CN=Root CA", rootKey.getPublic(), null, rootKey, true);
        KeyPair rklKey = rsa();
        X509Certificate rkl = certificate("CN=RKL", rklKey.getPublic(), root, rootKey, true);
        PKCS10CertificationRequest csr;
        // KDH generates its own key pair and returns a PEM request, and the certificate is issued
        // for that request's subject and public key.
        try (PEMParser parser = new PEMParser(new StringReader(securityService.generateCsr()))) {
            csr = (PKCS10CertificationRequest) parser.readObject();
        }
        PublicKey kdhPublic = new JcaPKCS10CertificationRequest(csr).getPublicKey();
        // KDH's certificate is issued by RKL, which is issued by the root, giving the chain root,
        // RKL, KDH.
        X509Certificate kdh = certificate(csr.getSubject().toString(), kdhPublic, rkl, rklKey, false);
        for (X509Certificate c : List.of(root, rkl, kdh)) {
            // Imported in the order root, RKL, KDH.
            securityService.importCertificate(pem(c));
        }
        prodCaKey = rsa();
        // PROD CA is issued by the root but is not stored in KDH; the device sends it along with
        // its own certificate.
        prodCa = certificate("CN=PROD CA", prodCaKey.getPublic(), root, rootKey, true);
        deviceKey = rsa();
    }

    private static KDHDataField certificateExchange(String serial) throws Exception {
        // A fresh certificate is issued for each call with the serial as its CN and the same
        // device key, so "SN9999" also sends a valid chain and is refused only for its serial.
        X509Certificate device = certificate("CN=" + serial, deviceKey.getPublic(), prodCa, prodCaKey, false);
        return new KDHDataField(new KDHDataField.DeviceCertificate(device.getEncoded()),
                new KDHDataField.DeviceCertificate(prodCa.getEncoded()));
    }

    /** One ISO 8583 dialog of a terminal: fields 42 and 48 name the device, field 61 carries the KDH tag. */
    private static KDHDataField request(int processingCode, String serial, KDHDataField data) throws Exception {
        // Each dialog gets its own connector and connection, and the finally block disposes of it.
        NioSocketConnector connector = new NioSocketConnector();
        try {
            Jump.addFilters(connector.getFilterChain(), Marshaller.createSingleClassMarshaller(Iso8583Message.class),
                    false, false, false);
            ClientIso8583IoHandler handler = new ClientIso8583IoHandler();
            connector.setHandler(handler);
            IoSession session = connector.connect(new InetSocketAddress("127.0.0.1", isoPort)).awaitUninterruptibly()
                    .getSession();
            FifoBuffer field61 = new FifoBuffer();
            // The KDH data is wrapped as the only tag of field 61 and marshalled into raw bytes
            // for the request.
            Marshaller.createSingleClassMarshaller(Field61.class).marshall(new Field61(new Object[]{data}), field61);
            FifoBuffer field48 = new FifoBuffer();
            Marshaller.createSingleClassMarshaller(Field48.class).marshall(
                    new Field48(new Field48.DeviceVendor("Vendor"), new Field48.DeviceModel("Model")), field48);
            // Message type 800 with the given processing code, with field 61 carrying the bytes
            // marshalled above.
            ClientRequestData request = new ClientRequestData(800, processingCode, 61, field61.toByteArray());
            request.setField(42, serial);
            request.setField(48, field48.toByteArray());
            CompletableFuture<KDHDataField> reply = new CompletableFuture<>();
            // The three callbacks complete the future with the reply's data, with the failing
            // response code, or with the protocol error.
            handler.startDialog(session, request, new ClientSideIso8583Endpoint() {
                @Override
                public void handleReceivedMessage(IoSession s, Iso8583Message message) {
                    try {
                        Field61 field = (Field61) Marshaller.createSingleClassMarshaller(Field61.class)
                                .unmarshal(new FifoBuffer(message.field61));
                        // The first tag of the reply's field 61 is taken as the KDH data; any
                        // other type fails the cast, which fails the future.
                        reply.complete((KDHDataField) field.tags.get(0));
                    } catch (Exception e) {
                        reply.completeExceptionally(e);
                    }
                }

                @Override
                public void handleFailedResponseCode(IoSession s, String responseCode) {
                    reply.completeExceptionally(new ProtocolException.ResponseCodeException(responseCode));
                }

                @Override
                public void handleProtocolException(IoSession s, ProtocolException e, boolean alive) {
                    reply.completeExceptionally(e);
                }
            });
            // Waits up to 60 seconds. A failure from a callback comes out as an
            // ExecutionException, and no reply in time as a TimeoutException.
            return reply.get(60, TimeUnit.SECONDS);
        } finally {
            connector.dispose();
        }
    }

    private static <T> T tag(KDHKeyDataField field, Class<T> type) {
        // Returns the first tag of the given type, or throws NoSuchElementException.
        return field.tags.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    private static byte[] decrypt(byte[] data) throws Exception {
        // PKCS#1 v1.5 padding, the same scheme used to decrypt both the TMK cryptogram and the
        // session key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, deviceKey.getPrivate());
        return rsa.doFinal(data);
    }

    /** Check value of a double-length DES key: its first 3 bytes over zeros. */
    private static byte[] desKcv(byte[] key) throws Exception {
        // Expands the 16-byte key K1K2 into the 24-byte K1K2K1: bytes 0 to 15 go to positions 0 to
        // 15, and bytes 0 to 7 again to positions 16 to 23.
        byte[] triple = new byte[24];
        System.arraycopy(key, 0, triple, 0, 16);
        System.arraycopy(key, 0, triple, 16, 8);
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(triple, "DESede"));
        byte[] kcv = new byte[3];
        // Encrypts one block of 8 zero bytes and keeps the first 3 bytes of the result.
        System.arraycopy(des.doFinal(new byte[8]), 0, kcv, 0, 3);
        return kcv;
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit keys serve for the root, RKL, PROD CA and the device.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** Certificate with key identifiers; issuer null makes it self-signed. */
    private static X509Certificate certificate(String subject, PublicKey key, X509Certificate issuer, KeyPair issuerKey,
                                               boolean ca) throws Exception {
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // For a self-signed certificate, the issuer name is the subject, the authority key id
        // comes from its own key, and issuerKey must be its own key pair.
        X500Name issuerName = issuer == null ? new X500Name(subject)
                : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        // The serial number is the current time in milliseconds. Validity starts an hour back and
        // runs 365 × 86,400,000 = 31,536,000,000 ms ahead, which is long arithmetic because of the
        // L suffix.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuerName, BigInteger.valueOf(now),
                new Date(now - 3_600_000L), new Date(now + 365 * 86_400_000L), new X500Name(subject),
                SubjectPublicKeyInfo.getInstance(key.getEncoded()))
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(ca))
                .addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key))
                .addExtension(Extension.authorityKeyIdentifier, false,
                        utils.createAuthorityKeyIdentifier(issuer == null ? key : issuer.getPublicKey()));
        PrivateKey signer = issuerKey.getPrivate();
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    private static String pem(X509Certificate certificate) throws Exception {
        // The MIME encoder breaks the Base64 into lines of at most 76 characters.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    private static void drop(String folder, String name, String content) throws Exception {
        // written aside and moved in, so the daemon never reads half a file
        Path part = Files.writeString(files.resolve(name + ".part"), content);
        // The .part file was written in the temp root, outside every watched folder, and is moved
        // into the watched folder only once it is complete.
        Files.move(part, files.resolve(folder).resolve(name));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each 200 ms sleep, and fails with "timed out" once 30
        // seconds have passed.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(200);
        }
    }

    private static int count(String table) {
        // The table name is concatenated into the SQL, so only the fixed names in this class are
        // passed.
        return number("SELECT COUNT(*) FROM " + table);
    }

    private static int number(String sql, Object... args) {
        // A new connection for each query sees whatever the service's connections have committed
        // by then.
        try (Connection c = DriverManager.getConnection(DB_URL, "security", "security");
             PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            try (ResultSet r = s.executeQuery()) {
                // Returns -1 when the query yields no row.
                return r.next() ? r.getInt(1) : -1;
            }
        } catch (Exception e) {
            // Rethrown unchecked, so that number can be called inside the BooleanSupplier lambdas
            // given to waitFor.
            throw new IllegalStateException(e);
        }
    }
}
