/*
 * STAND-IN for a CAD device (the certificate authority device CAH talks to), which is not rebuilt.
 * It lets CAH's CAD jobs run: it listens for CAH's ISO 8583 requests (MTI 1800, jump framing) and
 * answers them with the project's own message classes (Iso8583Message, Field61, KDHDataField) and
 * server handler (ServerIso8583IoHandler, which also does the packet chaining of long fields).
 * At start it makes, and loses at exit: an RSA root CA (self-signed, its AKI its own SKI), a child
 * certificate signed by the root, an ISL root certificate and an ISL CAD certificate signed by the
 * ISL root (see IslCertificates), and a triple-DES key whose check value is its KCV.
 *   997600 ping          -> RC 00
 *   997800 certificates  -> RC 00, field 61 = FF10 { 1C KCV, 01 child, 01 root, 21 root SKI,
 *                           11 ISL root, 11 ISL CAD, 31 ISL root key id }
 *   997700 issue relay   -> each PKCS#10 CSR (DER) sent with its MAC (04+05, 0C+0D) is signed by
 *                           the root CA: RC 00, field 61 = FF10 { 01 / 0E issued certificate }.
 *                           No SAM serial number or cryptogram, no CSR with its MAC, or a CSR that
 *                           does not parse or verify -> RC 30, and the connection is closed.
 * The MAC and the SAM cryptogram are only required to be present: the device's SAM key scheme is
 * not in the project, so the stand-in does not check them.
 * Start: java -jar stubs/cad/target/cad-1.0.0-exec.jar <port>
 */
package com.alterel.tm.stubs.cad;

import com.alterel.tm.common.iso.Field61;
import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.kdh.KDHResponseCodes;
import com.alterel.tm.common.net.ApplicationProtocol;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.iso8583.ServerIso8583IoHandler;
import com.alterel.tm.common.net.iso8583.ServerResponseData;
import com.alterel.tm.common.net.iso8583.ServerSideIso8583Endpoint;
import com.alterel.tm.common.stat.NullStatCollector;
import com.alterel.tm.common.stat.StatisticsCollector;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.buffer.HexUtils;
import ru.evdebex.jump.protocol.Jump;
import ru.evdebex.jump.protocol.JumpLogger;

public class CadStandIn implements Closeable {

    public static final int PROCESSING_CODE_PING = 997600;
    public static final int PROCESSING_CODE_ISSUE = 997700;
    public static final int PROCESSING_CODE_CERTIFICATES = 997800;

