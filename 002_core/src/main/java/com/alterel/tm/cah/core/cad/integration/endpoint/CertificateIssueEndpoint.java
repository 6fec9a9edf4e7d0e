/*
 * Receives ISO 8583 requests from POS devices that want certificates issued or reissued, and
 * passes each one to a CAD through that CAD's device queue. handleClientRequest validates fields
 * 48, 61 and 42 into a DataFromPosRequest and copies device details onto the session. On first
 * issue it also looks up the SAM cryptogram. It then picks the CAD, builds a KDH-based CADRequest
 * and enqueues it. No success reply is sent on that path: CADResponseListener answers later, when
 * the CAD responds, either with the CAD's KDH data in field 61 or with the CAD's error code.
 * IoSession attributes are the state shared between request handling, the listener and the
 * history-record methods, so whatever has been stored before a failure is what the error record
 * carries.
 */
package com.alterel.tm.cah.core.cad.integration.endpoint;

import com.alterel.tm.cah.core.cad.entity.CadStatus;
import com.alterel.tm.cah.core.cad.integration.devicequeue.DeviceQueueProcessor;
import com.alterel.tm.cah.core.interfaces.CADQueueManager;
import com.alterel.tm.cah.core.interfaces.CadService;
import com.alterel.tm.cah.core.interfaces.HistoryService;
import com.alterel.tm.cah.core.interfaces.SAMService;
import com.alterel.tm.common.devicequeue.SecurityDeviceRequest;
import com.alterel.tm.common.devicequeue.SecurityDeviceResponseListener;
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
import com.alterel.tm.common.utils.HexUtils;
import com.alterel.tm.server.EndpointsDispatcher;

import java.math.BigInteger;
import java.sql.SQLException;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;

/**
 * One endpoint instance serves every connection, so per-request data lives only in session
 * attributes; the instance holds just the injected services and the two marshallers.
 */
public class CertificateIssueEndpoint implements ServerSideIso8583Endpoint, KDHResponseCodes {

    private static Logger logger = LoggerFactory.getLogger(CertificateIssueEndpoint.class);


    /**
     * Keys for the session attributes written during a request and read back by history records,
     * the response listener and the MDC/log helpers.
     */
    public static final String ATTRIBUTE_SERIAL_NUMBER = "com.alterel.tm.cah.iop.sn";
    public static final String ATTRIBUTE_VENDOR = "com.alterel.tm.cah.iop.vendor";
    public static final String ATTRIBUTE_MODEL = "com.alterel.tm.cah.iop.model";
    public static final String ATTRIBUTE_IP = "com.alterel.tm.cah.iop.ip";
    public static final String ATTRIBUTE_SAM_ID = "com.alterel.tm.cah.iop.sam_id";
    public static final String ATTRIBUTE_DEVICE_ID = "com.alterel.tm.cah.iop.deviceId";
    public static final String ATTRIBUTE_DEVICE_TYPE = "com.alterel.tm.cah.iop.deviceType";
    public static final String ATTRIBUTE_CAD_ID = "com.alterel.tm.cah.cad.id";

    @Autowired
    private EndpointsDispatcher dispatcher;

    @Autowired
    private StatisticsCollector statisticsCollector;

    @Autowired
    private CADQueueManager cadQueueManager;

    @Autowired
    private HistoryService historyService;

    @Autowired
    private SAMService samService;

    @Autowired
    private CadService cadService;

    /**
     * Built once in the constructor and reused for every request; field61Marshaller is also used
     * by CADResponseListener to encode the reply.
     */
    private Marshaller field61Marshaller;
    private Marshaller field48Marshaller;

    public CertificateIssueEndpoint() {
        field61Marshaller = Marshaller.createSingleClassMarshaller(Field61.class);
        field48Marshaller = Marshaller.createSingleClassMarshaller(Field48.class);
    }

