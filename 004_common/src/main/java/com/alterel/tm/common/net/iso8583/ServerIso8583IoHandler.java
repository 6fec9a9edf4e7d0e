/*
 * Runs the server side of ISO 8583 dialogs over an Apache MINA session, where one request and one
 * reply can each span several packets. Each incoming message is checked against the dialog's
 * stored STAN, processing code and message type, then routed to a registered endpoint. Data-field
 * chunks are collected until the last packet, and the joined request goes to the endpoint, which
 * answers through sendSuccessResponse or sendErrorResponse. The reply is sent block by block, and
 * the client confirms each block before the next one goes out. All per-dialog state lives in
 * session attributes and is guarded by the session lock, and resetDialog returns the session to
 * idle.
 */
package com.alterel.tm.common.net.iso8583;

import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.net.NetworkProtocol;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.ServerSideEndpoint;
import com.alterel.tm.common.stat.StatSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.protocol.Jump;
import ru.evdebex.jump.protocol.impl.MarshalledObjectWrapper;

/**
 * Handler of TCP/IP ISO 8583 transfer protocol for server.
 * Collects the data field of incoming packets in a session attribute and passes the assembled request to the endpoint.
 * Then sends responses to client.
 */
public class ServerIso8583IoHandler extends BaseIso8583IoHandler implements IsoReplySender {

    /**
     * Session keys for the processing code (last digit zeroed) and message type fixed by a
     * dialog's first request; checkReceivedMessage rejects later messages that differ, and
     * resetDialog removes both.
     */
    public final static String ATTRIBUTE_PROCESSING_CODE = "com.alterel.tm.processing_code";
    public final static String ATTRIBUTE_MSG_TYPE = "com.alterel.tm.msg_type";

    /**
     * Start time feeds the session-time statistic and is not removed by resetDialog, so
     * sendNextBlock can still read it after the reset; the new-session flag makes the connection
     * count once; the result flag picks the success or failure counter in resetDialog.
     */
    public static final String ATTR_SESSION_START_TIME = "com.alterel.tm.session.startTime";
    public final static String ATTRIBUTE_NEW_SESSION = "com.alterel.tm.session.isnew";
    public static final String ATTRIBUTE_SESSION_RESULT = "com.alterel.tm.session.result";

    /**
     * Route table read and changed only while holding this handler's lock.
     */
    private EndpointRoutes endpoints = new EndpointRoutes();
    private NetworkProtocol networkProtocol;

    /**
     * Static, so the counters are shared by every handler instance in the JVM.
     */
    private static StatSubject statConnections = new StatSubject("net.connections.iso", ServerSideEndpoint.statConnections);
    private static StatSubject statRPS = new StatSubject("net.rps.iso", ServerSideEndpoint.statRPS);
    private static StatSubject statDialogsSuccess = new StatSubject("dialogs.success.iso", ServerSideEndpoint.statDialogsSuccess);
    private static StatSubject statDialogsFailed = new StatSubject("dialogs.error.iso", ServerSideEndpoint.statDialogsFailed);
    private static StatSubject statSessionTime = new StatSubject("dialogs.time.iso", ServerSideEndpoint.statSessionTime);


    /**
     * Two-level map from processing code (last digit zeroed) to message type to endpoint, where
     * message type 0 acts as a catch-all for its processing code.
     */
    private static class EndpointRoutes extends HashMap<Integer, Map<Integer, ServerSideIso8583Endpoint>> {
        /**
         * A second endpoint with the same processing code and message type replaces the first.
         */
        public void addEndpoint(ServerSideIso8583Endpoint listener) {
            Map<Integer, ServerSideIso8583Endpoint> byType = get(listener.getProcessingCode());
            if (byType == null) {
                byType = new HashMap<Integer, ServerSideIso8583Endpoint>(); // 0 for all messages with this processing code
                put(listener.getProcessingCode(), byType);
            }
            byType.put(listener.getMessageType(), listener);
        }

