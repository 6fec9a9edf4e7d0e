/*
 * Common handling for ISO8583 KDH requests. A dialog start checks the device identity and stores
 * the IP, start time, serial number, vendor and model as session attributes, and later request
 * handling reads them back for logging, history entries and timing. handleClientRequest unpacks
 * the optional field 61, takes its first KDH tag and hands it to the subclass, turning any
 * response-code failure into an ISO error reply through the session's handler. Subclasses answer
 * through sendResponse or sendError, which both write the elapsed time to the performance log
 * under the subclass's request type. handleDialogStart must run on a session before the other
 * per-request methods.
 */
package com.alterel.tm.kdh.iop.endpoints;

import com.alterel.tm.common.iso.Field48;
import com.alterel.tm.common.iso.Field61;
import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.kdh.KDHResponseCodes;
import com.alterel.tm.common.net.ApplicationProtocol;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.iso8583.IsoReplySender;
import com.alterel.tm.common.net.iso8583.ServerResponseData;
import com.alterel.tm.common.net.iso8583.ServerSideIso8583Endpoint;
import com.alterel.tm.common.stat.StatisticsCollector;
import com.alterel.tm.kdh.core.log.PerformanceLog;
import com.alterel.tm.kdh.core.services.HistoryService;
import com.alterel.tm.kdh.core.services.KdhService;
import com.alterel.tm.kdh.core.services.RequestType;
import com.alterel.tm.server.EndpointsDispatcher;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.SQLException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;

/**
 * Базовый класс обработчиков запросов KDH в формате ISO8583.
 */
@Component
public abstract class BaseKDHEndpoint implements ServerSideIso8583Endpoint, KDHResponseCodes {
    /**
     * Session attribute keys. handleDialogStart writes the values and the getters below read them,
     * so changing a key changes what every later lookup finds.
     */
    public static final String ATTRIBUTE_SERIAL_NUMBER = "com.alterel.tm.kdh.iop.sn";
    public static final String ATTRIBUTE_VENDOR = "com.alterel.tm.kdh.iop.vendor";
    public static final String ATTRIBUTE_MODEL = "com.alterel.tm.kdh.iop.model";
    public static final String ATTRIBUTE_IP = "com.alterel.tm.kdh.iop.ip";
    public static final String START_TIME = "com.alterel.tm.kdh.iop.startTime";

    protected Logger logger = LoggerFactory.getLogger(BaseKDHEndpoint.class);

    /**
     * Built once per endpoint and reused for every decode and encode of fields 48 and 61.
     */
    private Marshaller field48Marshaller = Marshaller.createSingleClassMarshaller(Field48.class);
    private Marshaller field61Marshaller = Marshaller.createSingleClassMarshaller(Field61.class);

    protected HistoryService historyService;
    protected StatisticsCollector statisticsCollector;

    @Autowired
    protected KdhService kdhService;

    /**
     * Spring injects this before the initMethod endpointRegistered, which the configuration
     * declares, so registration can use it.
     */
    @Autowired
    private EndpointsDispatcher dispatcher;

    /**
     * Runs as the bean's init method and makes this endpoint known to the dispatcher;
     * endpointUnregistered is the destroy-side counterpart.
     */
    public void endpointRegistered() {
        dispatcher.endpointRegistered(this, null);
    }

    public void endpointUnregistered() {
        dispatcher.endpointUnregistered(this, null);
    }

    @Override
    public ApplicationProtocol getEndpointProtocol() {
        return ApplicationProtocol.iso8583;
    }

    @Override
    public void handleClientConnected(IoSession session) {
        logger.info("Client {} connected", session.getRemoteAddress());
    }

    protected abstract RequestType getRequestType();

