/*
 * Drives the client side of a multi-packet ISO 8583 exchange over a MINA session, keeping all
 * dialog state in session attributes and synchronizing each step on the session object.
 * startDialog splits the request payload into chunks and sends the first one. Each confirmation
 * received in waitForReceiveConfirm releases the next chunk. After the last chunk the handler
 * waits in waitForPacket, collecting response chunks and asking for more while the reply's
 * processing code ends in an odd digit. An even last digit glues the chunks into one message for
 * the listener and returns to idle; closure, read timeouts and caught exceptions notify the
 * listener and clear the dialog attributes.
 */
package com.alterel.tm.common.net.iso8583;

import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.net.ProtocolException;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.protocol.Jump;
import ru.evdebex.jump.protocol.impl.MarshalledObjectWrapper;

/**
 * Класс, обрабатывающий клиентские подключения (сессии) для обмена сообщениями ISO8583
 */
public class ClientIso8583IoHandler extends BaseIso8583IoHandler {

    public ClientIso8583IoHandler() {
        super();
    }

    public ClientIso8583IoHandler(int packetSize) {
        super(packetSize);
    }

    /**
     * Returns null before startDialog has run, or after resetDialog has removed the attribute.
     */
    private ClientSideIso8583Endpoint getListener(IoSession session) {
        return (ClientSideIso8583Endpoint) session.getAttribute("com.alterel.tm.listener");
    }

    /**
     * Инициирует взаимодействие, разбивая сообщение на пакеты для отправки.
     *
     * @param session сессия
     * @param dialogData параметры исходящего сообщения
     * @param listener обработчик входящих сообщений
     *
     * @throws ProtocolException состояние ошибки протокола.
     */
    public void startDialog(IoSession session, ClientRequestData dialogData, ClientSideIso8583Endpoint listener)
            throws ProtocolException {
        // Each callback locks the same session object, so a reply cannot be processed while these
        // attributes are only partly set.
        synchronized (session) {
            // Only one dialog may run per session; a second call during an exchange fails instead
            // of overwriting the attributes.
            if (getDialogState(session) != State.idle)
                throw new ProtocolException("Message dialog is not in idle state");

            if (!session.isConnected())
                throw new ProtocolException("Session is closed");

            // заполнение атрибутов сессии
            session.setAttribute("com.alterel.tm.listener", listener);
            // A fresh empty inbound list keeps chunks from an earlier dialog out of this one's
            // result.
            session.setAttribute("com.alterel.tm.inbound.data", new LinkedList<byte[]>());
            // A per-session com.alterel.tm.outbound.data.size attribute overrides
            // defaultPacketSize; each element of the resulting list is later sent as one message.
            session.setAttribute("com.alterel.tm.outbound.data",
                    splitData(dialogData.getData(), (Integer) session.getAttribute(
                            "com.alterel.tm.outbound.data.size", defaultPacketSize)));
            session.setAttribute("com.alterel.tm.outbound.dialog", dialogData);
            // The counter indexes the next chunk for sendNextBlock and must be zero before the
            // first send; sessionOpened also sends the first block if the dialog is still idle
            // with data queued.
            setOutboundPacketCounter(session, 0);

            // Отправка первого пакета
            if (session.isConnected())
                sendNextBlock(session);
        }
    }

