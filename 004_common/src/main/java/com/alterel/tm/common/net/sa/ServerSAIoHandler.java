/*
 * Runs the server side of the SA framed protocol over Apache MINA sessions. On connect it sends
 * ENQ, then reassembles STX/length/body/CRC frames, answers each with ACK or NAK and hands each
 * decoded SAMessage to an endpoint. All per-connection state lives in session attributes, so one
 * handler serves many sessions: the phase, the ENQ retry count, the ACK and CRC flags, the receive
 * buffer and the last sent message. The endpoint is chosen on the first frame and stored on the
 * session. Replies go out through sendMessage, and reader-idle timeouts in sessionIdle enforce
 * each wait.
 */
package com.alterel.tm.common.net.sa;

import com.alterel.tm.common.net.NetworkProtocol;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.ServerSideEndpoint;
import com.alterel.tm.common.net.trace.TraceLogger;
import com.alterel.tm.common.net.trace.TraceMessage;
import com.alterel.tm.common.sa.SAMessage;
import com.alterel.tm.common.sa.SaCRC16;
import com.alterel.tm.common.stat.StatSubject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;

public class ServerSAIoHandler extends IoHandlerAdapter implements SAReplySender {
    /**
     * Per-session protocol phase stored under ATTRIBUTE_SESSION_STATE; messageReceived and
     * sessionIdle branch on it, and sendMessage moves it to waitAck or waitMessage.
     */
    private enum HandlerState {
        enqClient,          // Waiting for response to our ENQ
        waitAck,            // Waiting for ACK
        waitMessage         // Waiting for message
    }

    // Preset strings by port and host address of client
    private Map<Integer, Map<String, String>> portPresets = new HashMap<>();

    /**
     * Session attribute keys. sessionClosed reads both public keys; within this class only
     * exceptionCaught sets the result, to FALSE, and nothing here sets the start time.
     */
    protected static final String ATTRIBUTE_LISTENER = "com.alterel.tm.listener";
    public static final String ATTRIBUTE_SESSION_RESULT = "com.alterel.tm.session.result";
    protected static final String ATTRIBUTE_SESSION_STATE = "com.alterel.tm.session.sa.state";
    protected static final String ATTRIBUTE_ENQ_COUNTER = "com.alterel.tm.session.sa.enq_retry";
    protected static final String ATTRIBUTE_USE_ACK = "com.alterel.tm.session.sa.use_ack";
    protected static final String ATTRIBUTE_USE_CRC = "com.alterel.tm.session.sa.use_crc";
    protected static final String ATTRIBUTE_RECEIVE_BUFFER = "com.alterel.tm.session.sa.buffer";
    public static final String ATTR_SESSION_START_TIME = "com.alterel.tm.clas.iop.sa.session.startTime";
    protected static final String ATTRIBURE_LAST_MESSAGE = "com.alterel.tm.sa.session.lastMessage";

    /**
     * Protocol-specific statistics, each chained to the matching ServerSideEndpoint subject; they
     * are reported only through reportNetworkValue, which needs a bound listener with a statistics
     * collector.
     */
    private static StatSubject statConnections =
            new StatSubject("net.connections.sa", ServerSideEndpoint.statConnections);
    private static StatSubject statRPS =
            new StatSubject("net.rps.sa", ServerSideEndpoint.statRPS);
    private static StatSubject statSessionTime =
            new StatSubject("dialogs.time.sa", ServerSideEndpoint.statSessionTime);
    private static StatSubject statDialogsSuccess =
            new StatSubject("dialogs.success.sa", ServerSideEndpoint.statDialogsSuccess);
    private static StatSubject statDialogsFailed =
            new StatSubject("dialogs.error.sa", ServerSideEndpoint.statDialogsFailed);