    @Override
    public void endpointRegistered() {
        // Registration is delegated to the injected dispatcher, so the dispatcher must already be
        // wired when the container calls this.
        dispatcher.endpointRegistered(this, null);
    }

    @Override
    public void endpointUnregistered() {
        dispatcher.endpointUnregistered(this, null);
    }

    @Override
    public ApplicationProtocol getEndpointProtocol() {
        return ApplicationProtocol.iso8583;
    }

    @Override
    public String getName() {
        return "CAD Tunnel";
    }

    @Override
    public StatisticsCollector getStatisticsCollector() {
        return statisticsCollector;
    }

    @Override
    public void handleClientConnected(IoSession session) {
        logger.info("Client {} connected", session.getRemoteAddress());
    }

    @Override
    public void handleDialogStart(IoSession session, Iso8583Message message) throws ProtocolException.ResponseCodeException {
        // Stored here so getClientIp has a value for request logging and history records; if this
        // callback has not run, the IP stays null there.
        session.setAttribute(ATTRIBUTE_IP, session.getRemoteAddress().toString());
    }

    @Override
    public void handleResponseProcess(IoSession session, int blocksSent, int blocksTotal) {

    }

    /**
     * Only validates, resolves the CAD and enqueues; the reply comes from CADResponseListener.
     * Every failure before the enqueue completes gets an immediate error reply and an error
     * history record: ResponseCodeException keeps its own code, anything else is answered with 96.
     */
    @Override
    public void handleClientRequest(IoSession session, Iso8583Message message) {
        byte[] cryptogramm = null;
        Long cadId = null;
        try {
            // The serial from field 42 goes into the logging MDC only when the field is present;
            // the finally block removes it so the value does not stay on a reused thread.
            if ((message != null)
                    && (message.bitmap != null)
                    && (message.bitmap.cardAcqId)) {
                MDC.put("SN", message.cardAcqId);
            }
            logger.info("Client {} connected", getClientIp(session));
            // Check if such request can be processed in general
            DataFromPosRequest dataFromPosRequest = validateAndParseRequest(message);

            logger.info("POS message parsed successfully");

            boolean reissueCertificate = false;
            // The tag value is turned into a BigInteger and compared as an int with 1, so only a
            // value of 1 means reissue; any other value, or a missing tag, takes the issue path.
            if ((dataFromPosRequest.getReissueCertificate() != null)
                    && (new BigInteger(dataFromPosRequest.getReissueCertificate()).intValue() == BigInteger.ONE.intValue()))
            {
                reissueCertificate = true;
            }

            logger.info("Parsed data from POS. Model = {}", dataFromPosRequest.getModel());
            logger.info("Parsed data from POS. SerialNumber = {}", dataFromPosRequest.getSerialNumber());
            logger.info("Parsed data from POS. Tag 17 . Reissue = {}", reissueCertificate);

            //Старый девайс: нет хешей корневых сертификатов и не запрошен реиссью
            boolean oldPosDevice = false;
            // CollectionUtils.isEmpty treats a null list as empty, so absent and empty hash lists
            // count the same here.
            if (!reissueCertificate
                    && CollectionUtils.isEmpty(dataFromPosRequest.getIslRootCertHash())
                    && CollectionUtils.isEmpty(dataFromPosRequest.getX509RootCertHash()))
            {
                oldPosDevice = true;
            }
            logger.info("Parsed data from POS. Old device . Old device= {}", oldPosDevice);

            // Runs before the SAM and CAD lookups so that any later error record already has
            // vendor, model and device id; a SQLException from the device-id lookup ends in the
            // generic catch with code 96.
            setSessionParamsFromPOS(dataFromPosRequest, session);

            // Issue path: findCryptogramm checks the SAM and stores its id on the session, and
            // that id is read back to choose the CAD. Reissue path: no SAM lookup, cryptogramm
            // stays null and no cryptogram tag is sent to the CAD.
            if (!reissueCertificate) {
                cryptogramm = findCryptogramm(dataFromPosRequest.getSamSerialNumber(), session);
                logger.info("Parsed data from POS. Finded cryptogramm");
                Long samId = (Long) session.getAttribute(ATTRIBUTE_SAM_ID);

                cadId = cadQueueManager.findCadByPosRequestIssue(dataFromPosRequest, samId);
            } else {
                cadId = cadQueueManager.findCadByPosRequestReissue(dataFromPosRequest);
            }

            logger.info("CAD found. ID: {}", Long.toHexString(cadId));

            // A CAD id with no queue processor is rejected with 96 before anything is enqueued.
            DeviceQueueProcessor currentProcessor = cadQueueManager.getProcessorByCadId(cadId);
            if (currentProcessor == null) {
                throw new ProtocolException.ResponseCodeException("96",
                        String.format("Error get queue for cad with id %s", cadId));
            }

            logger.info("Queue processor for CAD {}:{} found", currentProcessor.getDeviceHost(), currentProcessor.getDevicePort());

            // Stored before enqueueing because the listener reads it to update CAD status, and
            // both history records include it.
            session.setAttribute(ATTRIBUTE_CAD_ID, cadId);
            CADRequest cadRequest = createCADRequest(dataFromPosRequest, cryptogramm, session);

            logger.info("CAD request created for SN {}", cadRequest.getSerialNumber());
            logger.debug("CAD request data: {}", cadRequest.getRequestData().toString());

            // A false return from addRequest is reported as a queue overload with code 96, and the
            // request is not retried.
            if (!currentProcessor.addRequest(cadRequest)) {
                throw new ProtocolException.ResponseCodeException("96",
                        String.format("CAD queue overload for Cad with id=[%s], ip=[%s], port[%s]", cadId,
                                currentProcessor.getDeviceHost(),
                                currentProcessor.getDevicePort()));
            }
        } catch (ProtocolException.ResponseCodeException e) {
            // The reply is sent before the history record is written; the session handler must be
            // an IsoReplySender for the cast to work.
            logger.warn("Request from {} processed with error {}. Reason: {}",
                    session.getRemoteAddress(), e.getResponseCode(), e.getMessage());
            ((IsoReplySender) session.getHandler()).sendErrorResponse(session, e.getResponseCode());
            addErrorLogEntry(session, e.getMessage());
        } catch (Exception e) {
            // Covers SQLException and runtime errors; these always get code 96, whatever the
            // cause.
            logger.warn("Database error while processing request from {}", session.getRemoteAddress(), e);
            ((IsoReplySender) session.getHandler()).sendErrorResponse(session, "96");
            addErrorLogEntry(session, e.getMessage());
        } finally {
            MDC.remove("SN");
        }
    }

