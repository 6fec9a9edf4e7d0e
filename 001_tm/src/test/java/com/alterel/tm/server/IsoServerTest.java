/*
 * Starts the ISO 8583 server inside a Spring context with no web layer and has MINA clients talk
 * to it over TCP on 127.0.0.1. The start method picks a free port, writes it into a temporary
 * ports file and hands that file to the context through a property. It then registers EchoEndpoint
 * on the EndpointsDispatcher bean. Each test opens its own client session with connect.
 * Server-side protocol exceptions reach the tests through the static serverEvents queue, which the
 * endpoint fills and the tests poll.
 */
package com.alterel.tm.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.net.ApplicationProtocol;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.iso8583.ClientIso8583IoHandler;
import com.alterel.tm.common.net.iso8583.ClientRequestData;
import com.alterel.tm.common.net.iso8583.ClientSideIso8583Endpoint;
import com.alterel.tm.common.net.iso8583.IsoReplySender;
import com.alterel.tm.common.net.iso8583.ServerResponseData;
import com.alterel.tm.common.net.iso8583.ServerSideIso8583Endpoint;
import com.alterel.tm.common.stat.StatisticsCollector;
import com.alterel.tm.config.MinaSocketConfig;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.protocol.Jump;
import ru.evdebex.jump.protocol.impl.MarshalledObjectWrapper;

/**
 * The ISO 8583 server started the way the CAH application starts it: MinaSocketConfig with the port
 * table read from a settings file, and an endpoint registered through the dispatcher.
 */
class IsoServerTest {

    /**
     * Static so that stop, which runs once after all tests, can close the context that start
     * opened.
     */
    static ConfigurableApplicationContext context;
    /**
     * Set in start before the ports file is written; connect reads it for every client session.
     */
    static int port;
    /**
     * A thread-safe queue, because EchoEndpoint adds to it on server threads while a test waits on
     * it with a timed poll. It is never cleared, so an exception queued during one test would
     * still be there for the next poll in a later test.
     */
    static final BlockingQueue<Object> serverEvents = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Binding port 0 makes the operating system pick a free port. The socket is closed at once
        // so that the server can bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path ports = dir.resolve("ports.properties");
        Files.writeString(ports, "server.tcpip.1.port=" + port + "\nserver.tcpip.1.host=127.0.0.1\n"
                + "server.tcpip.1.protocol=iso8583\nserver.tcpip.1.preset=deflt\n");
        // The cnf.configFiles entry maps the name of the EndpointsDispatcher.TcpIpConfig class to
        // the URI of the ports file just written, so the value is a URI rather than a plain path.
        context = new SpringApplicationBuilder(MinaSocketConfig.class, ConfigPropertyHolder.class)
                .web(WebApplicationType.NONE)
                .properties("spring.main.allow-circular-references=true", "session.thread.count=1", "session.idle.time=30",
                        "cnf.configFiles[" + EndpointsDispatcher.TcpIpConfig.class.getName() + "]=" + ports.toUri())
                .run();
        // The endpoint is registered only after run returns, on the dispatcher bean of this
        // context, so both tests reach the same EchoEndpoint instance.
        context.getBean(EndpointsDispatcher.class).endpointRegistered(new EchoEndpoint(), null);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Builds a new connector for every call and installs the Jump filters with a marshaller for
     * Iso8583Message only, so objects are exchanged as that one class. The call blocks until the
     * connection attempt ends.
     */
    static IoSession connect(IoHandler handler) {
        NioSocketConnector connector = new NioSocketConnector();
        Jump.addFilters(connector.getFilterChain(), Marshaller.createSingleClassMarshaller(Iso8583Message.class), false, false, false);
        connector.setHandler(handler);
        return connector.connect(new InetSocketAddress("127.0.0.1", port)).awaitUninterruptibly().getSession();
    }