        /**
         * Exact message type wins, then type 0: with endpoints at (300000, 0) and (300000, 200),
         * type 200 gets the second and type 100 the first, and an unknown processing code gives
         * null.
         */
        public ServerSideIso8583Endpoint getEndpoint(int processingCode, int msgType) {
            Map<Integer, ServerSideIso8583Endpoint> byType = get(processingCode);
            if (byType == null) return null;
            ServerSideIso8583Endpoint endpoint = byType.get(msgType);
            if (endpoint != null) return endpoint;
            return byType.get(0);
        }

        /**
         * Expects the processing code to be present, because get returns null for an unknown code;
         * the inner map is kept even when it becomes empty.
         */
        public void removeEndpoint(int processingCode, int msgType) {
            Map<Integer, ServerSideIso8583Endpoint> byType = get(processingCode);
            byType.remove(msgType);
        }
    }


    public ServerIso8583IoHandler(int packetSize) {
        super(packetSize);
    }

    public ServerIso8583IoHandler() {
        super();
    }


    /**
     * Takes the same handler lock that messageReceived holds while looking up routes.
     */
    public synchronized void addServerEndpoint(ServerSideIso8583Endpoint listener)  {
        endpoints.addEndpoint(listener);
    }

    public synchronized void removeServerEndpoint(int processingCode, int msgType) {
        endpoints.removeEndpoint(processingCode, msgType);
    }


    @Override
    public void sessionOpened(IoSession session) throws Exception {
        logger.info("Client {} was connected", session.getRemoteAddress());
        synchronized (session) {
            setDialogState(session, State.idle);
            session.setAttribute(ATTRIBUTE_NEW_SESSION, Boolean.TRUE); // to calculate statistics
        }
    }

    /**
     * Messages without field 39 count as requests and must carry field 11; once a STAN is stored
     * (>0), it must equal getNextStan of that value. Messages with a response code skip the
     * sequence check but still update the stored STAN. Field 3 is compared with its last digit
     * dropped, so a stored 300000 accepts 300003 but rejects 310000.
     */
    protected void checkReceivedMessage(IoSession session, Iso8583Message receivedMessage) throws ProtocolException {
        if (!receivedMessage.bitmap.responseCode) {
            if (!receivedMessage.bitmap.systemTraceNo) {
                throw new ProtocolException("No System Trace Number field in request");
            }
            // check STAN sequence
            if (getStan(session) > 0 && receivedMessage.systemTraceNo != getNextStan(getStan(session))) {
                throw new ProtocolException.IncorrectFieldValue(11, "Unexpected System Trace Number. Expected: " + getNextStan(getStan(session)) + ", received: " + receivedMessage.systemTraceNo);
            }
        }
        if (receivedMessage.bitmap.systemTraceNo) {
            setStan(session, receivedMessage.systemTraceNo); // update STAN
        }

        // check field 3
        if (!receivedMessage.bitmap.processingCode) {
            throw new ProtocolException("No Processing code in request");
        }
        Integer processingCode = (Integer)session.getAttribute(ATTRIBUTE_PROCESSING_CODE);
        if (processingCode != null && processingCode != receivedMessage.processingCode / 10 * 10) { // ignore last digit
            throw new ProtocolException.IncorrectFieldValue(3, String.format("Incorrect processing code in request. Expected: %dx, received: %d", processingCode/10, receivedMessage.processingCode));
        }
        Integer msgType = (Integer)session.getAttribute(ATTRIBUTE_MSG_TYPE);
        if (msgType != null && msgType != receivedMessage.msgType) {
            throw new ProtocolException.IncorrectFieldValue(3, String.format("Incorrect msg type in request. Expected: %d, received: %d", msgType, receivedMessage.msgType));
        }

    }