    /**
     * Создает ISO сообщение основываясь на параметрах исходящего сообщения
     *
     * @param dialogData параметры исходящего сообщения
     * @param stan трейс-номер
     * @return заполненное ISO-сообщение
     */
    private Iso8583Message createIsoMessage(ClientRequestData dialogData, int stan) {
        // Builds the header shared by data packets, continuation requests and error replies:
        // message type, the request's processing code, the given trace number, optional date and
        // time, then the extra fields.
        Iso8583Message msg = new Iso8583Message();

        msg.msgType = dialogData.getMsgType();
        // Заполнение поля кода обработки
        msg.bitmap = new Iso8583Message.Bitmap();
        msg.bitmap.processingCode = true;
        msg.processingCode = dialogData.getProcessingCode();
        // Заполнение поля системного трейс-номера
        msg.bitmap.systemTraceNo = true;
        msg.systemTraceNo = stan;

        // Date and time fields share one Date instance, so both record the same moment.
        if (dialogData.isIncludeDateTime()) {
            Date now = new Date();
            msg.bitmap.time = true;
            msg.time = now;
            msg.bitmap.date = true;
            msg.date = now;
        }

        // Extra fields are applied after the fixed ones, in the map's iteration order.
        for (Map.Entry<Integer, Object> e : dialogData.getExtraIsoFields().entrySet())
            msg.setField(e.getKey(), e.getValue());

        return msg;
    }

    /**
     * Отправляет следующий пакет исходящих данных. Последняя цифра кода обработки зависит от положения пакета
     * в цепочке: первый - 4, промежуточный - 2, последний - 6, единственный пакет - 0.
     *
     * @param session сессия
     */
    private void sendNextBlock(IoSession session) {
        // Each call consumes one chunk: it advances the STAN, puts the chunk at the packet counter
        // into the data field, and sets the last processing-code digit by the chunk's position.
        @SuppressWarnings("unchecked")
        List<byte[]> messageChain = (List<byte[]>) session.getAttribute("com.alterel.tm.outbound.data");

        // Заполнение нового трейс-номера
        setStan(session, getNextStan(getStan(session)));

        // Текущий номер пакета (соответствует его порядку)
        int n = getOutboundPacketCounter(session);

        // Создание исходящего сообщения
        Iso8583Message msg = createIsoMessage(getRequestData(session), getStan(session));
        // With no chunk list the message goes out without the data field.
        if (messageChain != null)
            msg.setField(getRequestData(session).getDataField(), messageChain.get(n));

        if (messageChain == null || messageChain.size() == 1) {
            // Single chunk, e.g. 310004 becomes 310000; there is nothing more to send, so the
            // handler waits directly for response data.
            msg.processingCode = msg.processingCode / 10 * 10;// avoid continue flag when only one packet exists
            setDialogState(session, State.waitForPacket);
        }
        else if (n == 0) {
            // First of several chunks, e.g. 310000 becomes 310004; the server must confirm before
            // the next chunk goes out.
            msg.processingCode = msg.processingCode / 10 * 10 + 4;
            setDialogState(session, State.waitForReceiveConfirm);
        }
        else if (n == messageChain.size() - 1) {
            // Last chunk gets 6; replies after it are treated as response data rather than
            // confirmations.
            msg.processingCode = msg.processingCode / 10 * 10 + 6;
            setDialogState(session, State.waitForPacket);
        }
        else {
            // A middle chunk gets 2 and, like the first, waits for a confirmation.
            msg.processingCode = msg.processingCode / 10 * 10 + 2;
            setDialogState(session, State.waitForReceiveConfirm);
        }
        // Advanced before writing, so the next confirmation picks the following chunk; with 3
        // chunks n runs 0, 1, 2.
        setOutboundPacketCounter(session, n + 1);

        Jump.writeObject(session, msg);
    }


    // Callbacks


    /**
     * Инициирует ISO8583 сессию сразу после установки соединения
     */
    @Override
    public void sessionOpened(IoSession session) throws Exception {
        logger.info("Connection to {} was established", session.getRemoteAddress());
        synchronized (session) {
            // Sends only when a dialog was prepared but nothing has been sent yet, that is, the
            // state is idle and outbound data is present.
            if (getDialogState(session) == State.idle && session.getAttribute("com.alterel.tm.outbound.data") != null) {
                sendNextBlock(session); // send request
            }
        }
    }