    @Test
    void answersClientRequest() throws Exception {
        // A queue is used because the answer arrives on a MINA thread, not on the test thread.
        BlockingQueue<Iso8583Message> answers = new LinkedBlockingQueue<>();
        ClientIso8583IoHandler handler = new ClientIso8583IoHandler();
        IoSession session = connect(handler);
        // 997700 and 61 match what EchoEndpoint returns from getProcessingCode and getDataField.
        // The ASCII bytes "ping" are expected back as "pong:ping".
        handler.startDialog(session, new ClientRequestData(1800, 997700, 61, "ping".getBytes(StandardCharsets.US_ASCII)),
                new ClientSideIso8583Endpoint() {
                    public void handleReceivedMessage(IoSession s, Iso8583Message message) {
                        answers.add(message);
                    }
                    public void handleFailedResponseCode(IoSession s, String responseCode) {
                    }
                    public void handleProtocolException(IoSession s, ProtocolException e, boolean awaits) {
                    }
                });
        // A timed poll returns null after 10 seconds rather than blocking, so a missing answer
        // fails at assertNotNull. The session is closed before the asserts, so a failing check
        // does not leave it open.
        Iso8583Message answer = answers.poll(10, TimeUnit.SECONDS);
        session.closeNow();
        assertNotNull(answer);
        assertEquals(1810, answer.msgType);
        assertEquals("00", answer.responseCode);
        assertEquals(1, answer.systemTraceNo);
        assertArrayEquals("pong:ping".getBytes(StandardCharsets.US_ASCII), answer.field61);
    }

    @Test
    void wrongStanIsAnsweredWithCode12() throws Exception {
        BlockingQueue<Iso8583Message> answers = new LinkedBlockingQueue<>();
        // A bare adapter is used instead of the dialog handler, so the test chooses every STAN
        // itself. Each received object arrives wrapped in a MarshalledObjectWrapper and is
        // unwrapped before it is queued.
        IoSession session = connect(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession s, Object message) {
                answers.add((Iso8583Message) ((MarshalledObjectWrapper) message).getObject());
            }
        });
        // first of two packets, then the second one with STAN 5 where 2 is due
        Jump.writeObject(session, request(997704, 1));
        assertEquals("00", answers.poll(10, TimeUnit.SECONDS).responseCode);
        Jump.writeObject(session, request(997706, 5));
        Iso8583Message answer = answers.poll(10, TimeUnit.SECONDS);
        session.closeNow();
        assertEquals("12", answer.responseCode);
        // Field 11 is the one request fills with the STAN. The cast assumes that the first event
        // in serverEvents is an IncorrectFieldValue.
        assertEquals(11, ((ProtocolException.IncorrectFieldValue) serverEvents.poll(10, TimeUnit.SECONDS)).getFieldId());
    }

    /**
     * Builds a 1800 message with a fresh bitmap and fields 3, 11 and 61. Field 61 holds the bytes
     * 1 and 2.
     */
    static Iso8583Message request(int processingCode, int stan) {
        Iso8583Message m = new Iso8583Message();
        m.msgType = 1800;
        m.bitmap = new Iso8583Message.Bitmap();
        m.setField(3, processingCode);
        m.setField(11, stan);
        m.setField(61, new byte[]{1, 2});
        return m;
    }

    /** Answers "pong:" followed by the request's field 61. */
    static class EchoEndpoint implements ServerSideIso8583Endpoint {
        /**
         * Decodes field 61 as US-ASCII and prefixes it with "pong:", so "ping" becomes
         * "pong:ping". The reply is sent through the session's handler, which must implement
         * IsoReplySender or the cast throws. A ProtocolException thrown while sending is queued in
         * serverEvents.
         */
        public void handleClientRequest(IoSession session, Iso8583Message message) {
            byte[] data = ("pong:" + new String(message.field61, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
            try {
                ((IsoReplySender) session.getHandler()).sendSuccessResponse(session, new ServerResponseData(61, data));
            } catch (ProtocolException e) {
                serverEvents.add(e);
            }
        }
        public void handleProtocolException(IoSession session, ProtocolException cause) {
            serverEvents.add(cause);
        }
        public void handleClientConnected(IoSession session) {
        }
        public void handleDialogStart(IoSession session, Iso8583Message initialMessage) {
        }
        public void handleFailedResponseCode(IoSession session, String responseCode) {
        }
        public void handleResponseProcess(IoSession session, int outboundPacketNr, int totalPackets) {
        }
        public void dialogFinished(IoSession session) {
        }
        /**
         * From here on, each method returns a fixed value or does nothing. Only getDataField and
         * getProcessingCode carry numbers that the client test repeats.
         */
        public boolean isIncludeDateTime() {
            return false;
        }
        public int getDataField() {
            return 61;
        }
        public int getProcessingCode() {
            return 997700;
        }
        public int getMessageType() {
            return 0;
        }
        public boolean isRequireResponseCodeFromClient() {
            return false;
        }
        public ApplicationProtocol getEndpointProtocol() {
            return ApplicationProtocol.iso8583;
        }
        public String getName() {
            return "echo";
        }
        public StatisticsCollector getStatisticsCollector() {
            return null;
        }
        public void endpointRegistered() {
        }
        public void endpointUnregistered() {
        }
    }
}
