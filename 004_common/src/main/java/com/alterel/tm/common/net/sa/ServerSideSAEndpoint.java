/*
 * Callbacks an SA endpoint supplies to ServerSAIoHandler. isSuitableEndpoint selects it on a
 * session's first message; it then receives connect, requests, protocol errors and disconnect, and
 * supplies timeouts, where zero or less means defaults.
 */
package com.alterel.tm.common.net.sa;

import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.ServerSideEndpoint;
import com.alterel.tm.common.sa.SAMessage;

import org.apache.mina.core.session.IoSession;

public interface ServerSideSAEndpoint extends ServerSideEndpoint {
    void handleClientConnected(IoSession session);

    int getAckTimeout();
    int getClientTimeout();

    void handleClientRequest(IoSession session, SAMessage request) throws ProtocolException;

    void handleProtocolException(IoSession session, ProtocolException e);

    void handleClientDisconnected(IoSession session);

    boolean isSuitableEndpoint(IoSession session, SAMessage request);
}