    /**
     * Независимый метод проверки корректности параметров пришедшего сообщения
     *
     * @param receivedMessage полученное ISO сообщение
     */
    protected void checkReceivedMessage(IoSession session, Iso8583Message receivedMessage) throws ProtocolException {

        // Each check throws, so the first failing field decides the exception type that
        // exceptionCaught maps to a listener call and an error code.
        if (!receivedMessage.bitmap.systemTraceNo)
            throw new ProtocolException("No System Trace Number field in response");

        // The reply must echo the STAN of the last message sent, which sendNextBlock or the
        // continuation branch advanced.
        if (receivedMessage.systemTraceNo != getStan(session))
            throw new ProtocolException.IncorrectFieldValue(11, "Unexpected System Trace Number. Expected: " +
                    getStan(session) + ", received: " + receivedMessage.systemTraceNo);

        // Проверка кода сообщения на соответствие
        if (!receivedMessage.bitmap.processingCode)
            throw new ProtocolException("No Processing code in response");

        // Only the last digit may differ, since it carries the position or continuation flag; e.g.
        // request code 310004 accepts any reply from 310000 to 310009.
        if (receivedMessage.processingCode / 10 != getRequestData(session).getProcessingCode() / 10)
            throw new ProtocolException.IncorrectFieldValue(3, String.format(
                    "Incorrect processing code in response. Expected: %dx, received: %d",
                    getRequestData(session).getProcessingCode() / 10, receivedMessage.processingCode));

        // Проверка кода типа сообщения на ожидаемое значение
        if (receivedMessage.msgType != getRequestData(session).getMsgType() + 10)
            throw new ProtocolException.IncorrectFieldValue(0, String.format(
                    "Incorrect message type in response. Expected: %d, received: %d",
                    getRequestData(session).getMsgType() + 10, receivedMessage.msgType));

        // Проверка кода ответа на "00"
        if (!receivedMessage.bitmap.responseCode)
            throw new ProtocolException("No response code in response");

        // The reply type must equal the request type plus 10, e.g. 200 expects 210; any response
        // code other than "00" raises ResponseCodeException, which reaches the listener through
        // handleFailedResponseCode.
        if (!receivedMessage.responseCode.equals("00"))
            throw new ProtocolException.ResponseCodeException(receivedMessage.responseCode);
    }


    /**
     * Получает пакеты и в зависимости от состояния (State) либо отправляет следующий исходящий пакет, либо собирает
     * полученные пакеты в единое сообщение, которое передается обработчику. Если необходимо продолжить прием пакетов,
     * выставляет состояние waitForPacket и отправляет запрос на них (дополнительный ISO).
     */
    @Override
    public void messageReceived(IoSession session, Object wrappedMessage) throws Exception {
        Iso8583Message receivedMessage = (Iso8583Message) ((MarshalledObjectWrapper) wrappedMessage).getObject();

        synchronized (session) {
            // Messages arriving in idle are logged and dropped.
            if (getDialogState(session) == State.waitForReceiveConfirm ||
                    getDialogState(session) == State.waitForPacket) {
                // Проверка корректности пришедшего сообщения
                checkReceivedMessage(session, receivedMessage);
                // A confirmation of an outbound chunk only releases the next chunk; its own data
                // field is not collected.
                if (getDialogState(session) == State.waitForReceiveConfirm)
                    sendNextBlock(session);
                else if (getDialogState(session) == State.waitForPacket) {
                    @SuppressWarnings("unchecked")
                    LinkedList<byte[]> received = (LinkedList<byte[]>)
                            session.getAttribute("com.alterel.tm.inbound.data");

                    // Reads the configured data field; a reply without it adds nothing to the
                    // collected chunks.
                    byte[] data = (byte[]) receivedMessage.getField(getRequestData(session).getDataField());
                    // пакет без данных не добавляется
                    if (data != null)
                        received.add(data);

                    // Если данные закончены, агрегируем их в одно поле, передаем его по назначению и завершаем диалог
                    if ((receivedMessage.processingCode & 1) == 0) { // continue flag is off

                        // Запись данных сообщения
                        byte[] entireData = glueData(received);
                        // The glued chunks replace the data field of the final reply, so the
                        // listener sees the whole payload together with that reply's other fields.
                        receivedMessage.setField(getRequestData(session).getDataField(), entireData);

                        // Получение обработчика сообщений
                        ClientSideIso8583Endpoint listener = getListener(session);
                        // Завершение диалога
                        setDialogState(session, State.idle);

                        // The state is idle before the listener runs, so the listener can call
                        // startDialog again from inside handleReceivedMessage.
                        if (listener != null)
                            try {
                                listener.handleReceivedMessage(session, receivedMessage);
                            } catch (Exception e) {
                                logger.error("Unexpected exception handling messageReceived in handleReceivedMessage", e);
                                // A failing listener ends the connection rather than leaving the
                                // session in an unknown state.
                                session.close(true);
                            }
                    }
                    else {
                        // Выставление трейс-номера для следующего запроса
                        setStan(session, getNextStan(getStan(session)));
                        // More data is expected: a new STAN and a request with the continuation
                        // bit set ask the server for the next chunk, e.g. base code 310000 is sent
                        // as 310001.
                        setDialogState(session, State.waitForPacket);

                        // Создание ISO с запросом следующего пакета
                        Iso8583Message requestMessage = createIsoMessage(
                                getRequestData(session), getStan(session));
                        // Добавление признака продолжения сообщения
                        requestMessage.processingCode |= 1;
                        Jump.writeObject(session, requestMessage);
                    }
                }
            } else {
                logger.info("Current state is {}, ignoring incoming message", getDialogState(session));
            }
        }
    }