    /**
     * The device id comes from the history service, keyed by serial number and device type; these
     * attributes are what later history records report, with "Unknown" as the default for vendor
     * and model.
     */
    private void setSessionParamsFromPOS(DataFromPosRequest dataFromPosRequest, IoSession session) throws SQLException {
        session.setAttribute(ATTRIBUTE_SERIAL_NUMBER, dataFromPosRequest.getSerialNumber());
        session.setAttribute(ATTRIBUTE_MODEL, dataFromPosRequest.getModel());
        session.setAttribute(ATTRIBUTE_VENDOR, dataFromPosRequest.getVendor());
        session.setAttribute(ATTRIBUTE_DEVICE_TYPE, dataFromPosRequest.getDeviceType());

        session.setAttribute(ATTRIBUTE_DEVICE_ID, historyService.getDeviceId(dataFromPosRequest.getSerialNumber(), dataFromPosRequest.getDeviceType()));
    }

    /**
     * The binary SAM serial is hex-encoded for lookup. An unknown SAM and a SAM that is switched
     * off both give code 77 and differ only in the message. The cryptogram bytes are then fetched
     * by SAM id.
     */
    private byte[] findCryptogramm(byte[] samSerialNumber, IoSession session) throws SQLException, ProtocolException.ResponseCodeException {
        Long samId = samService.findCryptogramm(HexUtils.toHex(samSerialNumber));

        if (samId == null) {
            throw new ProtocolException.ResponseCodeException("77",
                    "SAM cryptogramm with sn " + HexUtils.toHex(samSerialNumber) + " not found");
        } else {
            // SAM must be switched on
            if (!samService.isOn(samId)) {
                throw new ProtocolException.ResponseCodeException("77",
                        "SAM cryptogramm with sn " + HexUtils.toHex(samSerialNumber) + " is off");
            }
        }

        // Set only after both checks pass, so on this path an error record for a rejected SAM
        // carries no SAM id.
        session.setAttribute(ATTRIBUTE_SAM_ID, samId);
        logger.info("Parsed data from POS. Sam serial number= {}", HexUtils.toHex(samSerialNumber));
        return samService.getCryptogramm(samId);
    }

