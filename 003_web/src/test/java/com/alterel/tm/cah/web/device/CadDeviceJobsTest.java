package com.alterel.tm.cah.web.device;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alterel.tm.cah.core.interfaces.CADQueueManager;
import com.alterel.tm.common.iso.Field48;
import com.alterel.tm.common.iso.Field61;
import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.iso8583.ClientIso8583IoHandler;
import com.alterel.tm.common.net.iso8583.ClientRequestData;
import com.alterel.tm.common.net.iso8583.ClientSideIso8583Endpoint;
import com.alterel.tm.stubs.cad.CadStandIn;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.protocol.Jump;

/**
 * CAH's device jobs against the CAD stand-in started in this JVM on a free port: adding a CAD
 * reads its certificates, and a POS terminal gets a certificate issued through it on CAH's ISO
 * 8583 port. Works on cah_test as it finds it: every run uses its own CAD port, KCV and SAM.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "app.datasource.jdbc-url=jdbc:mysql://localhost:3306/cah_test?nullDatabaseMeansCurrent=true")
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CadDeviceJobsTest {

    /**
     * Upper case, because the ISL export is compared to this formatter's output as an exact
     * string.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    /**
     * One generator for every random serial and key byte the tests make.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static CadStandIn cad;
    /**
     * Set while the dynamic properties are collected, which is before the context starts; issue
     * connects to it later.
     */
    private static int isoPort;

    @Autowired
    private MockMvc mvc;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private CADQueueManager queueManager;

    @BeforeAll
    static void startCad() throws Exception {
        cad = new CadStandIn(0);
    }

    @AfterAll
    static void stopCad() {
        cad.close();
    }

    @DynamicPropertySource
    static void isoPort(DynamicPropertyRegistry registry) throws Exception {
        // The OS picks a free port, and the socket is closed at once so CAH's ISO listener can
        // bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            isoPort = s.getLocalPort();
        }
        // A one-off properties file declares TCP/IP endpoint 1 as ISO 8583 on that port, and is
        // removed when the JVM exits.
        File ports = File.createTempFile("cah-ports", ".properties");
        ports.deleteOnExit();
        Files.writeString(ports.toPath(), "server.tcpip.1.port=" + isoPort + "\nserver.tcpip.1.protocol=iso8583\n");
        // The nested config class is named with '$', and the file is passed to it as a URI string.
        registry.add("cnf.configFiles[com.alterel.tm.server.EndpointsDispatcher$TcpIpConfig]",
                () -> ports.toURI().toString());
    }

    /**
     * A mock user with the operator role, attached to every MockMvc request.
     */
    private static RequestPostProcessor operator() {
        return user("operator").roles("operator");
    }

    private JsonObject cadRow() throws Exception {
        for (JsonElement e : JsonParser.parseString(mvc.perform(get("/certs/cads").with(operator()))
                .andReturn().getResponse().getContentAsString()).getAsJsonArray()) {
            if (e.getAsJsonObject().get("port").getAsInt() == cad.getPort()) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    @Order(1)
    void addingCadStoresItsCertificates() throws Exception {
        mvc.perform(post("/certs/create").with(operator()).param("ip", "127.0.0.1")
                .param("port", String.valueOf(cad.getPort())).param("status", "ACTIVE").param("defaultCad", "true"))
                .andExpect(status().isOk());
        JsonObject row = cadRow();
        assertThat(row.get("status").getAsString()).isEqualTo("ACTIVE");
        // The KCV is six upper-case hex characters; loadSam copies this same value into the SAM
        // file.
        assertThat(row.get("kcvZMK").getAsString()).matches("[0-9A-F]{6}");
        // The database id keys the hash query and the buildTree call below.
        long id = row.get("id").getAsLong();
        // the X.509 root's SKI (0x21) and the ISL root's key id (0x31)
        assertThat(jdbc.queryForList("select CERT_TYPE from CAH_CAD_HASHES where CAD_ID = ?", String.class, id))
                .containsExactlyInAnyOrder("X509_ROOT", "ISL_ROOT");

        // The tree comes back as text; the test checks only that all four certificate types appear
        // in it.
        String tree = mvc.perform(post("/certs/buildTree").with(operator()).param("id", String.valueOf(id)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(tree).contains("X509_ROOT").contains("X509_RKL").contains("ISL_ROOT").contains("ISL_CAD");
        // certificateInfo needs both the certificate id and its type; the RKL id comes from the
        // CAD row, and only the x509Data object is kept.
        JsonObject info = JsonParser.parseString(mvc.perform(post("/certs/certificateInfo").with(operator())
                .param("idCert", row.get("rklCertId").getAsString()).param("typeCert", "X509_RKL"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString())
                .getAsJsonObject().getAsJsonObject("x509Data");
        assertThat(info.get("subject").getAsString()).isEqualTo("CN=CAD stand-in RKL");
        assertThat(info.get("issuer").getAsString()).isEqualTo("CN=CAD stand-in root CA");

        // the ISL CAD certificate is stored under the ISL root, which exports as hex
        long islRootId = jdbc.queryForObject("select PARENT_CERT_ISL_ID from CAH_CAD_CERT_ISL where __id__ = ?",
                Long.class, row.get("islCertId").getAsLong());
        assertThat(mvc.perform(get("/certs/exportISLCert").with(operator()).param("idCert", String.valueOf(islRootId)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString())
                .isEqualTo(HEX.formatHex(cad.getIslCertificates().getRoot()));
    }

    @Test
    @Order(2)
    void posGetsCertificateIssuedByTheCad() throws Exception {
        // queue processors are made at start for the CADs in the database: do that step again,
        // as restarting CAH after adding a CAD would
        ((InitializingBean) queueManager).afterPropertiesSet();
        // loadSam reads the KCV through cadRow, so this test needs the CAD that test 1 added.
        String samSn = loadSam();
        // A serial such as "POS123456" is at most nine characters, which fits the 15-character
        // field 42 built in issue.
        String serial = "POS" + RANDOM.nextInt(1_000_000);
        // A fresh RSA pair with the provider's default size; its public key must come back in the
        // issued certificate.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // A DER-encoded PKCS#10 request with the serial as CN, signed SHA256withRSA with the new
        // private key.
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + serial), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();

        // The KDH request names the SAM just loaded, so CAH can find it, and carries the CSR.
        Iso8583Message answer = issue(serial, true, new KDHDataField(
                new KDHDataField.SamSerialNumber(HEX.parseHex(samSn)),
                new KDHDataField.DeviceCSR(csr), new KDHDataField.DeviceCsrMac(new byte[8])));

        // "00" is the success code; refusals reach here through handleFailedResponseCode with
        // their own code.
        assertThat(answer.responseCode).isEqualTo("00");
        // Field 61 is unmarshalled with the same Field61 marshaller used to build the request.
        Field61 field61 = (Field61) Marshaller.createSingleClassMarshaller(Field61.class)
                .unmarshal(new FifoBuffer(answer.field61));
        // The certificate is expected as the first tag of the first KDH tag; any other layout
        // fails on the casts.
        KDHDataField kdh = (KDHDataField) field61.tags.get(0);
        X509Certificate issued = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(((KDHDataField.DeviceCertificate) kdh.tags.get(0)).certificate));
        // A matching public key shows the certificate was made from this CSR.
        assertThat(issued.getPublicKey()).isEqualTo(keys.getPublic());
        assertThat(issued.getIssuerX500Principal().getName()).isEqualTo("CN=CAD stand-in root CA");

        // The request log is filtered by the serial and status 0, and the JSON must name both the
        // device and the SAM serials.
        assertThat(mvc.perform(get("/api/requests").with(operator()).param("deviceSNMask", serial).param("status", "0"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString())
                .contains("\"deviceSN\":\"" + serial + "\"").contains("\"samSN\":\"" + samSn + "\"");
    }

    @Test
    @Order(3)
    void unknownSamOrMissingDeviceInfoIsRefused() throws Exception {
        // A random SAM serial that CAH has not loaded, with a 16-byte CSR.
        KDHDataField request = new KDHDataField(new KDHDataField.SamSerialNumber(randomBytes(8)),
                new KDHDataField.DeviceCSR(new byte[16]), new KDHDataField.DeviceCsrMac(new byte[8]));
        // The same request is sent twice: with field 48 CAH answers 77, and without it CAH answers
        // 30.
        assertThat(issue("POS-77", true, request).responseCode).isEqualTo("77");
        assertThat(issue("POS-30", false, request).responseCode).isEqualTo("30");
    }

    /**
     * Returns n fresh random bytes; n = 8 gives a SAM serial of 16 hex characters.
     */
    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** Imports a new SAM key with the KCV CAH read from the CAD; returns its serial number. */
    private String loadSam() throws Exception {
        // Eight random bytes give 16 upper-case hex characters; loadSam returns this exact text,
        // and the test parses it back with parseHex.
        String samSn = HEX.formatHex(randomBytes(8));
        // One semicolon-separated line: serial, a 32-hex-character key, "x", and the CAD's KCV.
        String csv = samSn + ";" + HEX.formatHex(randomBytes(16)) + ";x;" + cadRow().get("kcvZMK").getAsString() + "\n";
        // The upload part must be named samFile; the request must return 200 OK.
        mvc.perform(multipart("/api/sam").file(new MockMultipartFile("samFile", "sam.csv", "text/csv",
                csv.getBytes(StandardCharsets.UTF_8))).with(operator())).andExpect(status().isOk());
        return samSn;
    }

    /** Sends 1800/997700 to CAH's ISO port as a POS terminal does and returns CAH's answer. */
    private Iso8583Message issue(String serial, boolean withField48, KDHDataField request) throws Exception {
        // A new connector for each call; the finally block disposes of it even when the wait fails
        // or times out.
        NioSocketConnector connector = new NioSocketConnector();
        try {
            // Messages on the wire are marshalled as Iso8583Message by the Jump filters.
            Jump.addFilters(connector.getFilterChain(), Marshaller.createSingleClassMarshaller(Iso8583Message.class),
                    false, false, false);
            ClientIso8583IoHandler handler = new ClientIso8583IoHandler();
            connector.setHandler(handler);
            // Blocks until the connection attempt ends before the session is taken.
            ConnectFuture connect = connector.connect(new InetSocketAddress("127.0.0.1", isoPort));
            connect.awaitUninterruptibly();
            IoSession session = connect.getSession();

            // The KDH request is marshalled into Field61 bytes that become field 61.
            FifoBuffer field61 = new FifoBuffer();
            Marshaller.createSingleClassMarshaller(Field61.class).marshall(new Field61(request), field61);
            ClientRequestData data = new ClientRequestData(1800, 997700, 61, field61.toByteArray());
            // Left-justified and space-padded to 15 characters, so "POS-77" is sent followed by
            // nine spaces.
            data.setField(42, String.format("%-15s", serial));
            // Field 48 carries the device vendor and model; test 3 leaves it out to get the
            // missing-device-info refusal.
            if (withField48) {
                FifoBuffer field48 = new FifoBuffer();
                Marshaller.createSingleClassMarshaller(Field48.class).marshall(new Field48(
                        new Field48.DeviceVendor("Vendor"), new Field48.DeviceModel("Model")), field48);
                data.setField(48, field48.toByteArray());
            }
            // Completed by whichever callback fires first.
            CompletableFuture<Iso8583Message> answer = new CompletableFuture<>();
            handler.startDialog(session, data, new ClientSideIso8583Endpoint() {
                @Override
                public void handleReceivedMessage(IoSession s, Iso8583Message message) {
                    answer.complete(message);
                }

                @Override
                public void handleFailedResponseCode(IoSession s, String responseCode) {
                    // A refusal is turned into a message with only the response code set, so
                    // callers read responseCode the same way for success and refusal.
                    Iso8583Message refusal = new Iso8583Message();
                    refusal.responseCode = responseCode;
                    answer.complete(refusal);
                }

                @Override
                public void handleProtocolException(IoSession s, ProtocolException e, boolean awaitsFinalResponse) {
                    // A protocol error comes out of get as an ExecutionException.
                    answer.completeExceptionally(e);
                }
            });
            // Waits at most 30 seconds; after that get throws TimeoutException.
            return answer.get(30, TimeUnit.SECONDS);
        } finally {
            connector.dispose();
        }
    }
}
