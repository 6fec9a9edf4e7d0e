package com.alterel.tm.common.net.ma;

import com.alterel.tm.common.ma.BaseMultiApplicationMessage;

import org.apache.mina.core.session.IoSession;

/**
 * Lets a multi-application load endpoint answer through the session's handler.
 */
public interface MultiAppLoadReplySender {
    void sendResponse(IoSession session, BaseMultiApplicationMessage response);
}