    /**
     * Builds the KDH field sent to the CAD. The SAM serial tag comes first when present, then the
     * cryptogram, then CSR/MAC pairs, EMV data, hash and certificate lists, and the reissue flag.
     * Each CSR is forwarded only together with its MAC; for example, a DeviceCSR without a
     * DeviceCsrMac sends neither tag.
     */
    private CADRequest createCADRequest(DataFromPosRequest dataFromPosRequest, byte[] cryptogramm, IoSession session){

        KDHDataField cadDataField;

        if (dataFromPosRequest.getSamSerialNumber() != null) {
            cadDataField = new KDHDataField(
                    new KDHDataField.SamSerialNumber(dataFromPosRequest.getSamSerialNumber()));
        } else {
            cadDataField = new KDHDataField();
        }

        if (cryptogramm != null) {
            cadDataField.tags.add(new KDHDataField.SamMacCryptogramm(cryptogramm));
        }
        if ((dataFromPosRequest.getDeviceCSR() != null) && (dataFromPosRequest.getCsrMac() != null)) {
            cadDataField.tags.add(new KDHDataField.DeviceCSR(dataFromPosRequest.getDeviceCSR()));
            cadDataField.tags.add(new KDHDataField.DeviceCsrMac(dataFromPosRequest.getCsrMac()));
        }
        if ((dataFromPosRequest.getSslCSR() != null) && (dataFromPosRequest.getSslMac() != null)) {
            cadDataField.tags.add(new KDHDataField.SslCSR(dataFromPosRequest.getSslCSR()));
            cadDataField.tags.add(new KDHDataField.SslCsrMac(dataFromPosRequest.getSslMac()));
        }

        KDHDataField.EmvCSR emvCSR = dataFromPosRequest.getEmvCSR();
        if ((emvCSR != null) && (dataFromPosRequest.getEmvCsrMac() != null)) {
            // The device type tag is sent only with the EMV CSR pair and is narrowed to a short.
            cadDataField.tags.add(new KDHDataField.DeviceType(dataFromPosRequest.getDeviceType().shortValue()));
            cadDataField.tags.add(new KDHDataField.EmvCSR(emvCSR.serialNumber, emvCSR.deviceName, emvCSR.publicKey));
            cadDataField.tags.add(new KDHDataField.EmvCsrMac(dataFromPosRequest.getEmvCsrMac()));
        }

        // List tags are forwarded one per element, in the order they were parsed from the request.
        if ((dataFromPosRequest.getIslRootCertHash() != null && !dataFromPosRequest.getIslRootCertHash().isEmpty())) {
            for (byte[] element : dataFromPosRequest.getIslRootCertHash()) {
                cadDataField.tags.add(new KDHDataField.IslRootCertHash(element));
            }
        }
        if ((dataFromPosRequest.getX509RootCertHash() != null && !dataFromPosRequest.getX509RootCertHash().isEmpty())) {
            for (byte[] element : dataFromPosRequest.getX509RootCertHash()) {
                cadDataField.tags.add(new KDHDataField.X509RootCertHash(element));
            }
        }
        if (dataFromPosRequest.getReissueCertificate() != null){
            cadDataField.tags.add(new KDHDataField.ReissueCertificate(dataFromPosRequest.getReissueCertificate()));
        }

        if ((dataFromPosRequest.getX509SSLCerts() != null && !dataFromPosRequest.getX509SSLCerts().isEmpty())) {
            for (byte[] element : dataFromPosRequest.getX509SSLCerts()) {
                cadDataField.tags.add(new KDHDataField.SslCertificate(element));
            }
        }

        if ((dataFromPosRequest.getX509RKLCerts() != null && !dataFromPosRequest.getX509RKLCerts().isEmpty())) {
            for (byte[] element : dataFromPosRequest.getX509RKLCerts()) {
                cadDataField.tags.add(new KDHDataField.DeviceCertificate(element));
            }
        }
        if ((dataFromPosRequest.getIslCerts() != null && !dataFromPosRequest.getIslCerts().isEmpty())) {
            for (byte[] element : dataFromPosRequest.getIslCerts()) {
                cadDataField.tags.add(new KDHDataField.EmvCertificate(element));
            }
        }

        // The listener is bound to this session, so the CAD's answer goes back to the connection
        // that asked; field 48 is passed along unchanged.
        return new CADRequest(new CADResponseListener(session), dataFromPosRequest.getSerialNumber(),
                cadDataField, dataFromPosRequest.getField48());
    }