    /**
     * Process message depends on dialogState settings.
     */
    @Override
    public void messageReceived(IoSession session, Object wrappedMessage) throws Exception {
        // The Jump decoder hands over a MarshalledObjectWrapper, not the message itself.
        Iso8583Message receivedMessage = (Iso8583Message) ((MarshalledObjectWrapper) wrappedMessage).getObject();
        // The whole step runs under the session lock, which the sendSuccessResponse overloads also
        // take, so an endpoint answering from another thread waits until this step ends.
        synchronized(session) {
            checkReceivedMessage(session, receivedMessage);

            ServerSideIso8583Endpoint listener;
            if (!receivedMessage.bitmap.processingCode) {
                throw new ProtocolException("No processing code in request");
            } else {
                // An odd last digit of field 3 (for example 300001) continues the dialog with the
                // cached endpoint; an even one starts a fresh lookup, even in a session that
                // already has a listener.
                if (session.getAttribute("com.alterel.tm.listener") != null && (receivedMessage.processingCode % 10 & 1) != 0) { // continuation of dialog
                    listener = (ServerSideIso8583Endpoint) session.getAttribute("com.alterel.tm.listener");
                } else { // look up listener by processing code and message type
                    // Locks the handler because addServerEndpoint and removeServerEndpoint change
                    // the route map under the same lock.
                    synchronized (this) {
                        listener = endpoints.getEndpoint(receivedMessage.processingCode / 10 * 10, receivedMessage.msgType);
                    }

                    if (listener == null) {
                        throw new ProtocolException("No request listener found for processing code " + receivedMessage.processingCode
                                + " and message type " + receivedMessage.msgType);
                    }
                    // The cached listener is never removed by resetDialog, so getListener still
                    // works for statistics and error handling between dialogs.
                    session.setAttribute("com.alterel.tm.listener", listener);
                }

            }

            // The connection is counted here, not in sessionOpened, because reportNetworkValue
            // needs a listener, and that exists only after the first routed message.
            if (session.getAttribute(ATTRIBUTE_NEW_SESSION) == Boolean.TRUE) {
                reportNetworkValue(session, statConnections, 1);
                session.setAttribute(ATTRIBUTE_NEW_SESSION, Boolean.FALSE);
            }
            reportNetworkValue(session, statRPS, 1);
            // On the first request, the buffer, processing code, type and STAN are set before
            // handleDialogStart, and the state moves to waitForPacket only if the endpoint
            // accepts.
            if (getDialogState(session) == BaseIso8583IoHandler.State.idle) { // first request in session
                session.setAttribute(ATTR_SESSION_START_TIME, System.currentTimeMillis());
                try {
                    session.setAttribute("com.alterel.tm.inbound.data", new ArrayList<byte[]>());
                    session.setAttribute(ATTRIBUTE_PROCESSING_CODE, receivedMessage.processingCode / 10 * 10); // ignore last digit
                    session.setAttribute(ATTRIBUTE_MSG_TYPE, receivedMessage.msgType);
                    setStan(session, receivedMessage.systemTraceNo);
                    listener.handleDialogStart(session, receivedMessage);
                    setDialogState(session, BaseIso8583IoHandler.State.waitForPacket);
                } catch (ProtocolException.ResponseCodeException e) {
                    // The endpoint refused the dialog: the client gets the refusal code, the
                    // endpoint is told, and the session goes back to idle with a failure counted.
                    session.setAttribute(ATTRIBUTE_SESSION_RESULT, Boolean.FALSE);
                    Iso8583Message response = createResponseMessage(session, e.getResponseCode(), receivedMessage.processingCode / 10 * 10);
                    Jump.writeObject(session, response);
                    try {
                        listener.handleProtocolException(session, e);
                    } catch (Exception e1) {
                        logger.error("Uncaught exception in server dialog finished handler", e1);
                    }
                    resetDialog(session);
                    return;
                }
            }
            // The buffer is created at dialog start and cleared by resetDialog.
            ArrayList<byte[]> dataBuffer = (ArrayList<byte[]>) session.getAttribute("com.alterel.tm.inbound.data");
            if (getDialogState(session) == BaseIso8583IoHandler.State.waitForPacket) {
                setStan(session, receivedMessage.systemTraceNo); // update STAN from other messages of dialog
                // The endpoint decides which ISO field carries the payload, and a message without
                // that field adds no chunk.
                byte[] data = (byte[]) receivedMessage.getField(getListener(session).getDataField());
                if (data != null) {
                    dataBuffer.add(data);
                }
                // Mask 6 reads bits 1-2 of the last digit of field 3: a digit of 2 or 3 (value 2)
                // or 4 or 5 (value 4) gets a "00" acknowledgement, while 0, 1, 6 or 7 (value 0 or
                // 6) ends collection.
                if (((receivedMessage.processingCode%10) & 6) != 0 && ((receivedMessage.processingCode%10) & 6) != 6) { // Требуется запрос очередного пакета и признак не является последним пакетом
                    Iso8583Message response = createResponseMessage(session, "00", (Integer)session.getAttribute(ATTRIBUTE_PROCESSING_CODE));
                    Jump.writeObject(session, response);
                } else { // Пакет принят полностью
                    // The state must be serverProcessing before the hand-off, because
                    // sendSuccessResponse refuses any other state.
                    setDialogState(session, BaseIso8583IoHandler.State.serverProcessing);
                    // Собираем пакет из отдельных
                    if (dataBuffer != null && !dataBuffer.isEmpty()) {
                        // The data field is replaced with glueData over every chunk collected, not
                        // just the last packet's.
                        receivedMessage.setField(getListener(session).getDataField(), glueData(dataBuffer));
                    }
                    // Передаем обработку серверу
                    listener.handleClientRequest(session, receivedMessage);
                }

            } else if (getDialogState(session) == BaseIso8583IoHandler.State.waitForReceiveConfirm) {
                // The client asks for the next reply block; it must carry "00" in field 39 only
                // when the endpoint requires it, and must always have bit 0 set in field 3.
                if (listener.isRequireResponseCodeFromClient()) {
                    if (!receivedMessage.bitmap.responseCode) {
                        throw new ProtocolException.IncorrectFieldValue(39, "Response code expected in repeated request from client");
                    }
                    if (!receivedMessage.responseCode.equals("00")) {
                        throw new ProtocolException.ResponseCodeException(receivedMessage.responseCode, "Client rejected packet with response code " + receivedMessage.responseCode);
                    }
                }
                if ((receivedMessage.processingCode & 1) == 0) {
                    throw new ProtocolException.IncorrectFieldValue(3, "Bit 1 is expected in processing code in repeated request from client");
                }

                // Send next block
                sendNextBlock(session);
            }
        }

    }

