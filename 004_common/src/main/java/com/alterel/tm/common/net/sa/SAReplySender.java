package com.alterel.tm.common.net.sa;

import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.sa.SAMessage;

import org.apache.mina.core.session.IoSession;

/**
 * Lets an SA endpoint send messages and switch ACK and CRC use through the session's handler.
 */
public interface SAReplySender {
    void sendMessage(IoSession session, SAMessage message) throws ProtocolException;

    void setUseAck(IoSession session, boolean on);

    void setUseCrc(IoSession session, boolean on);
}
