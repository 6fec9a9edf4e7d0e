package com.alterel.tm.common.net.ma;

import com.alterel.tm.common.ma.BaseMultiApplicationMessage;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.ServerSideEndpoint;

import org.apache.mina.core.session.IoSession;

/**
 * Endpoint chosen per session by the first multi-application load request it accepts; it answers
 * through {@link MultiAppLoadReplySender} on the session's handler.
 */
public interface ServerSideMultiAppLoadEndpoint extends ServerSideEndpoint {
    boolean isSuitableEndpoint(IoSession session, BaseMultiApplicationMessage request);

    void handleClientRequest(IoSession session, BaseMultiApplicationMessage request) throws ProtocolException;

    void handleProtocolException(IoSession session, ProtocolException e);

    void handleClientDisconnected(IoSession session);
}
