/*
 * Mutable holder for three nullable Long certificate ids, labelled rkl, ssl and isl, each with a
 * plain getter and setter; nothing here links the three values or checks them.
 */
package com.alterel.tm.cah.core.certificate.dao;

public class SavedIdsCertificate {

    private Long rklCertificateId;
    private Long sslCertificateId;
    private Long islCertificateId;

    public Long getRklCertificateId() {
        return rklCertificateId;
    }

    public void setRklCertificateId(Long rklCertificateId) {
        this.rklCertificateId = rklCertificateId;
    }

    public Long getSslCertificateId() {
        return sslCertificateId;
    }

    public void setSslCertificateId(Long sslCertificateId) {
        this.sslCertificateId = sslCertificateId;
    }

    public Long getIslCertificateId() {
        return islCertificateId;
    }

    public void setIslCertificateId(Long islCertificateId) {
        this.islCertificateId = islCertificateId;
    }
}