    /**
     * Send response to client from server listener
     * @param session session
     * @param response data
     * @throws ProtocolException exception
     */
    @Override
    public void sendSuccessResponse(IoSession session, ServerResponseData response) throws ProtocolException {
        // Accepted only after the full request has been handed to the endpoint, meaning the state
        // is serverProcessing.
        synchronized (session) {
            if (getDialogState(session) != State.serverProcessing) {
                throw new ProtocolException("Dialog not in server processing state. Actual state is " + getDialogState(session));
            }
            ServerSideIso8583Endpoint listener = getListener(session);
            if (listener == null) {
                throw new ProtocolException("No request listener found for processing code " + (Integer)session.getAttribute(ATTRIBUTE_PROCESSING_CODE));
            }
            // A missing response or payload becomes one null chunk, so sendNextBlock still sends a
            // single final message without a data field.
            if (response == null || response.getData() == null) {
                session.setAttribute("com.alterel.tm.outbound.data", Arrays.asList((byte[])null));
            } else {
                // The block size comes from the session attribute if one is set, otherwise from
                // defaultPacketSize.
                List<byte[]> outbound = splitData(response.getData(), (Integer)session.getAttribute("com.alterel.tm.outbound.data.size", defaultPacketSize));
                session.setAttribute("com.alterel.tm.outbound.data", outbound);
            }
            // Stored so createResponseMessage and sendNextBlock can read the data field number and
            // extra fields for every block.
            session.setAttribute("com.alterel.tm.outbound.dialog", response);
            setOutboundPacketCounter(session, 0);
            sendNextBlock(session);
        }

    }