    protected static final int FIRST_MSG_TIMEOUT = 4;       // 4 seconds to receive first message from client
    protected static final int ENQ_RETRIES = 4;             // 4 attempts to get a response to our ENQ
    /**
     * Fallback reader-idle timeouts in seconds, the unit of MINA's setReaderIdleTime. They are
     * used before a listener is bound or when the listener returns zero or less.
     */
    private static final int DEFAULT_TIMEOUT = 30;
    private static final int DEFAULT_ACK_TIMEOUT = 10;

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Candidate endpoints, guarded by this handler's lock; processMessage scans them in insertion
     * order and the first that accepts a session's first message wins.
     */
    private List<ServerSideSAEndpoint> endpoints = new ArrayList<>();

    /**
     * A single marshaller shared by all sessions, used both to encode replies and to decode
     * requests.
     */
    private Marshaller marshaller = Marshaller.createSingleClassMarshaller(SAMessage.class);

    private SAMessage lastMessage;

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        super.sessionCreated(session);

        // Sessions start expecting the answer to ENQ, with ACK and CRC on; an endpoint can switch
        // either off through setUseAck or setUseCrc. The receive buffer lives across
        // messageReceived calls, so frames split over several reads are reassembled.
        session.setAttribute(ATTRIBUTE_ENQ_COUNTER, 0);
        session.setAttribute(ATTRIBUTE_SESSION_STATE, HandlerState.enqClient);
        session.setAttribute(ATTRIBUTE_USE_ACK, true);
        session.setAttribute(ATTRIBUTE_USE_CRC, true);
        session.setAttribute(ATTRIBUTE_RECEIVE_BUFFER, IoBuffer.allocate(2*32775));
        session.setAttribute(ATTRIBURE_LAST_MESSAGE, new SAMessageBuffer());
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        HandlerState hs = (HandlerState) session.getAttribute(ATTRIBUTE_SESSION_STATE);

        // Only reader idleness matters; the idle time is set to the value for the current wait
        // each time the phase changes.
        if (status == IdleStatus.READER_IDLE) {
            if (hs == HandlerState.enqClient) {
                // No response to our ENQ
                int enqRetry = (Integer) session.getAttribute(ATTRIBUTE_ENQ_COUNTER);

                // With ENQ_RETRIES 4 and the 4-second first timeout, idle events 1 to 3 each
                // re-send ENQ and the fourth throws, so a silent client is dropped about 16
                // seconds after connect. MINA passes the thrown exception to exceptionCaught,
                // which closes the session.
                enqRetry++;
                session.setAttribute(ATTRIBUTE_ENQ_COUNTER, enqRetry);
                if (enqRetry >= ENQ_RETRIES) {
                    throw new ProtocolException.TimeoutException("Client doesn't respond for ENQ. Closing connection");
                } else {
                    session.write(IoBuffer.wrap(new byte[] { (byte)0x05 }));
                }
            } else if (hs == HandlerState.waitMessage) {
                // Timed out while waiting for request from client
                throw new ProtocolException.TimeoutException("Timed out while waiting for terminal request");
            } else if (hs == HandlerState.waitAck) {
                // Timed out while waiting for ACK from client
                throw new ProtocolException.TimeoutException("Timed out while waiting for ACK");
            }
        }
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        logger.info("Client {} was connected with SA protocol", session.getRemoteAddress());

        // Send ENQ to the client right after connect
        session.write(IoBuffer.wrap(new byte[] { (byte)0x05 }));    // ENQ
        // This short timeout holds only until data arrives; messageReceived then switches to the
        // client or ACK timeout.
        session.getConfig().setReaderIdleTime(FIRST_MSG_TIMEOUT);
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        logger.warn("Exception caught in session with " + session.getRemoteAddress(), cause);
        // Marks the dialog as failed so that sessionClosed counts it in statDialogsFailed.
        session.setAttribute(ATTRIBUTE_SESSION_RESULT, Boolean.FALSE);

        ServerSideSAEndpoint listener = getListener(session);

        // No frame has bound an endpoint yet, so there is nobody to notify and the connection is
        // dropped at once.
        if (listener == null) {
            session.close(true);
            return;
        }