    /**
     * Fields 61, 48 and 42 must all be flagged in the bitmap, checked in that order, each with
     * code 30. Field 48 is then parsed for identity data and field 61 for the KDH payload, and the
     * tag rules below are enforced.
     */
    private DataFromPosRequest validateAndParseRequest(Iso8583Message message) throws ProtocolException.ResponseCodeException, SQLException {
        if (!message.bitmap.field61) {
            throw new ProtocolException.ResponseCodeException("30", "No field #61 in request");
        }
        if (!message.bitmap.field48) {
            throw new ProtocolException.ResponseCodeException("30", "No field #48 in request");
        }
        if (!message.bitmap.cardAcqId) {
            throw new ProtocolException.ResponseCodeException("30", "No field #42 in request");
        }

        DataFromPosRequest dataFromPosRequest = new DataFromPosRequest();
        try {
            dataFromPosRequest.setField48((Field48) field48Marshaller.unmarshal(new FifoBuffer(message.field48)));
        } catch (JumpException e) {
            throw new ProtocolException.ResponseCodeException("30", "Incorrect field #48 contents");
        }

        // A field 42 that trims to empty, for example all spaces, means the serial comes from the
        // DeviceAdditionalSerialNumber tag in field 48. Otherwise that tag is ignored. If a tag is
        // repeated, the last one wins.
        String standartSerialNumber = message.cardAcqId.trim();
        boolean longSerialNumber = "".equals(standartSerialNumber);

        if (!longSerialNumber) {
            dataFromPosRequest.setSerialNumber(standartSerialNumber);
        }

        for (Object o : dataFromPosRequest.getField48().tags) {
            if (o instanceof Field48.DeviceModel) {
                dataFromPosRequest.setModel(((Field48.DeviceModel) o).model);
            } else if (o instanceof Field48.DeviceVendor) {
                dataFromPosRequest.setVendor(((Field48.DeviceVendor) o).vendor);
            } else if (o instanceof Field48.DeviceAdditionalSerialNumber && longSerialNumber) {
                dataFromPosRequest.setSerialNumber(((Field48.DeviceAdditionalSerialNumber) o).additionalSerialNumber);
            }
        }

        // Vendor and model are required, but the serial is not checked, so it can stay null when
        // field 42 is blank and field 48 has no additional-serial tag.
        if (dataFromPosRequest.getVendor() == null) {
            throw new ProtocolException.ResponseCodeException("30", "No device vendor information in request");
        }
        if (dataFromPosRequest.getModel() == null) {
            throw new ProtocolException.ResponseCodeException("30", "No device model information in request");
        }

        FifoBuffer buf = new FifoBuffer(message.field61);
        try {
            dataFromPosRequest.setField61((Field61) field61Marshaller.unmarshal(buf));
        } catch (JumpException e) {
            throw new ProtocolException.ResponseCodeException("30", "Corrupted field #61 in request");
        }

        // Only the first KDHDataField inside field 61 is used; any later one is ignored.
        for (Object o : dataFromPosRequest.getField61().tags) {
            if (o instanceof KDHDataField) {
                dataFromPosRequest.setKdhField((KDHDataField) o);
                break;
            }
        }
        if (dataFromPosRequest.getKdhField() == null) {
            throw new ProtocolException.ResponseCodeException("30", "No KDH tag in request");
        }
        // Single-value tags overwrite each other, so the last occurrence wins. Hash and
        // certificate tags are appended to the lists returned by the getters, so those lists must
        // exist before parsing.
        for (Object tag : dataFromPosRequest.getKdhField().tags) {
            if (tag instanceof KDHDataField.SamSerialNumber) {
                dataFromPosRequest.setSamSerialNumber(((KDHDataField.SamSerialNumber) tag).serialNumber);

            } else if (tag instanceof KDHDataField.DeviceCSR) {
                dataFromPosRequest.setDeviceCSR(((KDHDataField.DeviceCSR) tag).csr);

            } else if (tag instanceof KDHDataField.DeviceCsrMac) {
                dataFromPosRequest.setCsrMac(((KDHDataField.DeviceCsrMac) tag).mac);

            } else if (tag instanceof KDHDataField.SslCSR) {
                dataFromPosRequest.setSslCSR(((KDHDataField.SslCSR) tag).csr);

            } else if (tag instanceof KDHDataField.SslCsrMac) {
                dataFromPosRequest.setSslMac(((KDHDataField.SslCsrMac) tag).mac);

            } else if (tag instanceof KDHDataField.DeviceType) {
                dataFromPosRequest.setDeviceType((int) ((KDHDataField.DeviceType) tag).deviceType);

            } else if (tag instanceof KDHDataField.EmvCSR) {
                dataFromPosRequest.setEmvCSR((KDHDataField.EmvCSR) tag);

            } else if (tag instanceof KDHDataField.EmvCsrMac) {
                dataFromPosRequest.setEmvCsrMac(((KDHDataField.EmvCsrMac) tag).emvCsrMac);

            } else if (tag instanceof KDHDataField.ReissueCertificate) {
                dataFromPosRequest.setReissueCertificate(((KDHDataField.ReissueCertificate) tag).reissueCertificate);

            } else if (tag instanceof KDHDataField.IslRootCertHash) {
                dataFromPosRequest.getIslRootCertHash().add(((KDHDataField.IslRootCertHash) tag).islRootCertHash);

            } else if (tag instanceof KDHDataField.X509RootCertHash) {
                dataFromPosRequest.getX509RootCertHash().add(((KDHDataField.X509RootCertHash) tag).x509RootCertHash);

            } else if (tag instanceof KDHDataField.DeviceCertificate) {
                dataFromPosRequest.getX509RKLCerts().add(((KDHDataField.DeviceCertificate) tag).certificate);

            } else if (tag instanceof KDHDataField.EmvCertificate) {
                dataFromPosRequest.getIslCerts().add(((KDHDataField.EmvCertificate) tag).emvCertificate);

            } else if (tag instanceof KDHDataField.SslCertificate) {
                dataFromPosRequest.getX509SSLCerts().add(((KDHDataField.SslCertificate) tag).certificate);

            } else if (tag instanceof KDHDataField.DeviceTimeoutPOS) {
                dataFromPosRequest.setDeviceTimeoutPos(((KDHDataField.DeviceTimeoutPOS) tag).deviceTimeoutPos);
            }
        }

        // These checks apply only when there is no reissue tag at all; a request with the tag
        // skips them whatever its value. Device type 0 needs at least one CSR and at least one MAC
        // of any kind. Any other type needs the EMV CSR and its MAC and must not carry device or
        // SSL CSR/MAC tags. For example, type 3 with EmvCSR, EmvCsrMac and a DeviceCSR is rejected
        // as an unexpected tag.
        if (dataFromPosRequest.getReissueCertificate() == null) {
            if (dataFromPosRequest.getSamSerialNumber() == null) {
                throw new ProtocolException.ResponseCodeException("30", "No tag #0A in request");
            }
            if (dataFromPosRequest.getDeviceType() == 0) {
                if (dataFromPosRequest.getDeviceCSR() == null && dataFromPosRequest.getSslCSR() == null && dataFromPosRequest.getEmvCSR() == null) {
                    throw new ProtocolException.ResponseCodeException("30", "No tag #4 or #0C or #14 in request");
                }
                if (dataFromPosRequest.getCsrMac() == null && dataFromPosRequest.getSslMac() == null && dataFromPosRequest.getEmvCsrMac() == null) {
                    throw new ProtocolException.ResponseCodeException("30", "No tag #5 or #0D or #15 in request");
                }
            } else {
                if (dataFromPosRequest.getEmvCSR() == null || dataFromPosRequest.getEmvCsrMac() == null) {
                    throw new ProtocolException.ResponseCodeException("30", "No tag #14 or #15 in request");
                }
                if (dataFromPosRequest.getDeviceCSR() != null || dataFromPosRequest.getSslCSR() != null || dataFromPosRequest.getCsrMac() != null || dataFromPosRequest.getSslMac() != null) {
                    throw new ProtocolException.ResponseCodeException("30", "Unexpected tag #4 or #0C or #5 or #0D found in request");
                }
            }
        }
        return dataFromPosRequest;
    }

