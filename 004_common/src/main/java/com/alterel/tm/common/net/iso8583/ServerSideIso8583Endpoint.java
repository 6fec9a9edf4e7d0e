/*
 * Defines the callbacks that ServerIso8583IoHandler makes on a server endpoint during a dialog,
 * and the routing and format settings it reads from that endpoint.
 */
package com.alterel.tm.common.net.iso8583;

import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.ServerSideEndpoint;

import org.apache.mina.core.session.IoSession;

public interface ServerSideIso8583Endpoint extends ServerSideEndpoint {
    void handleClientConnected(IoSession session);
    /**
     * Throwing ResponseCodeException refuses the dialog, and the handler sends that code to the
     * client.
     */
    void handleDialogStart(IoSession session, Iso8583Message initialMessage) throws ProtocolException.ResponseCodeException;
    void handleClientRequest(IoSession session, Iso8583Message message);
    void handleFailedResponseCode(IoSession session, String responseCode);
    void handleProtocolException(IoSession session, ProtocolException cause);
    /**
     * outboundPacketNr is 1-based and reaches totalPackets on the last block.
     */
    void handleResponseProcess(IoSession session, int outboundPacketNr, int totalPackets);
    void dialogFinished(IoSession session);
    boolean isIncludeDateTime();
    int getDataField();
    /**
     * The handler zeroes the last digit of field 3 before lookup, so a value with a non-zero last
     * digit is never matched.
     */
    int getProcessingCode();
    /**
     * 0 registers the endpoint for every message type under its processing code.
     */
    int getMessageType();
    boolean isRequireResponseCodeFromClient();
}