    /**
     * Send response to client.
     *
     * @param session session
     * @param response data
     * @throws ProtocolException exception
     */
    @Override
    public void sendSuccessResponse(IoSession session, List<ServerResponseData> response) throws ProtocolException {
        // A null list goes to the single-response overload, which sends one empty final message.
        if(response == null){
            sendSuccessResponse(session, (ServerResponseData)response);
        }else{
            synchronized (session) {
                if (getDialogState(session) != State.serverProcessing) {
                    throw new ProtocolException("Dialog not in server processing state. Actual state is " + getDialogState(session));
                }
                ServerSideIso8583Endpoint listener = getListener(session);
                if (listener == null) {
                    throw new ProtocolException("No request listener found for processing code " + (Integer)session.getAttribute(ATTRIBUTE_PROCESSING_CODE));
                }
                if (response.size() == 0) {
                    throw new ProtocolException("Response is empty");
                }
                // Each list element becomes one block as it is, without splitting, and the first
                // element alone provides the data field number and extra fields for all blocks.
                List<byte[]> outbound = new ArrayList<byte[]>();
                for (ServerResponseData data : response) {
                    outbound.add(data.getData());
                }
                session.setAttribute("com.alterel.tm.outbound.data", outbound);
                session.setAttribute("com.alterel.tm.outbound.dialog", response.get(0));
                setOutboundPacketCounter(session, 0);
                sendNextBlock(session);
            }
        }

    }



    /**
     * Sends block n and then waits for confirmation, or finishes the dialog after the last block;
     * the chain must hold at least one entry. For 3 blocks and a stored code of 300000, fields 3
     * go out as 300001, 300001, 300000. A null or empty chunk is sent without a data field.
     */
    private void sendNextBlock(IoSession session) {
        List<byte[]> messageChain;
        messageChain = (List<byte[]>)session.getAttribute("com.alterel.tm.outbound.data");
        int n = getOutboundPacketCounter(session);

        ServerSideIso8583Endpoint listener = getListener(session);
        Iso8583Message msg = createResponseMessage(session, "00", (Integer)session.getAttribute(ATTRIBUTE_PROCESSING_CODE) + ((n < messageChain.size() - 1) ? 1 : 0));
        if(messageChain.get(n) != null && messageChain.get(n).length > 0){
            msg.setField(getResponseData(session).getDataField(), messageChain.get(n));
        }
        Jump.writeObject(session, msg);
        setOutboundPacketCounter(session, n + 1);
        // The endpoint gets a 1-based block number and the total, so 1 of 3 after the first write.
        listener.handleResponseProcess(session, n + 1, messageChain.size());
        if (n == messageChain.size() - 1) { // last packet
            // Marks success before resetDialog, so the reset counts this dialog under the success
            // counter.
            session.setAttribute(ATTRIBUTE_SESSION_RESULT, Boolean.TRUE);
            resetDialog(session);
            try {
                listener.dialogFinished(session);
            } catch (Exception e) {
                logger.error("Uncaught exception in server dialog finished handler", e);
            }
            // The start time is read after resetDialog, which leaves that attribute in place.
            if (session.getAttribute(ATTR_SESSION_START_TIME) != null) {
                reportNetworkValue(session, statSessionTime, System.currentTimeMillis() - (Long)session.getAttribute(ATTR_SESSION_START_TIME));
            }
        } else {
            setDialogState(session, BaseIso8583IoHandler.State.waitForReceiveConfirm);
        }
    }


    /**
     * Returns the session to idle and counts the dialog once, as success, failure or neither when
     * no result flag is set. Removes the reply, buffer, code, type and counter attributes, but
     * keeps the cached listener, the new-session flag and the start time.
     */
    protected void resetDialog(IoSession session) {
        setDialogState(session, BaseIso8583IoHandler.State.idle);
        setOutboundPacketCounter(session, 0);
        if (session.getAttribute(ATTRIBUTE_SESSION_RESULT) == Boolean.TRUE) {
            reportNetworkValue(session, statDialogsSuccess, 1);
        } else if (session.getAttribute(ATTRIBUTE_SESSION_RESULT) == Boolean.FALSE) {
            reportNetworkValue(session, statDialogsFailed, 1);
        }
        session.removeAttribute("com.alterel.tm.outbound.data");
        session.removeAttribute("com.alterel.tm.outbound.dialog");
        session.removeAttribute("com.alterel.tm.inbound.data");
        session.removeAttribute(ATTRIBUTE_PROCESSING_CODE);
        session.removeAttribute(ATTRIBUTE_MSG_TYPE);
        session.removeAttribute("com.alterel.tm.outbound.counter");
        session.removeAttribute("com.alterel.tm.outbound.stan");
        session.removeAttribute(ATTRIBUTE_SESSION_RESULT);
    }