    /**
     * Writes a record with status 1 and the message. Attributes that were never set come out as
     * null ids and "Unknown" vendor or model. A database failure is only logged, so it never
     * changes the reply already sent.
     */
    protected void addErrorLogEntry(IoSession session, String message) {
        try {
            historyService.addHistoryRecord(
                    (Long) session.getAttribute(ATTRIBUTE_SAM_ID),
                    (Long) session.getAttribute(ATTRIBUTE_DEVICE_ID),
                    getDeviceVendor(session),
                    getDeviceModel(session),
                    getClientIp(session),
                    1,
                    message,
                    (Long) session.getAttribute(ATTRIBUTE_CAD_ID)
            );
        } catch (SQLException e) {
            logger.error("Error saving log entry to the database: {}", e.getMessage());
        }
    }


    protected String getSerialNumber(IoSession session) {
        // Returns "Unknown" when no serial has been stored on the session yet.
        return (String) session.getAttribute(ATTRIBUTE_SERIAL_NUMBER, "Unknown");
    }

    protected String getDeviceVendor(IoSession session) {
        return (String) session.getAttribute(ATTRIBUTE_VENDOR, "Unknown");
    }

    protected String getDeviceModel(IoSession session) {
        return (String) session.getAttribute(ATTRIBUTE_MODEL, "Unknown");
    }

