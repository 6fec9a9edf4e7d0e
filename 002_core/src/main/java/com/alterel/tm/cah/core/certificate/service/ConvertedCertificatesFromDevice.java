/*
 * Holds the X.509 and ISL entities produced by convertAndValidateCertificate, in processing order;
 * the getters return the live lists, which the conversion fills and saveCertificatesFromCad and
 * getHashesRootCertificatesFromDevice read.
 */
package com.alterel.tm.cah.core.certificate.service;

import com.alterel.tm.cah.core.certificate.entity.CertificateISL;
import com.alterel.tm.cah.core.certificate.entity.CertificateX509;

import java.util.ArrayList;
import java.util.List;

/**
 * Контейнер для хранения конвертированных сертификатов с устройства
 */
public class ConvertedCertificatesFromDevice {

    final List<CertificateX509> x509Certs = new ArrayList<>();
    final List<CertificateISL> islCerts = new ArrayList<>();

    public List<CertificateX509> getX509Certs() {
        return x509Certs;
    }

    public List<CertificateISL> getIslCerts() {
        return islCerts;
    }

}
