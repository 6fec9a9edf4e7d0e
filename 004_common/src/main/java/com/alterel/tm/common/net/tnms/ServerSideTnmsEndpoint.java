package com.alterel.tm.common.net.tnms;

import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.ServerSideEndpoint;
import com.alterel.tm.common.tnms.BaseTnmsBody;

import org.apache.mina.core.session.IoSession;

/**
 * Endpoint chosen per session by the first TNMS message it accepts; it answers through
 * {@link TnmsReplySender} on the session's handler.
 */
public interface ServerSideTnmsEndpoint extends ServerSideEndpoint {
    boolean isSuitableEndpoint(IoSession session, BaseTnmsBody request);

    void handleClientRequest(IoSession session, BaseTnmsBody request) throws ProtocolException;

    void handleProtocolException(IoSession session, ProtocolException e);

    void handleClientDisconnected(IoSession session);
}