    /**
     * Окончание сессии
     */
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        logger.info("Connection to {} was closed", session.getRemoteAddress());
        synchronized (session) {
            ClientSideIso8583Endpoint listener = getListener(session);

            // A close during a dialog is reported with sessionAwaitsFinalResponse false, since no
            // reply can be sent on a closed connection.
            if (getDialogState(session) != State.idle && listener != null) {
                try {
                    listener.handleProtocolException(session,
                            new ProtocolException("Remote socket closed during dialog"), false);
                } catch (Exception e1) {
                    logger.error("Unexpected exception handling sessionClosed", e1);
                }
            }

            // Attributes are cleared whether or not a dialog was active.
            resetDialog(session);
        }
    }

    /**
     * Abandons the current dialog; with disconnect true the connection closes at once, otherwise
     * the session is ready for another startDialog.
     */
    public void closeDialog(IoSession session, boolean disconnect) {
        synchronized (session) {
            resetDialog(session);
            if (disconnect) {
                session.close(true);
            }
        }
    }

    /**
     * Очистка атрибутов сессии, установка начального состояния.
     *
     * @param session сессия
     */
    protected void resetDialog(IoSession session) {
        // The outbound size attribute is not removed, so a per-session packet size carries over to
        // later dialogs.
        setDialogState(session, State.idle);
        setOutboundPacketCounter(session, 0);
        session.removeAttribute("com.alterel.tm.outbound.data");
        session.removeAttribute("com.alterel.tm.inbound.data");
        session.removeAttribute("com.alterel.tm.listener");
        session.removeAttribute("com.alterel.tm.outbound.dialog");
    }

    /**
     * Вызывается для любого исключения, возникающего в ходе ввода/вывода, не перехваченного
     * обработчиками при обработке сообщений. Содержит обработку различных типов ошибок.
     */
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        synchronized (session) {
            logger.warn("Exception caught in session with " + session.getRemoteAddress(), cause);

            ClientSideIso8583Endpoint listener = getListener(session);

            // With no listener there is nobody to notify, so the session is simply closed.
            if (listener == null) {
                session.close(true);
                resetDialog(session);
                return;
            }

            // A non-"00" response code goes to its own listener callback, and no error reply is
            // sent.
            if (cause instanceof ProtocolException.ResponseCodeException) {
                try {
                    listener.handleFailedResponseCode(session,
                            ((ProtocolException.ResponseCodeException) cause).getResponseCode());
                } catch (Exception e1) {
                    logger.error("Unexpected exception handling exceptionCaught in handleFailedResponseCode", e1);
                    session.close(true);
                }
            }

            else if (cause instanceof ProtocolException.IncorrectFieldValue) {
                // The listener is told first, then an error reply goes out with code 12 for a
                // wrong STAN and 30 for any other bad field.
                safeHandleProtocolException(session, (ProtocolException) cause, true);

                switch (((ProtocolException.IncorrectFieldValue) cause).getFieldId()) {
                    case 11: // System Trace Number
                        sendErrorResponse(session, "12");
                        break;

                    default:
                        sendErrorResponse(session, "30");
                        break;
                }
            }

            else if (cause instanceof ProtocolException) {
                // Other protocol errors, such as a missing field, reach only the listener; no
                // error reply is sent.
                safeHandleProtocolException(session, (ProtocolException) cause, true);
            }
            // Обработка не поддерживаемых форматов ISO8583
            else if (cause instanceof JumpException) {
                // Codec failures are wrapped in ProtocolException and answered with code 30.
                safeHandleProtocolException(session,
                        new ProtocolException("ISO8583 decoding error: " + cause.getMessage(), cause), true);
                sendErrorResponse(session, "30");
            }
            else if (cause instanceof IOException) {
                // I/O errors are reported with connectionAlive false, and no reply is attempted.
                safeHandleProtocolException(session,
                        new ProtocolException("I/O exception: " + cause.getMessage(), cause), false);
            }
            else {
                // Any other throwable is answered with code 96.
                safeHandleProtocolException(session,
                        new ProtocolException("Internal server error exception: " + cause.getMessage(), cause), true);
                sendErrorResponse(session, "96");
            }

            // Every branch that had a listener ends the dialog here, even when the connection
            // stays open.
            resetDialog(session);
        }
    }

    /**
     * Вызывает handleProtocolException.
     * При отлавливании возникшего исключения закрывает сессию
     */
    private void safeHandleProtocolException(IoSession session, ProtocolException cause, boolean connectionAlive) {
        // Every caller confirms a listener is set before calling this.
        try {
            getListener(session).handleProtocolException(session, cause, connectionAlive);
        } catch (Exception e) {
            logger.error("Uncaught exception in handleProtocolException", e);
            session.close(true);
        }
    }

    /**
     * Отправляет ISO сообщение об ошибке
     */
    private void sendErrorResponse(IoSession session, String responseCode) {
        // Reuses the current STAN without advancing it, along with the dialog's type and
        // processing code.
        Iso8583Message message = createIsoMessage(getRequestData(session), getStan(session));
        message.bitmap.responseCode = true;
        message.responseCode = responseCode;
        Jump.writeObject(session, message);
    }

    /**
     * Закрытие соединения
     */
    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // Only read-side idleness counts as a timeout; write-only idleness is ignored.
        if (status == IdleStatus.READER_IDLE || status == IdleStatus.BOTH_IDLE) {
            synchronized (session) {

                ClientSideIso8583Endpoint listener = getListener(session);

                // A timeout during an active dialog is reported before closing; an idle session
                // with no dialog is just closed.
                if (listener != null && getDialogState(session) != State.idle) {
                    safeHandleProtocolException(session, new ProtocolException("Server response timed out"), false);
                    resetDialog(session);
                }

                session.close(true);
            }
        }
    }

    public int getPacketSize() {
        return defaultPacketSize;
    }

    /**
     * Applies to later startDialog calls on sessions without their own size attribute; data
     * already split is unchanged.
     */
    public void setPacketSize(int packetSize) {
        this.defaultPacketSize = packetSize;
    }

    /**
     * Null outside a dialog; startDialog sets it and resetDialog removes it.
     */
    protected ClientRequestData getRequestData(IoSession session) {
        return (ClientRequestData) session.getAttribute("com.alterel.tm.outbound.dialog");
    }

}
