package com.alterel.tm.common.net.iso8583;

import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.net.ProtocolException;

import org.apache.mina.core.session.IoSession;

/**
 * Интерфейс обработки сообщений для клиентской части.
 */
public interface ClientSideIso8583Endpoint {
    /**
     * Обработка полученного ISO сообщения
     */
    void handleReceivedMessage(IoSession session, Iso8583Message message);

    /**
     * Обработка ошибочных кодов ответа полученного ISO
     */
    void handleFailedResponseCode(IoSession session, String responseCode);

    /**
     * Обработка исключений протокола
     */
    void handleProtocolException(IoSession session, ProtocolException e, boolean sessionAwaitsFinalResponse);
}
