/*
 * Handles processing code 997100. It reads the device's certificate chain from the KDH tag, passes
 * the chain with the session's device identity to the KDH service, and replies with the service's
 * certificates in a KDH field. Failures become response-code exceptions that are written to
 * history and rethrown, so the base handler sends the error reply. A failed send is written to
 * history without an exception.
 */
package com.alterel.tm.kdh.iop.endpoints;

import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.security.CertUtils;
import com.alterel.tm.kdh.core.services.RequestType;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.session.IoSession;

/**
 * Тип сообщения - обмен сертификатами:
 *
 * Обработка 997100: Обмен цепочками сертификатов:
 *     - на входе сертификаты устройства в теге KDH, упакованном в ISO8583-поле 61
 *     - на выходе сертификаты KDH в теге KDH, упакованном в ISO8583-поле 61
 *
 */
public class CertificateExchangeEndpoint extends BaseKDHEndpoint {
    @Override
    protected RequestType getRequestType() {
        return RequestType.certificatesExchange;
    }

    @Override
    public void handleResponseProcess(IoSession session, int blocksSent, int blocksTotal) {
    }

    @Override
    protected void handleClientRequest(IoSession session, KDHDataField kdhField) throws ProtocolException
            .ResponseCodeException {
        try {
            // The base class passes null when field 61 was absent, and this exchange treats that
            // as an error with code 30.
            if (kdhField == null) {
                throw new ProtocolException.ResponseCodeException("30", "No KDH tag or ISO field #61 " +
                        "in request");
            }
            List<X509Certificate> certChain = new ArrayList<>();
            // Only DeviceCertificate tags are parsed, in order, and the failure index counts
            // certificates. For example, if the third certificate tag does not parse, two were
            // read and the message names certificate 3, with code 76.
            for (Object o : kdhField.tags) {
                if (o instanceof KDHDataField.DeviceCertificate) {
                    try {
                        certChain.add(CertUtils.readCertificate(((KDHDataField.DeviceCertificate) o).certificate));
                    } catch (CertificateException e) {
                        logger.warn("Certificate #" + (certChain.size() + 1) + " in request is incorrect", e);
                        throw new ProtocolException.ResponseCodeException("76", "Certificate # "
                                + (certChain.size() + 1) + " is invalid");
                    }
                }
            }
            // A KDH tag with no certificate tags also fails with code 76.
            if (certChain.size() == 0) {
                throw new ProtocolException.ResponseCodeException("76", "No certificates found " +
                        "in request");
            }

            List<X509Certificate> responseChain = kdhService.performCertificateExchange(getSerialNumber(session),
                    getDeviceVendor(session), getDeviceModel(session), certChain);
            KDHDataField response = new KDHDataField();
            // Each returned certificate is sent in its encoded form as a KDHCertificate tag, in
            // the service's order; one encoding failure fails the whole reply with code 96.
            for (X509Certificate crt : responseChain) {
                try {
                    response.tags.add(new KDHDataField.KDHCertificate(crt.getEncoded()));
                } catch (CertificateEncodingException e) {
                    logger.warn("Incorrect encoding of certificate " + crt, e);
                    throw new ProtocolException.ResponseCodeException("96", "Incorrect KDH " +
                            "certificate");
                }
            }
            if (sendResponse(session, response)) {
                logger.info("Successfully sent certificates to {}/{} (S/N {})", getDeviceModel(session),
                        getDeviceVendor(session), getSerialNumber(session));
                addSuccessLogEntry(session, null);
            } else {
                addErrorLogEntry(session, "Error sending response");
            }
        } catch (ProtocolException.ResponseCodeException e) {
            logger.info("Certificate exchange request is unsuccessful", e);
            addErrorLogEntry(session, e.getMessage());
            throw e;
        }
    }

    @Override
    public int getProcessingCode() {
        return 997100;
    }

    @Override
    public int getMessageType() {
        return 0;
    }
}
