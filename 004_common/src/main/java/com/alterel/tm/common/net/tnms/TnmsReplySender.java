package com.alterel.tm.common.net.tnms;

import com.alterel.tm.common.tnms.BaseTnmsBody;

import org.apache.mina.core.session.IoSession;

/**
 * Lets a TNMS endpoint answer through the session's handler.
 */
public interface TnmsReplySender {
    void sendResponse(IoSession session, BaseTnmsBody response);

    void setTransponderMode(IoSession session, boolean transponder);
}
