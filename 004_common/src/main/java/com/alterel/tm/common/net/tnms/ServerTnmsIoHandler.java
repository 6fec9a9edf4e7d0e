/*
 * Routes TNMS messages from MINA sessions to registered endpoints and sends their replies back.
 * messageReceived unwraps each TNMSMessage and records its sequence number on the session. On the
 * session's first message it picks an endpoint and stores it as a session attribute; after that it
 * passes each body to that endpoint. Endpoints answer through sendResponse, which wraps the body
 * in a new TNMSMessage carrying the recorded sequence number. Idle time and errors end in
 * exceptionCaught, which tells the bound endpoint and closes the session; MINA then fires
 * sessionClosed for the disconnect.
 */
package com.alterel.tm.common.net.tnms;

import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.tnms.BaseTnmsBody;
import com.alterel.tm.common.tnms.TNMSMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.evdebex.jump.protocol.Jump;
import ru.evdebex.jump.protocol.impl.MarshalledObjectWrapper;

/**
 * Server handler of TNMS sessions: the first message binds the session to the first registered
 * endpoint that accepts it, and every later message goes to that endpoint. Replies carry the
 * sequence number of the last request.
 */
public class ServerTnmsIoHandler extends IoHandlerAdapter implements TnmsReplySender {

    protected static final String ATTRIBUTE_LISTENER = "com.alterel.tm.listener";
    /**
     * Holds the sequence number of the most recent request; sendResponse reads it to number the
     * reply.
     */
    protected static final String ATTRIBUTE_SEQUENCE = "com.alterel.tm.tnms.sequence";
    /**
     * Public so code outside this handler can read the flag that setTransponderMode stores; this
     * handler only writes it.
     */
    public static final String ATTRIBUTE_TRANSPONDER = "com.alterel.tm.tnms.transponder";

    protected Logger logger = LoggerFactory.getLogger(getClass());

    private List<ServerSideTnmsEndpoint> endpoints = new ArrayList<>();

    public synchronized void registerEndpoint(ServerSideTnmsEndpoint endpoint) {
        endpoints.add(endpoint);
    }

    public synchronized void unregisterEndpoint(ServerSideTnmsEndpoint endpoint) {
        endpoints.remove(endpoint);
    }

    @Override
    public void messageReceived(IoSession session, Object wrappedMessage) throws Exception {
        TNMSMessage message = (TNMSMessage) ((MarshalledObjectWrapper) wrappedMessage).getObject();
        // Stored before the endpoint lookup, so it is set even for a request that then fails. It
        // is overwritten on every request: if requests 7 and 8 arrive before the endpoint answers
        // 7, that answer carries 8.
        session.setAttribute(ATTRIBUTE_SEQUENCE, message.sequenceNumber);
        ServerSideTnmsEndpoint listener = (ServerSideTnmsEndpoint) session.getAttribute(ATTRIBUTE_LISTENER);
        if (listener == null) {
            // Scans the list in registration order under the monitor that registerEndpoint and
            // unregisterEndpoint also take.
            synchronized (this) {
                for (ServerSideTnmsEndpoint e : endpoints) {
                    if (e.isSuitableEndpoint(session, message.body)) {
                        listener = e;
                        break;
                    }
                }
            }
            if (listener == null) {
                // Thrown from a handler method, so MINA hands it to exceptionCaught, which closes
                // the session because no endpoint is bound.
                throw new ProtocolException("No TNMS endpoint found for message type " + message.messageType);
            }
            session.setAttribute(ATTRIBUTE_LISTENER, listener);
        }
        // Only the body reaches the endpoint; the header fields stay with this handler.
        listener.handleClientRequest(session, message.body);
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        ServerSideTnmsEndpoint listener = (ServerSideTnmsEndpoint) session.getAttribute(ATTRIBUTE_LISTENER);
        if (listener != null) {
            listener.handleClientDisconnected(session);
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // Read, write and both-idle statuses are all treated alike, as a client timeout.
        exceptionCaught(session, new ProtocolException.TimeoutException("Client timed out"));
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        logger.warn("Exception caught in TNMS session with " + session.getRemoteAddress(), cause);
        ServerSideTnmsEndpoint listener = (ServerSideTnmsEndpoint) session.getAttribute(ATTRIBUTE_LISTENER);
        if (listener != null) {
            listener.handleProtocolException(session, cause instanceof ProtocolException
                    ? (ProtocolException) cause : new ProtocolException(cause.getMessage(), cause));
        }
        // Closes at once without waiting for queued writes.
        session.close(true);
    }

    @Override
    public void sendResponse(IoSession session, BaseTnmsBody response) {
        // The message type comes from the body itself, so the endpoint only supplies the body.
        TNMSMessage message = new TNMSMessage(response.getMessageType(), response);
        Integer sequence = (Integer) session.getAttribute(ATTRIBUTE_SEQUENCE);
        // Before any request has arrived the attribute is absent, and the reply keeps whatever
        // sequence number the TNMSMessage constructor gives.
        if (sequence != null) {
            message.sequenceNumber = sequence;
        }
        Jump.writeObject(session, message);
    }

    @Override
    public void setTransponderMode(IoSession session, boolean transponder) {
        // Stored as a Boolean under the public transponder key for each session.
        session.setAttribute(ATTRIBUTE_TRANSPONDER, transponder);
    }
}