        // Protocol errors close only after pending writes are flushed, so an already queued reply
        // still goes out. Other exceptions are wrapped for the endpoint and close the session
        // immediately.
        if (cause instanceof ProtocolException) {
            listener.handleProtocolException(session, (ProtocolException)cause);
            session.close(false);
        } else {
            listener.handleProtocolException(session, new ProtocolException(cause.getMessage(), cause));
            session.close(true);
        }
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        ServerSideSAEndpoint listener = getListener(session);

        if (listener != null) {
            listener.handleClientDisconnected(session);
        }

        // Session duration is reported only when a start time in milliseconds was stored under
        // ATTR_SESSION_START_TIME.
        if (session.getAttribute(ATTR_SESSION_START_TIME) != null) {
            reportNetworkValue(session, statSessionTime, System.currentTimeMillis() - (Long)session.getAttribute(ATTR_SESSION_START_TIME));
        }

        // A missing result attribute counts as neither success nor failure.
        if (session.getAttribute(ATTRIBUTE_SESSION_RESULT) == Boolean.TRUE) {
            reportNetworkValue(session, statDialogsSuccess, 1);
        } else if (session.getAttribute(ATTRIBUTE_SESSION_RESULT) == Boolean.FALSE) {
            reportNetworkValue(session, statDialogsFailed, 1);
        }

        // Balances the +1 made in processMessage when the listener was bound. For a session that
        // never got a listener, reportNetworkValue reports nothing, so the count stays even.
        reportNetworkValue(session, statConnections, -1);
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        IoBuffer buffer = (IoBuffer) session.getAttribute(ATTRIBUTE_RECEIVE_BUFFER);

        // Appends the new bytes after any leftover from the previous call, then flips so the loop
        // reads from the oldest unparsed byte. The compact at the end keeps an incomplete frame
        // for the next call.
        buffer.put((IoBuffer) message);
        buffer.flip();
        while (buffer.limit() > buffer.position()) {
            HandlerState hs = (HandlerState) session.getAttribute(ATTRIBUTE_SESSION_STATE);
            boolean useACK = (Boolean) session.getAttribute(ATTRIBUTE_USE_ACK);

            // Prefetch count of received data is more than 1. We should resolve state first
            if (hs == HandlerState.waitAck) {
                // In waitAck a single byte is consumed. NAK triggers a resend of the stored
                // message and is fatal when ACK mode is off. ACK moves the session to waitMessage
                // with the client timeout and clears the resend counter. Any other byte is a
                // protocol error.
                byte b = buffer.get();

                if (b == 0x15) {        // NAK
                    if (!useACK) {
                        throw new ProtocolException("NAK received");
                    }

                    resendMessage(session);
                    continue;
                }

                if (b != 0x06) {        // ACK
                    throw new ProtocolException("Unexpected data from client. ACK is expected");
                }

                session.setAttribute(ATTRIBUTE_SESSION_STATE, HandlerState.waitMessage);
                session.getConfig().setReaderIdleTime(getClientTimeout(session));

                ((SAMessageBuffer)session.getAttribute(ATTRIBURE_LAST_MESSAGE)).resetCounter();
                continue;
            } else if (hs == HandlerState.enqClient) {
                // Any data after our ENQ counts as the answer, and the same bytes are parsed as
                // the first frame, so the reply must begin with STX.
                session.setAttribute(ATTRIBUTE_SESSION_STATE, HandlerState.waitMessage);
            }

            session.getConfig().setReaderIdleTime(getClientTimeout(session));

            // Need at least STX and two length bytes
            if (buffer.limit() - buffer.position() < 3) {
                // No bytes of this frame were consumed yet, so breaking leaves them for the next
                // call.
                break;
            }

            buffer.mark();
            byte stx = buffer.get();

            if (stx != 0x02) {          // STX
                throw new ProtocolException("STX expected");
            }

            // The length is little-endian, low byte first: bytes 02 05 01 give len = 5 + (1 << 8)
            // = 261 body bytes, plus 2 CRC bytes when CRC is on.
            int len = buffer.getUnsigned();
            len += buffer.getUnsigned() << 8;

            boolean useCrc = (Boolean) session.getAttribute(ATTRIBUTE_USE_CRC);

            if (buffer.limit() - buffer.position() < len + (useCrc ? 2 : 0)) {
                // Rewinds to the STX saved by mark so the whole header is parsed again once the
                // rest of the frame arrives.
                buffer.reset();
                break;
            }

            // Copies exactly len body bytes into a buffer of that size; processMessage unmarshals
            // the whole backing array of this copy.
            IoBuffer subBuffer = IoBuffer.allocate(len);
            byte [] bufferArray = buffer.array();
            subBuffer.put(bufferArray, buffer.position(), len);
            subBuffer.compact();

            // With ACK off no CRC is checked and nothing is acknowledged; expected CRC bytes are
            // still skipped below.
            if (useACK) {
                // The copy starts at the frame's STX, so the CRC covers STX, length, body and CRC.
                // The CRC over a frame that
                // includes its own CRC comes out as 0 when the frame is intact.
                byte[] forCRC = Arrays.copyOfRange(bufferArray, buffer.position() - 3,
                        buffer.position() + len + (useCrc ? 2 : 0));

                if (!useCrc || SaCRC16.calcCRC(forCRC) == 0) {
                    // Message is fine. CRC is correct. Let's send ACK and continue
                    session.write(IoBuffer.wrap(new byte[]{0x06}));
                } else {
                    // We have CRC error. Let's ask client to repeat whole message.
                    session.write(IoBuffer.wrap(new byte[]{0x15}));
                    // After a NAK the bad frame is skipped, and the loop goes on with any data
                    // after it.
                    buffer.skip(len + 2);
                    continue;
                }
            }

            // Moves past the body and any CRC so the next iteration starts at the following frame.
            buffer.skip(len);
            if (useCrc) {
                buffer.skip(2);
            }

            processMessage(session, subBuffer);
        }

