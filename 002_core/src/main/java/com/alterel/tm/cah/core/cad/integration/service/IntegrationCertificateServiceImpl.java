/*
 * Talks to a physical cad and turns its KDH responses into grouped certificates.
 * getCerfificateFromPhysicalDevice and pingCad follow the same sequence: build a PhysicalDevice
 * from the cad's ip and port, init it, connect, send one ClientRequestData with a null payload,
 * record the last successful connect time, and shut the device down in finally. They differ in
 * processing code and in what they do with the response. Only the certificate fetch keeps the
 * response, passing it to marshallCertificates, which sorts tags by type and enforces minimum
 * chain sizes.
 */
package com.alterel.tm.cah.core.cad.integration.service;

import com.alterel.tm.cah.core.cad.entity.Cad;
import com.alterel.tm.cah.core.cad.integration.device.PhysicalDevice;
import com.alterel.tm.cah.core.certificate.entity.CertificateType;
import com.alterel.tm.cah.core.certificate.entity.DeviceCertificateRootHash;
import com.alterel.tm.cah.core.exceptions.CahCertificateRuntimeException;
import com.alterel.tm.cah.core.interfaces.CadService;
import com.alterel.tm.cah.core.interfaces.IntegrationCertificateService;
import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.net.iso8583.ClientRequestData;
import com.alterel.tm.common.security.CertUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.evdebex.jump.buffer.HexUtils;

@Service("integrationCertService")
public class IntegrationCertificateServiceImpl implements IntegrationCertificateService {

    private static Logger logger = LoggerFactory.getLogger(IntegrationCertificateServiceImpl.class);

    @Autowired
    private CadService cadService;

    /**
     * Sorts each tag by its runtime class into RKL, SSL or ISL certificates, root hashes or the
     * KCV, ignoring tags of any other class. It then rejects short or inconsistent chains, and
     * turns any parse failure into CahCertificateRuntimeException.
     */
    @Override
    public CertificatesFromDevice marshallCertificates(KDHDataField kdhField) {
        Map<CertificateType, List<X509Certificate>> x509Certs = new HashMap<>();
        List<X509Certificate> x509SslCerts = new ArrayList<>();
        List<X509Certificate> x509RklCerts = new ArrayList<>();
        List<byte[]> islCerts = new ArrayList<>();
        Set<DeviceCertificateRootHash> hashesFromCad = new HashSet<>();
        String kcvZMK = null;
        try {
            for (Object tag : kdhField.tags) {
                if (tag instanceof KDHDataField.DeviceCertificate) {
                    x509RklCerts.add(CertUtils.readCertificate(((KDHDataField.DeviceCertificate) tag).certificate));
                } else if (tag instanceof KDHDataField.EmvCertificate) {
                    islCerts.add(((KDHDataField.EmvCertificate) tag).emvCertificate);
                } else if (tag instanceof KDHDataField.SslCertificate) {
                    x509SslCerts.add(CertUtils.readCertificate(((KDHDataField.SslCertificate) tag).certificate));
                } else if(tag instanceof KDHDataField.IslRootCertHash){
                    // Root hashes are upper-cased hex, while the KCV below is left in whatever
                    // case HexUtils produces.
                    String islRootHash = HexUtils.toHex(((KDHDataField.IslRootCertHash) tag).islRootCertHash, null).toUpperCase();
                    hashesFromCad.add(new DeviceCertificateRootHash(islRootHash, CertificateType.ISL_ROOT));
                } else if(tag instanceof KDHDataField.X509RootCertHash){
                    String x509RootHash = HexUtils.toHex(((KDHDataField.X509RootCertHash) tag).x509RootCertHash, null).toUpperCase();
                    hashesFromCad.add(new DeviceCertificateRootHash(x509RootHash, CertificateType.X509_ROOT));
                } else if(tag instanceof KDHDataField.KcvMMK){
                    // If several KcvMMK tags arrive, the last one in tag order wins.
                    kcvZMK = HexUtils.toHex(((KDHDataField.KcvMMK) tag).kcvMMK, null);
                }
            }
        } catch (CertificateException e) {
            throw new CahCertificateRuntimeException(e.getMessage(), e);
        }

        // Rejects RKL certificates without SSL unless there are at least two. For example, 1 RKL
        // with 0 SSL throws, 1 RKL with 1 SSL passes, and 0 RKL with 0 SSL passes.
        if (!x509RklCerts.isEmpty() && x509SslCerts.isEmpty() && x509RklCerts.size() < 2) {
            throw new CahCertificateRuntimeException(
                    String.format("At least two X509 RKL certificates expected. Actual X509 RKL certificate size from request = [%s], Actual X509 SSL certificate size from request = [%s]",
                            x509RklCerts.size(), x509SslCerts.size()));
        } else if (!x509SslCerts.isEmpty() && x509RklCerts.isEmpty()) {
            throw new CahCertificateRuntimeException(
                    String.format("No root certificate for X509 SSL. Actual X509 RKL certificate size from request = [%s], Actual X509 SSL certificate size from request = [%s]",
                            x509RklCerts.size(), x509SslCerts.size()));
        }
        
        // An ISL chain is either absent or has at least two entries: 0 or 2 pass, 1 throws.
        if (!islCerts.isEmpty() && islCerts.size() < 2) {
            throw new CahCertificateRuntimeException(
                    String.format("At least two ISL certificates expected. Actual ISL certificate size from request = [%s]", islCerts.size()));
        }

        // Both keys are put even when their lists are empty, so callers can call get() on either
        // type without a null check for a missing key.
        x509Certs.put(CertificateType.X509_RKL, x509RklCerts);
        x509Certs.put(CertificateType.X509_SSL, x509SslCerts);

        return new CertificatesFromDevice(x509Certs, islCerts, hashesFromCad, kcvZMK);
    }