    private String getClientIp(IoSession session) {
        // Has no default and returns null if handleDialogStart has not stored the IP.
        return (String) session.getAttribute(ATTRIBUTE_IP);
    }


    @Override
    public void handleFailedResponseCode(IoSession session, String responseCode) {
        // Error codes sent back by the client are only logged; no history record or session change
        // follows.
        logger.warn("Client returned error: {}", responseCode);
    }


    /**
     * Mirrors addErrorLogEntry with status 0 and no message; it is called only after a success
     * reply has been sent.
     */
    protected void addSuccessLogEntry(IoSession session) {
        try {
            historyService.addHistoryRecord(
                    (Long) session.getAttribute(ATTRIBUTE_SAM_ID),
                    (Long) session.getAttribute(ATTRIBUTE_DEVICE_ID),
                    getDeviceVendor(session),
                    getDeviceModel(session),
                    getClientIp(session),
                    0,
                    null,
                    (Long) session.getAttribute(ATTRIBUTE_CAD_ID));
        } catch (SQLException e) {
            logger.error("Error saving log entry to the database: {}", e.getMessage());
        }
    }

    @Override
    public void handleProtocolException(IoSession session, ProtocolException cause) {
        logger.warn("Session ended with error: {}", cause.getMessage());
        logger.debug("Session ended with error", cause);
    }