    private static final Logger logger = LoggerFactory.getLogger(CadStandIn.class);
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private final SecureRandom random = new SecureRandom();
    private final JcaX509ExtensionUtils extensionUtils;
    private final KeyPair rootKeys;
    private final X509Certificate root;
    private final X509Certificate child;
    private final IslCertificates isl;
    private final byte[] kcv;
    private final Marshaller field61Marshaller = Marshaller.createSingleClassMarshaller(Field61.class);
    private final ServerIso8583IoHandler handler = new ServerIso8583IoHandler();
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar cad-1.0.0-exec.jar <port>");
            System.exit(2);
        }
        // the stand-in's own runs log at INFO; frame dumps are DEBUG
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME))
                .setLevel(ch.qos.logback.classic.Level.INFO);
        CadStandIn cad = new CadStandIn(Integer.parseInt(args[0]));
        System.out.printf("CAD stand-in listening on port %d, KCV %s, root SKI %s, ISL root key id %s%n",
                cad.getPort(), HexUtils.toHex(cad.kcv), HexUtils.toHex(cad.rootKeyIdentifier()),
                HexUtils.toHex(cad.isl.getRootKeyId()));
    }

    /** Makes the keys and certificates, then listens on port (0 picks a free one). */
    public CadStandIn(int port) throws IOException, GeneralSecurityException {
        try {
            extensionUtils = new JcaX509ExtensionUtils();
            KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
            rsa.initialize(2048, random);
            rootKeys = rsa.generateKeyPair();
            KeyPair childKeys = rsa.generateKeyPair();
            long now = System.currentTimeMillis();
            X500Name rootName = new X500Name("CN=CAD stand-in root CA");
            root = sign(rootName, rootName, subjectPublicKeyInfo(rootKeys.getPublic()), true,
                    new Date(now - DAY), new Date(now + 3650 * DAY));
            child = sign(new X500Name("CN=CAD stand-in RKL"), rootName, subjectPublicKeyInfo(childKeys.getPublic()),
                    false, new Date(now - DAY), new Date(now + 1825 * DAY));
        } catch (OperatorCreationException | CertIOException e) {
            throw new GeneralSecurityException(e);
        }
        isl = new IslCertificates(random);
        KeyGenerator des = KeyGenerator.getInstance("DESede");
        des.init(random);
        SecretKey mmk = des.generateKey();
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, mmk);
        kcv = Arrays.copyOf(cipher.doFinal(new byte[8]), 3);

        for (int code : new int[] {PROCESSING_CODE_PING, PROCESSING_CODE_ISSUE, PROCESSING_CODE_CERTIFICATES}) {
            handler.addServerEndpoint(new Endpoint(code));
        }
        Jump.addFilters(acceptor.getFilterChain(), Marshaller.createSingleClassMarshaller(Iso8583Message.class),
                false, false, false);
        Jump.addLogger(acceptor.getFilterChain(), new JumpLogger(logger));
        acceptor.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, 60);
        acceptor.setHandler(handler);
        acceptor.setReuseAddress(true);
        acceptor.bind(new InetSocketAddress(port));
    }

    public int getPort() {
        return acceptor.getLocalAddress().getPort();
    }

    /** The ISL certificates and the ISL root key id this stand-in sends. */
    public IslCertificates getIslCertificates() {
        return isl;
    }

    @Override
    public void close() {
        acceptor.unbind();
        acceptor.dispose();
    }

    private byte[] rootKeyIdentifier() {
        return extensionUtils.createSubjectKeyIdentifier(rootKeys.getPublic()).getKeyIdentifier();
    }

    private static SubjectPublicKeyInfo subjectPublicKeyInfo(PublicKey key) {
        return SubjectPublicKeyInfo.getInstance(key.getEncoded());
    }

    /** A certificate for subject's key, signed by the root key, with SKI and AKI (the root's SKI). */
    private X509Certificate sign(X500Name subject, X500Name issuer, SubjectPublicKeyInfo key, boolean ca,
            Date notBefore, Date notAfter) throws OperatorCreationException, CertIOException, GeneralSecurityException {
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, new BigInteger(63, random),
                notBefore, notAfter, subject, key)
                .addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(key))
                .addExtension(Extension.authorityKeyIdentifier, false,
                        extensionUtils.createAuthorityKeyIdentifier(rootKeys.getPublic()))
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(rootKeys.getPrivate())));
    }

    private KDHDataField answer(int processingCode, Iso8583Message request) throws Refusal {
        switch (processingCode) {
            case PROCESSING_CODE_PING:
                return null;
            case PROCESSING_CODE_CERTIFICATES:
                try {
                    return new KDHDataField(new KDHDataField.KcvMMK(kcv),
                            new KDHDataField.DeviceCertificate(child.getEncoded()),
                            new KDHDataField.DeviceCertificate(root.getEncoded()),
                            new KDHDataField.X509RootCertHash(rootKeyIdentifier()),
                            // root first: CAH opens the CAD certificate with the root read before it
                            new KDHDataField.EmvCertificate(isl.getRoot()),
                            new KDHDataField.EmvCertificate(isl.getCad()),
                            new KDHDataField.IslRootCertHash(isl.getRootKeyId()));
                } catch (GeneralSecurityException e) {
                    throw new Refusal(KDHResponseCodes.RC_SYSTEM_ERROR, e.getMessage());
                }
            default:
                return issue(readKdhField(request));
        }
    }

    private KDHDataField readKdhField(Iso8583Message request) throws Refusal {
        if (request.field61 == null) {
            throw new Refusal(KDHResponseCodes.RC_INCORRECT_REQUEST, "no field 61");
        }
        try {
            Field61 field61 = (Field61) field61Marshaller.unmarshal(new FifoBuffer(request.field61));
            for (Object tag : field61.tags) {
                if (tag instanceof KDHDataField) {
                    return (KDHDataField) tag;
                }
            }
        } catch (JumpException e) {
            throw new Refusal(KDHResponseCodes.RC_INCORRECT_REQUEST, "field 61 does not parse: " + e.getMessage());
        }
        throw new Refusal(KDHResponseCodes.RC_INCORRECT_REQUEST, "no FF10 tag in field 61");
    }

    /** Signs each CSR that came with its MAC; the answer holds the issued certificates. */
    private KDHDataField issue(KDHDataField request) throws Refusal {
        byte[] samSerialNumber = null, cryptogramm = null, deviceCsr = null, deviceMac = null, sslCsr = null, sslMac = null;
        for (Object tag : request.tags) {
            if (tag instanceof KDHDataField.SamSerialNumber) {
                samSerialNumber = ((KDHDataField.SamSerialNumber) tag).serialNumber;
            } else if (tag instanceof KDHDataField.SamMacCryptogramm) {
                cryptogramm = ((KDHDataField.SamMacCryptogramm) tag).cryptogramm;
            } else if (tag instanceof KDHDataField.DeviceCSR) {
                deviceCsr = ((KDHDataField.DeviceCSR) tag).csr;
            } else if (tag instanceof KDHDataField.DeviceCsrMac) {
                deviceMac = ((KDHDataField.DeviceCsrMac) tag).mac;
            } else if (tag instanceof KDHDataField.SslCSR) {
                sslCsr = ((KDHDataField.SslCSR) tag).csr;
            } else if (tag instanceof KDHDataField.SslCsrMac) {
                sslMac = ((KDHDataField.SslCsrMac) tag).mac;
            }
        }
        if (samSerialNumber == null || cryptogramm == null) {
            throw new Refusal(KDHResponseCodes.RC_INCORRECT_REQUEST, "no SAM serial number (0A) or cryptogram (0B)");
        }
        KDHDataField answer = new KDHDataField();
        if (deviceCsr != null && deviceMac != null) {
            answer.tags.add(new KDHDataField.DeviceCertificate(issue(deviceCsr)));
        }
        if (sslCsr != null && sslMac != null) {
            answer.tags.add(new KDHDataField.SslCertificate(issue(sslCsr)));
        }
        if (answer.tags.isEmpty()) {
            throw new Refusal(KDHResponseCodes.RC_INCORRECT_REQUEST, "no X.509 CSR with its MAC (04+05 or 0C+0D)");
        }
        logger.info("Issued {} certificate(s) for SAM {}", answer.tags.size(), HexUtils.toHex(samSerialNumber));
        return answer;
    }

    /** DER of a one-year certificate (at most the root's) for the key and subject of a verified CSR. */
    private byte[] issue(byte[] csrDer) throws Refusal {
        PKCS10CertificationRequest csr;
        try {
            csr = new PKCS10CertificationRequest(csrDer);
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                throw new Refusal(KDHResponseCodes.RC_INCORRECT_REQUEST, "CSR signature does not verify");
            }
        } catch (Refusal e) {
            throw e;
        } catch (Exception e) {
            throw new Refusal(KDHResponseCodes.RC_INCORRECT_REQUEST, "CSR does not parse: " + e.getMessage());
        }
        long now = System.currentTimeMillis();
        Date notAfter = new Date(Math.min(now + 365 * DAY, root.getNotAfter().getTime()));
        try {
            return sign(csr.getSubject(), X500Name.getInstance(root.getSubjectX500Principal().getEncoded()),
                    csr.getSubjectPublicKeyInfo(), false, new Date(now - 60000), notAfter).getEncoded();
        } catch (Exception e) {
            throw new Refusal(KDHResponseCodes.RC_SYSTEM_ERROR, "signing failed: " + e.getMessage());
        }
    }

    /** A request the stand-in does not serve, answered with an error response code. */
    private static class Refusal extends Exception {
        final String responseCode;

        Refusal(String responseCode, String reason) {
            super(reason);
            this.responseCode = responseCode;
        }
    }

    /** One processing code served through the project's ISO 8583 server handler. */
    private class Endpoint implements ServerSideIso8583Endpoint {
        private final int processingCode;
        private final StatisticsCollector statisticsCollector = new NullStatCollector();

        Endpoint(int processingCode) {
            this.processingCode = processingCode;
        }

        @Override
        public void handleClientRequest(IoSession session, Iso8583Message message) {
            try {
                KDHDataField answer = answer(processingCode, message);
                byte[] data = null;
                if (answer != null) {
                    FifoBuffer buf = new FifoBuffer();
                    field61Marshaller.marshall(new Field61(answer), buf);
                    data = buf.toByteArray();
                }
                handler.sendSuccessResponse(session, new ServerResponseData(61, data));
            } catch (Refusal e) {
                logger.warn("Request {} refused with {}: {}", processingCode, e.responseCode, e.getMessage());
                handler.sendErrorResponse(session, e.responseCode);
                session.closeOnFlush();
            } catch (JumpException | ProtocolException e) {
                logger.error("Cannot answer request " + processingCode, e);
                session.closeNow();
            }
        }

        @Override
        public void handleClientConnected(IoSession session) {
        }

        @Override
        public void handleDialogStart(IoSession session, Iso8583Message initialMessage) {
        }

        @Override
        public void handleFailedResponseCode(IoSession session, String responseCode) {
            logger.warn("CAH answered {}", responseCode);
        }

        @Override
        public void handleProtocolException(IoSession session, ProtocolException cause) {
            logger.warn("Protocol error with {}: {}", session.getRemoteAddress(), cause.getMessage());
        }

        @Override
        public void handleResponseProcess(IoSession session, int outboundPacketNr, int totalPackets) {
        }

        @Override
        public void dialogFinished(IoSession session) {
        }

        @Override
        public boolean isIncludeDateTime() {
            return false;
        }

        @Override
        public int getDataField() {
            return 61;
        }

        @Override
        public int getProcessingCode() {
            return processingCode;
        }

        @Override
        public int getMessageType() {
            return 0;
        }

        @Override
        public boolean isRequireResponseCodeFromClient() {
            return false;
        }

        @Override
        public ApplicationProtocol getEndpointProtocol() {
            return ApplicationProtocol.iso8583;
        }

        @Override
        public String getName() {
            return "CAD stand-in " + processingCode;
        }

        @Override
        public StatisticsCollector getStatisticsCollector() {
            return statisticsCollector;
        }

        @Override
        public void endpointRegistered() {
        }

        @Override
        public void endpointUnregistered() {
        }
    }
}
