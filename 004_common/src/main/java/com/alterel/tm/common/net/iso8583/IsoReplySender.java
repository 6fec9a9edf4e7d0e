package com.alterel.tm.common.net.iso8583;

import com.alterel.tm.common.net.ProtocolException;

import java.util.List;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

/**
 * Server-side counterpart for replying to requests; the list overload sends one reply split across
 * several messages.
 */
public interface IsoReplySender {
    /**
     * Отправка успешного ответа в сообщении
     */
    void sendSuccessResponse(IoSession session, ServerResponseData responseData) throws ProtocolException;

    /**
     * Отправка успешного ответа в нескольких сообщениях
     */
    void sendSuccessResponse(IoSession session, List<ServerResponseData> responseDataList) throws ProtocolException;

    /**
     * Отправка сообщения об ошибке
     */
    void sendErrorResponse(IoSession session, String responseCode);

    /**
     * Отправка сообщения об ошибке с дополнительными полями
     */
    void sendErrorResponse(IoSession session, String responseCode, Map<Integer, Object> extraFields);
}