    @Override
    public void dialogFinished(IoSession session) {
        logger.info("Dialog with client {} is finished", session.getRemoteAddress());
    }

    @Override
    public boolean isIncludeDateTime() {
        return true;
    }

    /**
     * Field 61 is the data field for both the parsed request and the listener's reply.
     */
    @Override
    public int getDataField() {
        return 61;
    }

    @Override
    public int getProcessingCode() {
        return 997700;
    }

    @Override
    public int getMessageType() {
        return 0;
    }

    public boolean isRequireResponseCodeFromClient() {
        return false;
    }

    /**
     * These setters let the statistics, SAM and history services be supplied directly instead of
     * by field injection.
     */
    public void setStatisticsCollector(StatisticsCollector statisticsCollector) {
        this.statisticsCollector = statisticsCollector;
    }

    public void setSamService(SAMService samService) {
        this.samService = samService;
    }

    public void setHistoryService(HistoryService historyService) {
        this.historyService = historyService;
    }

    /**
     * Response listener for CAD requests
     */
    private class CADResponseListener implements SecurityDeviceResponseListener {

        /**
         * One listener is created per request and runs after handleClientRequest has returned, so
         * everything it needs comes from this session's attributes.
         */
        private IoSession session;

        public CADResponseListener(IoSession session) {
            this.session = session;
        }

        @Override
        public void handleSuccessResponse(SecurityDeviceRequest request, KDHDataField kdhDataField) {
            try {
                FifoBuffer responseBuf = new FifoBuffer();
                Field61 field61 = new Field61(kdhDataField);
                try {
                    field61Marshaller.marshall(field61, responseBuf);
                } catch (JumpException e) {
                    logger.warn("Error creating response message", e);
                    throw new ProtocolException.ResponseCodeException("96", "System error: error creating response message");
                }

                ServerResponseData serverResponse = new ServerResponseData(61, responseBuf.toByteArray());


                ((IsoReplySender) session.getHandler()).sendSuccessResponse(session, serverResponse);
                // Success is recorded only after the reply is sent. When the ProtocolException
                // branch runs, no history record is written and the session is closed instead.
                addSuccessLogEntry(session);
            } catch (ProtocolException e) {
                logger.warn("Error sending response to the client {}", session.getRemoteAddress());
                session.close(true);
            }
        }

        @Override
        public void handleErrorResponse(SecurityDeviceRequest request, String responseCode) {
            logger.warn("Error response for {} received from CAD: {}", session.getRemoteAddress(), responseCode);

            ((IsoReplySender) session.getHandler()).sendErrorResponse(session, responseCode);
            String error = String.format("CAD error, code %s", responseCode);
            addErrorLogEntry(session, error);

            cadService.updateStatus((Long) session.getAttribute(ATTRIBUTE_CAD_ID), CadStatus.NO_CONNECTION);
            cadService.updateErrorMessage((Long) session.getAttribute(ATTRIBUTE_CAD_ID), error);
            session.close(true);

        }
    }
}