    @Override
    public void handleDialogStart(IoSession session, Iso8583Message message) throws
            ProtocolException.ResponseCodeException {
        try {
            session.setAttribute(ATTRIBUTE_IP, session.getRemoteAddress().toString());
            // Stored before any check so that writeExecutionTime finds a start time on later
            // replies; the IP is kept as the remote address's string form.
            session.setAttribute(START_TIME, System.currentTimeMillis());
            // Field 48 carries vendor and model, and cardAcqId carries the serial number. A
            // missing one refuses the dialog with response code 30, as does every format error in
            // this method.
            if (!message.bitmap.field48) {
                throw new ProtocolException.ResponseCodeException("30",
                        "No vendor and model information in request");
            }

            if (!message.bitmap.cardAcqId) {
                throw new ProtocolException.ResponseCodeException("30",
                        "No serial number in request");
            }

            Field48 field48;
            try {
                field48 = (Field48) field48Marshaller.unmarshal(new FifoBuffer(message.field48));
            } catch (JumpException e) {
                throw new ProtocolException.ResponseCodeException("30", "Incorrect field " +
                        "#48 contents");
            }


            // A blank acquirer id means a long serial number is taken from field 48 instead. For
            // example, a cardAcqId of spaces trims to an empty string, so longSerialNumber is true
            // and the DeviceAdditionalSerialNumber tag supplies the value; otherwise that tag is
            // ignored.
            String standartSerialNumber = message.cardAcqId.trim();
            boolean longSerialNumber = "".equals(standartSerialNumber);
            String serialNumber = null;
            if (!longSerialNumber) {
                serialNumber = standartSerialNumber;
            }
            String vendor = null;
            String model = null;
            // Tags may come in any order; if a tag type repeats, the last occurrence wins.
            for (Object o2 : field48.tags) {
                if (o2 instanceof Field48.DeviceModel) {
                    model = ((Field48.DeviceModel) o2).model;
                } else if (o2 instanceof Field48.DeviceVendor) {
                    vendor = ((Field48.DeviceVendor) o2).vendor;
                } else if (o2 instanceof Field48.DeviceAdditionalSerialNumber && longSerialNumber) {
                    serialNumber = ((Field48.DeviceAdditionalSerialNumber) o2).additionalSerialNumber;
                }
            }
            if (vendor == null) {
                throw new ProtocolException.ResponseCodeException("30", "No device vendor " +
                        "information in request");
            }
            if (model == null) {
                throw new ProtocolException.ResponseCodeException("30", "No device model " +
                        "information in request");
            }
            if (serialNumber == null) {
                throw new ProtocolException.ResponseCodeException("30", "No device serial " +
                        "number information in request");
            }
            logger.info("Device {}/{} with serial number {} connected", vendor, model, serialNumber);
            // Written only after all three values are known, so a refused dialog leaves no
            // identity attributes in the session.
            session.setAttribute(ATTRIBUTE_SERIAL_NUMBER, serialNumber);
            session.setAttribute(ATTRIBUTE_MODEL, model);
            session.setAttribute(ATTRIBUTE_VENDOR, vendor);
        } catch (ProtocolException.ResponseCodeException e) {
            logger.warn("Session from {} refused with reason: {}", session.getRemoteAddress(), e.getMessage());
            // Rethrown after logging, so the exception still reaches the caller with its response
            // code.
            throw e;
        }
    }

    @Override
    public void handleClientRequest(IoSession session, Iso8583Message message) {
        try {
            KDHDataField kdhField = null;
            // Field 61 is optional. When it is absent, the subclass receives a null KDH field and
            // decides whether that is an error; when it is present but holds no KDH tag, the
            // request fails with code 30.
            if (message.bitmap.field61) {
                Field61 field61;
                try {
                    field61 = (Field61) field61Marshaller.unmarshal(new FifoBuffer(message.field61));
                } catch (JumpException e) {
                    throw new ProtocolException.ResponseCodeException("30", "Corrupted field #61 in " +
                            "request");
                }
                // Only the first KDH tag is used; later ones are ignored.
                for (Object o : field61.tags) {
                    if (o instanceof KDHDataField) {
                        kdhField = (KDHDataField) o;
                        break;
                    }
                }
                if (kdhField == null) {
                    throw new ProtocolException.ResponseCodeException("30", "No KDH tag in request");
                }
            }
            handleClientRequest(session, kdhField);
        } catch (ProtocolException.ResponseCodeException e) {
            // Errors are answered here rather than thrown: an ISO error reply with the exception's
            // response code goes out through the session handler, which must implement
            // IsoReplySender. No execution time is written on this path.
            logger.warn("Device {}/{} (s/n {}) processed with error {}. Reason: {}", getDeviceVendor(session),
                    getDeviceModel(session), getSerialNumber(session), e.getResponseCode(), e.getMessage());
            ((IsoReplySender) session.getHandler()).sendErrorResponse(session, e.getResponseCode());
        }
    }

    protected abstract void handleClientRequest(IoSession session, KDHDataField kdhField) throws ProtocolException
            .ResponseCodeException;

    /**
     * Wraps the single KDH field in a field 61, marshals it and sends it as a success reply
     * carrying data field 61. Returns true when sent and false when a ProtocolException is caught;
     * elapsed time is logged either way, and the caller decides what to record in history.
     */
    protected boolean sendResponse(IoSession session, KDHDataField response) {
        try {
            FifoBuffer responseBuf = new FifoBuffer();
            Field61 field61 = new Field61(new Object[]{response});
            try {
                field61Marshaller.marshall(field61, responseBuf);
            } catch (JumpException e) {
                throw new ProtocolException.ResponseCodeException("96", "System error: error creating " +
                        "response message");
            }
            ServerResponseData serverResponse = new ServerResponseData(61, responseBuf.toByteArray());
            ((IsoReplySender) session.getHandler()).sendSuccessResponse(session, serverResponse);
            writeExecutionTime(session);
            return true;
        } catch (ProtocolException e) {
            logger.warn("Error sending response to the client {}", session.getRemoteAddress());
            writeExecutionTime(session);
            return false;
        }
    }

