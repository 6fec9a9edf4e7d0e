/*
 * Result of parsing a device's KDH response: X509 certificates grouped by type, ISL certificates
 * as raw bytes, root-certificate hashes reported by the device, and a hex KCV string. The fields
 * are final, but the collections passed in are stored without copying, so their contents can still
 * change.
 */
package com.alterel.tm.cah.core.cad.integration.service;

import com.alterel.tm.cah.core.certificate.entity.CertificateType;
import com.alterel.tm.cah.core.certificate.entity.DeviceCertificateRootHash;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CertificatesFromDevice {
    
    /**
     * As built by marshallCertificates, this map always holds both the X509_RKL and X509_SSL keys,
     * and either list may be empty.
     */
    final Map<CertificateType, List<X509Certificate>> x509Certs;
    final List<byte[]> islCerts;
    final Set<DeviceCertificateRootHash> hashesFromDevice;
    /**
     * Null when the response carried no KcvMMK tag.
     */
    final String kcvZMKFromCad;

    public CertificatesFromDevice(Map<CertificateType, List<X509Certificate>> x509Certs, List<byte[]> islCerts,
            Set<DeviceCertificateRootHash> hashesFromDevice, String kcvZMKFromCad) {
        this.x509Certs = x509Certs;
        this.islCerts = islCerts;
        this.hashesFromDevice = hashesFromDevice;
        this.kcvZMKFromCad = kcvZMKFromCad;
    }

    public Map<CertificateType, List<X509Certificate>> getX509Certs() {
        return x509Certs;
    }

    public List<byte[]> getIslCerts() {
        return islCerts;
    }

    public Set<DeviceCertificateRootHash> getHashesFromDevice() {
        return hashesFromDevice;
    }

    public String getKcvZMKFromCad() {
        return kcvZMKFromCad;
    }

    @Override
    public String toString() {
        return "CertificatesFromDevice [x509Certs=" + x509Certs + ", islCerts=" + islCerts + ", hashesFromDevice="
                + hashesFromDevice + ", kcvZMKFromCad=" + kcvZMKFromCad + "]";
    }

}