    @Override
    public CertificatesFromDevice getCerfificateFromPhysicalDevice(Cad cad) {
        PhysicalDevice physicalDevice = null;
        try {
            physicalDevice = new PhysicalDevice(cad.getIp(), cad.getPort().intValue());
            physicalDevice.initPhysicalDevice();
            IoSession session = physicalDevice.connectAndGetSession();

            // Same shape as the ping request but with a different processing code; the response is
            // parsed for certificates.
            ClientRequestData emptyRequestData = new ClientRequestData(1800, 997800, 61, null);
            KDHDataField responceFromCad = physicalDevice.sendKDHDataFieldRequest(emptyRequestData, session);

            CertificatesFromDevice cadCerts = marshallCertificates(responceFromCad);
            logger.info("Responce for get certificates successful received for cad with id {}", cad.getId());
            // Recorded only after parsing succeeds, so a response with bad certificates does not
            // count as a successful connect.
            cadService.updateLastSuccessTimeConnect(cad);
            return cadCerts;
        } catch (CahCertificateRuntimeException e) {
            if (cad.getId() != null) {
                cadService.updateErrorMessage(cad.getId(), e.getMessage());
            }
            throw new CahCertificateRuntimeException(e.getMessage(), e);
        } finally {
            // Runs on success and on every exception, so each call opens and closes its own device
            // connection; physicalDevice is null only if the constructor threw.
            if (physicalDevice != null) {
                physicalDevice.shutdownPhysicaCad();
            }
        }
    }

    @Override
    public boolean pingCad(Cad cad) {
        PhysicalDevice physicalDevice = null;
        try {
            physicalDevice = new PhysicalDevice(cad.getIp(), cad.getPort().intValue());
            physicalDevice.initPhysicalDevice();
            IoSession session = physicalDevice.connectAndGetSession();
            ClientRequestData emptyRequestData = new ClientRequestData(1800, 997600, 61, null);
            // The response is discarded; getting any reply back without an exception is what
            // counts as alive.
            physicalDevice.sendKDHDataFieldRequest(emptyRequestData, session);
            cadService.updateLastSuccessTimeConnect(cad);
            return true;
        } finally {
            if (physicalDevice != null) {
                physicalDevice.shutdownPhysicaCad();
            }
        }
    }

}