        buffer.compact();
    }

    /**
     * Resends the stored last message while the counter returned by incrementCounter stays below
     * 3, otherwise fails the dialog. An ACK resets the counter, so the limit applies to each
     * message.
     */
    private void resendMessage(IoSession session) throws ProtocolException {
        if (((SAMessageBuffer)session.getAttribute(ATTRIBURE_LAST_MESSAGE)).incrementCounter() < 3) {
            sendMessage(session, ((SAMessageBuffer) session.getAttribute(ATTRIBURE_LAST_MESSAGE)).getSAMessage());
        } else {
            throw new ProtocolException("NAK received");
        }
    }

    @Override
    public void sendMessage(IoSession session, SAMessage message) throws ProtocolException {
        if (message == null) {
            throw new IllegalArgumentException("Null message");
        }

        FifoBuffer buffer = new FifoBuffer();

        try {
            marshaller.marshall(message, buffer);
        } catch (JumpException e) {
            throw new ProtocolException("Message marshalling error", e);
        }

        boolean useCrc = (Boolean) session.getAttribute(ATTRIBUTE_USE_CRC);

        // Frame layout: STX, length low byte, length high byte, body, then the CRC high byte
        // first. The body must fit the two length bytes, so at most 65535 bytes.
        IoBuffer ioBuffer = IoBuffer.allocate(3 + buffer.size() + (useCrc ? 2 : 0));
        int crc = 0;

        if (useCrc) {
            // The CRC is accumulated byte by byte from a seed of 0 over STX, both length bytes and
            // the body, the span that precedes the CRC on the receiving side.
            crc = SaCRC16.calcCRC((byte) 0x02, 0);
            crc = SaCRC16.calcCRC((byte) (buffer.size() & 0xFF), crc);
            crc = SaCRC16.calcCRC((byte) (buffer.size() >> 8), crc);

            for (int i = 0; i < buffer.size(); i++) {
                crc = SaCRC16.calcCRC(buffer.get(i), crc);
            }
        }

        ioBuffer.put((byte) 0x02);      // STX
        ioBuffer.put((byte) (buffer.size() & 0xFF));
        ioBuffer.put((byte) (buffer.size() >> 8));
        ioBuffer.put(buffer.toByteArray());
        if (useCrc) {
            ioBuffer.put((byte) (crc >> 8));
            ioBuffer.put((byte) (crc & 0xFF));
        }
        ioBuffer.flip();

        session.write(ioBuffer);

        // After message is sent we would go in wait-ACK state
        if ((Boolean) session.getAttribute(ATTRIBUTE_USE_ACK)) {
            // In ACK mode the message is kept for resendMessage and the ACK timeout applies;
            // otherwise the session waits directly for the next request.
            session.setAttribute(ATTRIBUTE_SESSION_STATE, HandlerState.waitAck);
            session.getConfig().setReaderIdleTime(getACKTimeout(session));
            ((SAMessageBuffer)session.getAttribute(ATTRIBURE_LAST_MESSAGE)).insert(message);
        } else {
            session.setAttribute(ATTRIBUTE_SESSION_STATE, HandlerState.waitMessage);
            session.getConfig().setReaderIdleTime(getClientTimeout(session));
        }

        logSAMessageTags(session, "Sent SA message", message);
    }

    private void processMessage(IoSession session, IoBuffer buffer) throws ProtocolException {
        // Every complete frame that gets here counts toward requests per second, even if parsing
        // then fails.
        reportNetworkValue(session, statRPS, 1);

        try {
            SAMessage message = (SAMessage) marshaller.unmarshal(new FifoBuffer(buffer.array()));

            logSAMessageTags(session, "Received SA message", message);

            ServerSideSAEndpoint listener = getListener(session);

            // Frames after the first go straight to the endpoint bound on the session.
            if (listener != null) {
                listener.handleClientRequest(session, message);
            } else {
                // Locks the same monitor as addEndpoint and removeEndpoint so the list cannot
                // change during the scan.
                synchronized (this) {
                    for (ServerSideSAEndpoint e : endpoints) {
                        if (e.isSuitableEndpoint(session, message)) {
                            listener = e;
                            break;
                        }
                    }
                }

                if (listener == null) {
                    throw new ProtocolException("Couldn't find suitable endpoint for session handling");
                }

                // The listener is bound before reporting, because reportNetworkValue needs it;
                // from then on timeouts also come from this endpoint.
                session.setAttribute(ATTRIBUTE_LISTENER, listener);
                reportNetworkValue(session, statConnections, 1);

                listener.handleClientConnected(session);
                listener.handleClientRequest(session, message);
            }

        }
        catch (JumpException e) {
            throw new ProtocolException("Couldn't parse SA message: " + e.getMessage(), e);
        }
    }


    /**
     * Builds trace text listing each non-null JumpTag-annotated field of the message as tag, name
     * and value; byte arrays are shown only by length.
     */
    private void logSAMessageTags(IoSession session, String title, SAMessage message) {
        StringBuilder msg = new StringBuilder("------- ");

        msg.append(title);
        msg.append(" -------\n");

        for (Field f: message.getClass().getDeclaredFields()) {
            try {
                JumpTag aTag = f.getAnnotation(JumpTag.class);

                if (aTag == null) {
                    continue;
                }

                // A field that cannot be read throws IllegalAccessException and is skipped by the
                // empty catch below.
                Object v = f.get(message);

                if (v != null) {
                    msg.append("[ ");
                    msg.append(aTag.value());
                    msg.append(" ");
                    msg.append(f.getName());
                    msg.append("] = '");

                    if (v instanceof String) {
                        msg.append((String)v);
                    } else if (v instanceof byte[]) {
                        msg.append("*** Data length ").append(((byte[])v).length).append(" ***");
                    } else {
                        msg.append(v);
                    }

                    msg.append("'\n");
                }
            } catch (IllegalAccessException e) {
            }
        }

        msg.append("----------------------------");

        TraceMessage.StringData traceMsg = new TraceMessage.StringData(new Date().getTime(),
                msg.toString());

        TraceLogger traceLogger = (TraceLogger) session.getAttribute("com.alterel.tm.common.trace.logger");
        Long sessionId = (Long) session.getAttribute("com.alterel.tm.common.trace.sessionId");
        List unlogged = (List<TraceMessage.BaseTraceMessage>) session.getAttribute("com.alterel.tm.common.trace.unlogged");

        // A pending unlogged list takes precedence. Without it, the message goes to the trace
        // logger only when a session id exists; otherwise it is dropped.
        if (unlogged != null) {
            unlogged.add(traceMsg);
        } else if (sessionId != null) {
            traceLogger.traceMessage(sessionId, new TraceMessage(traceMsg));
        }
    }


    /**
     * Reports nothing until an endpoint is bound, or when that endpoint has no collector; values
     * are always filed under the tcpip protocol.
     */
    private void reportNetworkValue(IoSession session, StatSubject subject, long value) {
        ServerSideSAEndpoint listener = getListener(session);

        if ((listener!=null) && (listener.getStatisticsCollector()) != null) {
            listener.getStatisticsCollector().reportNetworkValue(NetworkProtocol.tcpip, subject, value);
        }
    }

    /**
     * An endpoint returning 0 or -5 gives DEFAULT_TIMEOUT, 30; returning 15 gives 15. Before a
     * listener is bound the default applies.
     */
    private int getClientTimeout(IoSession session) {
        ServerSideSAEndpoint listener = getListener(session);

        if (listener == null) {
            return DEFAULT_TIMEOUT;
        }

        int timeout = listener.getClientTimeout();
        return (timeout > 0) ? timeout : DEFAULT_TIMEOUT;
    }

    /**
     * Same fallback rule as getClientTimeout, with DEFAULT_ACK_TIMEOUT of 10 seconds.
     */
    private int getACKTimeout(IoSession session) {
        ServerSideSAEndpoint listener = getListener(session);

        if (listener == null) {
            return DEFAULT_ACK_TIMEOUT;
        }

        int timeout = listener.getAckTimeout();
        return (timeout > 0) ? timeout : DEFAULT_ACK_TIMEOUT;
    }

    public synchronized ServerSideSAEndpoint getListener(IoSession session) {
        return (ServerSideSAEndpoint) session.getAttribute(ATTRIBUTE_LISTENER);
    }


    /// Preset address registry
    public synchronized void registerPresetAddress(String hostName, int port, String preset) {
        // Presets are keyed by port, then by host name; registering the same host and port again
        // replaces the earlier preset.
        Map<String, String> byHost= portPresets.get(port);

        if (byHost == null) {
            byHost = new HashMap<>();
            portPresets.put(port, byHost);
        }

        byHost.put(hostName, preset);
    }

    /**
     * Drops the presets for all ports at once.
     */
    public synchronized void unregisterPresetAddresses() {
        portPresets.clear();
    }
    /// End of preset address registry

    public synchronized void addEndpoint(ServerSideSAEndpoint endpoint) {
        endpoints.add(endpoint);
    }

    public synchronized void removeEndpoint(ServerSideSAEndpoint endpoint) {
        endpoints.remove(endpoint);
    }

    @Override
    public void setUseAck(IoSession session, boolean on) {
        // Per-session and read afresh on each parse and send. Turning it off makes a NAK fatal and
        // stops CRC checks on incoming frames.
        session.setAttribute(ATTRIBUTE_USE_ACK, on);
    }

    @Override
    public void setUseCrc(IoSession session, boolean on) {
        // Controls whether incoming frames are expected to carry two CRC bytes and whether
        // outgoing frames get them. Both sides must agree, or frame boundaries shift.
        session.setAttribute(ATTRIBUTE_USE_CRC, on);
    }
}