    protected void sendError(IoSession session, String responseCode) {
        ((IsoReplySender) session.getHandler()).sendErrorResponse(session, responseCode);
        writeExecutionTime(session);
    }

    /**
     * Elapsed time is the current time minus the START_TIME attribute set at dialog start, logged
     * under the request type's enum name. For example, a start at 1000 ms and a finish at 1250 ms
     * gives 250 ms.
     */
    private void writeExecutionTime(IoSession session) {
        long endTime = System.currentTimeMillis();
        long executionTime = endTime - (long) session.getAttribute(START_TIME);
        PerformanceLog.writePerformanceLog(getRequestType().name(), executionTime);
    }

    /**
     * History entries use the identity stored at dialog start; a SQLException is only logged and
     * not rethrown, so the reply path goes on.
     */
    protected void addSuccessLogEntry(IoSession session, String description) {
        try {
            historyService.addLogEntry(getSerialNumber(session), getDeviceVendor(session), getDeviceModel(session),
                    getRequestType(), getClientIp(session), true, description);
        } catch (SQLException e) {
            logger.error("Error saving log entry to the database: {}", e.getMessage());
        }
    }

    /**
     * Same as addSuccessLogEntry, but the entry is marked as failed and the given message is its
     * description.
     */
    protected void addErrorLogEntry(IoSession session, String message) {
        try {
            historyService.addLogEntry(getSerialNumber(session), getDeviceVendor(session), getDeviceModel(session),
                    getRequestType(), getClientIp(session), false, message);
        } catch (SQLException e) {
            logger.error("Error saving log entry to the database: {}", e.getMessage());
        }
    }

    private String getClientIp(IoSession session) {
        return (String) session.getAttribute(ATTRIBUTE_IP);
    }

    @Override
    public void handleFailedResponseCode(IoSession session, String responseCode) {
        logger.warn("Client returned error: {}", responseCode);
    }

    @Override
    public void handleProtocolException(IoSession session, ProtocolException cause) {
        logger.warn("Session ended with error: {}", cause.getMessage());
        logger.debug("Session ended with error", cause);
    }

    @Override
    public void dialogFinished(IoSession session) {
        logger.info("Session with client {} is closed", session.getRemoteAddress());
    }

    @Override
    public boolean isIncludeDateTime() {
        return true;
    }

    /**
     * The data field that carries the payload, matching the field 61 used in replies.
     */
    @Override
    public int getDataField() {
        return 61;
    }

    @Override
    public boolean isRequireResponseCodeFromClient() {
        return false;
    }

    @Override
    public String getName() {
        // For example, a processing code of 997100 yields "KDH processing code '997100'".
        return "KDH processing code '" + getProcessingCode() + "'";
    }

    protected String getSerialNumber(IoSession session) {
        return (String) session.getAttribute(ATTRIBUTE_SERIAL_NUMBER);
    }

    protected String getDeviceVendor(IoSession session) {
        return (String) session.getAttribute(ATTRIBUTE_VENDOR);
    }

    protected String getDeviceModel(IoSession session) {
        return (String) session.getAttribute(ATTRIBUTE_MODEL);
    }

    public void setHistoryService(HistoryService historyService) {
        this.historyService = historyService;
    }

    public StatisticsCollector getStatisticsCollector() {
        return statisticsCollector;
    }

    public void setStatisticsCollector(StatisticsCollector statisticsCollector) {
        this.statisticsCollector = statisticsCollector;
    }

    /**
     * A KeyGenerator initialised with 112 bits makes a two-key triple DES key from a fresh
     * SecureRandom; the returned bytes are the raw key material read back through DESedeKeySpec.
     */
    protected static byte[] generate3DESKey() throws GeneralSecurityException {
        SecureRandom random = new SecureRandom();
        KeyGenerator generator = KeyGenerator.getInstance("DESede");
        generator.init(112, random);
        return ((DESedeKeySpec)SecretKeyFactory.getInstance("DESede").getKeySpec(generator.generateKey(), DESedeKeySpec
                .class)).getKey();
    }

    public void setKdhService(KdhService kdhService) {
        this.kdhService = kdhService;
    }
}
