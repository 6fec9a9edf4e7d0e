/*
 * Routes multi-application load requests from MINA sessions to registered endpoints and sends
 * their replies back. messageReceived unwraps each incoming object and, on a session's first
 * request, picks an endpoint. It stores that endpoint as a session attribute and hands it every
 * request after that. Endpoints answer through sendResponse, which writes the message with Jump.
 * Idle time and errors both end in exceptionCaught, which tells the bound endpoint and closes the
 * session; the close makes MINA fire sessionClosed, so the endpoint then also gets
 * handleClientDisconnected.
 */
package com.alterel.tm.common.net.ma;

import com.alterel.tm.common.ma.BaseMultiApplicationMessage;
import com.alterel.tm.common.net.ProtocolException;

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
 * Server handler of multi-application load sessions: the first request binds the session to the
 * first registered endpoint that accepts it, and every later request goes to that endpoint.
 */
public class ServerMultiAppLoadIoHandler extends IoHandlerAdapter implements MultiAppLoadReplySender {

    /**
     * Session attribute key for the endpoint bound to a session; it is set once, on the first
     * request for which an endpoint is found.
     */
    protected static final String ATTRIBUTE_LISTENER = "com.alterel.tm.listener";

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Scanned in registration order, so when two endpoints accept the same first request the one
     * registered earlier wins; all access is under this handler's monitor.
     */
    private List<ServerSideMultiAppLoadEndpoint> endpoints = new ArrayList<>();

    public synchronized void registerEndpoint(ServerSideMultiAppLoadEndpoint endpoint) {
        endpoints.add(endpoint);
    }

    public synchronized void unregisterEndpoint(ServerSideMultiAppLoadEndpoint endpoint) {
        endpoints.remove(endpoint);
    }

    @Override
    public void messageReceived(IoSession session, Object wrappedMessage) throws Exception {
        // An object that is not a wrapped BaseMultiApplicationMessage fails the cast with
        // ClassCastException, which MINA passes to exceptionCaught just like the ProtocolException
        // below.
        BaseMultiApplicationMessage message = (BaseMultiApplicationMessage) ((MarshalledObjectWrapper) wrappedMessage).getObject();
        ServerSideMultiAppLoadEndpoint listener = (ServerSideMultiAppLoadEndpoint) session.getAttribute(ATTRIBUTE_LISTENER);
        if (listener == null) {
            // The lock covers only the scan, so registerEndpoint and unregisterEndpoint cannot
            // change the list mid-loop; handing off the request happens outside it.
            synchronized (this) {
                for (ServerSideMultiAppLoadEndpoint e : endpoints) {
                    if (e.isSuitableEndpoint(session, message)) {
                        listener = e;
                        break;
                    }
                }
            }
            // No endpoint is bound here, so exceptionCaught can only log and close the session.
            if (listener == null) {
                throw new ProtocolException("No multi-application load endpoint found for " + message.getClass().getSimpleName());
            }
            // Unregistering an endpoint later does not unbind sessions that already hold it.
            session.setAttribute(ATTRIBUTE_LISTENER, listener);
        }
        listener.handleClientRequest(session, message);
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        ServerSideMultiAppLoadEndpoint listener = (ServerSideMultiAppLoadEndpoint) session.getAttribute(ATTRIBUTE_LISTENER);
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
        logger.warn("Exception caught in multi-application load session with " + session.getRemoteAddress(), cause);
        ServerSideMultiAppLoadEndpoint listener = (ServerSideMultiAppLoadEndpoint) session.getAttribute(ATTRIBUTE_LISTENER);
        if (listener != null) {
            listener.handleProtocolException(session, cause instanceof ProtocolException
                    ? (ProtocolException) cause : new ProtocolException(cause.getMessage(), cause));
        }
        // Closes at once without waiting for queued writes.
        session.close(true);
    }

    @Override
    public void sendResponse(IoSession session, BaseMultiApplicationMessage response) {
        Jump.writeObject(session, response);
    }
}