    /**
     * Server connection closed. Reports statistics and fails if a dialog was in progress.
     * @param session session
     * @throws Exception if client terminated an unfinished dialog
     */
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        logger.info("Connection with {} closed", session.getRemoteAddress());
        reportNetworkValue(session, statConnections, -1);
        // The connection is counted down first, so the statistic drops even when an open dialog
        // makes this throw.
        if (getDialogState(session) != State.idle) {
            throw new ProtocolException("Client unexpectedly terminated dialog");
        }
    }

    /**
     * Exception in session occured
     * @param session session
     * @param cause exception
     * @throws Exception exception
     */
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        logger.warn("Exception caught in session with " + session.getRemoteAddress(), cause);
        // Any exception fails the dialog, so the reset in finally counts a failure.
        session.setAttribute(ATTRIBUTE_SESSION_RESULT, Boolean.FALSE);
        ServerSideIso8583Endpoint listener = getListener(session);
        // With no listener there is no endpoint to notify, and no processing code or message type
        // for a reply, so the session is just closed.
        if (listener == null) { // session not started
            session.close(true);
            resetDialog(session);
        } else {
            try {
                // A client refusal is passed to the endpoint and no error message is sent back.
                if (cause instanceof ProtocolException.ResponseCodeException) {
                    listener.handleFailedResponseCode(session,
                            ((ProtocolException.ResponseCodeException)cause).getResponseCode());
                } else if (cause instanceof ProtocolException.IncorrectFieldValue) {
                    safeHandleProtocolException(session, (ProtocolException)cause);
                    switch (((ProtocolException.IncorrectFieldValue)cause).getFieldId()) {
                        // A bad field 11 (STAN) is answered with "12" and any other bad field with
                        // "30".
                        case 11:
                            doSendError(session, "12", null);
                            break;
                        default:
                            doSendError(session, "30", null);
                    }
                } else if (cause instanceof ProtocolException) {
                    safeHandleProtocolException(session, (ProtocolException)cause);
                    doSendError(session, "30", null);
                } else if (cause instanceof JumpException) {
                    safeHandleProtocolException(session, new ProtocolException("ISO8583 decoding error: " + cause.getMessage(), cause));
                    doSendError(session, "30", null);
                } else if (cause instanceof IOException) { // IO exceptions
                    safeHandleProtocolException(session, new ProtocolException("I/O exception: " + cause.getMessage(), cause));
                    session.close(true);
                } else {
                    safeHandleProtocolException(session, new ProtocolException("Internal server error exception: " + cause.getMessage(), cause));
                    // Anything not listed above is answered with "96".
                    doSendError(session, "96", null);
                }
            } finally {
                // Runs after the error reply, because createResponseMessage needs the message type
                // and processing code that resetDialog removes.
                resetDialog(session);
                try {
                    listener.dialogFinished(session);
                } catch (Exception e) {
                    logger.error("Uncaught exception in server exception handler", e);
                }
            }
        }
    }



    /**
     * The message type is the dialog's stored type plus 10 (for example 200 gives 210). The STAN
     * is echoed only when one is stored. Date and time are added when the endpoint asks for them,
     * and extra fields from the stored reply are set last, so they can overwrite anything set
     * earlier.
     */
    private Iso8583Message createResponseMessage(IoSession session, String responseCode, int processingCode) {
        Iso8583Message msg = new Iso8583Message();
        msg.msgType = (Integer)session.getAttribute(ATTRIBUTE_MSG_TYPE) + 10;
        msg.bitmap = new Iso8583Message.Bitmap();
        if (responseCode != null) {
            msg.bitmap.responseCode = true;
            msg.responseCode = responseCode;
        }
        if (getStan(session) > 0) {
            msg.bitmap.systemTraceNo = true;
            msg.systemTraceNo = getStan(session);
        }
        msg.bitmap.processingCode = true;
        msg.processingCode = processingCode;
        if (getListener(session) != null && getListener(session).isIncludeDateTime()) {
            Date now = new Date();
            msg.bitmap.time = true;
            msg.time = now;
            msg.bitmap.date = true;
            msg.date = now;
        }
        if (getResponseData(session) != null) { // set any extra fields
            for (Map.Entry<Integer, Object> e : getResponseData(session).getExtraIsoFields().entrySet()) {
                msg.setField(e.getKey(), e.getValue());
            }
        }
        return msg;
    }

    private void doSendError(IoSession session, String responseCode, Map<Integer, Object> extraIsoFields) {
        // Skipped once the session is closing, which includes the case where
        // safeHandleProtocolException has just closed it.
        if (session.isClosing()) return; // we do not need to send it, because client may be inaccessible
        Iso8583Message message = createResponseMessage(session, responseCode, (Integer)session.getAttribute(ATTRIBUTE_PROCESSING_CODE));
        if (extraIsoFields != null) {
            for (Map.Entry<Integer, Object> e : extraIsoFields.entrySet()) {
                message.setField(e.getKey(), e.getValue());
            }
        }
        Jump.writeObject(session, message);
    }

    /**
     * Send error response to client from server listener
     * @param session session
     * @param responseCode field 39 (response code)  in iso 8583 messsage to client
     */
    @Override
    public void sendErrorResponse(IoSession session, String responseCode) {
        sendErrorResponse(session, responseCode, null);
    }

    @Override
    public void sendErrorResponse(IoSession session, String responseCode, Map<Integer, Object> extraIsoFields) {
        // Only marks the failure and sends; the dialog state is left unchanged.
        session.setAttribute(ATTRIBUTE_SESSION_RESULT, Boolean.FALSE);
        doSendError(session, responseCode, extraIsoFields);
    }

    /**
     * Values are dropped without notice when the session has no listener yet or the endpoint has
     * no statistics collector.
     */
    private void reportNetworkValue(IoSession session, StatSubject subject, long value) {
        ServerSideIso8583Endpoint listener = getListener(session);
        if (listener != null && listener.getStatisticsCollector() != null) {
            listener.getStatisticsCollector().reportNetworkValue(NetworkProtocol.tcpip, subject, value);
        }
    }

    public synchronized ServerSideIso8583Endpoint getListener(IoSession session) {
        return (ServerSideIso8583Endpoint) session.getAttribute("com.alterel.tm.listener");
    }

    /**
     * If the endpoint's own handler throws, the exception is logged and the session is closed,
     * which makes a following doSendError send nothing.
     */
    private void safeHandleProtocolException(IoSession session, ProtocolException cause) {
        try {
            getListener(session).handleProtocolException(session, cause);
        } catch (Exception e) {
            logger.error("Uncaught exception in handleProtocolException", e);
            session.close(true);
        }
    }


    @Override
    public void sessionIdle(IoSession session, org.apache.mina.core.session.IdleStatus status) throws Exception {
        // Idle writing alone does not end the session; only idle reading, or idle in both
        // directions, does.
        if (status == IdleStatus.BOTH_IDLE || status == IdleStatus.READER_IDLE) {
            logger.info("Connection to {} timed out", session.getRemoteAddress());
            ServerSideIso8583Endpoint listener = getListener(session);
            // The endpoint is told only when a dialog was in progress; the session is reset and
            // closed in both cases.
            if (listener != null && getDialogState(session) != State.idle) { // listener is null if no request was received
                safeHandleProtocolException(session, new ProtocolException("Client timed out"));
            }
            resetDialog(session);
            session.close(true);
        }
    }

    /**
     * Present only while a reply is being sent, between sendSuccessResponse and resetDialog.
     */
    protected ServerResponseData getResponseData(IoSession session) {
        return (ServerResponseData) session.getAttribute("com.alterel.tm.outbound.dialog");
    }


    public NetworkProtocol getNetworkProtocol() {
        return networkProtocol;
    }

    public void setNetworkProtocol(NetworkProtocol networkProtocol) {
        this.networkProtocol = networkProtocol;
    }
}
