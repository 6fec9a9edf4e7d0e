/*
 * Holds one certificate. Type and content are fixed by the constructor, and subject, issuer,
 * serial number, validity dates and key identifiers are set afterwards. The class itself does no
 * parsing or validation.
 */
package com.alterel.tm.cah.core.certificate.entity;

import java.util.Date;

/**
 * X509 certificate of a CAD as stored in CAH_CAD_CERT_X509; the content is the PEM text.
 */
public class CertificateX509 {

    /**
     * A boxed Long, so it stays null until setId is called.
     */
    private Long id;
    private Long parentId;
    /**
     * Type and content are final and have no setters, so they cannot change after construction.
     */
    private final CertificateType type;
    private final String content;
    private String subject;
    private String issuer;
    private String serialNumber;
    /**
     * getValidDateFrom and getValidDateTo hand out the stored Date objects themselves, so changes
     * made by a caller show in this entity.
     */
    private Date validDateFrom;
    private Date validDateTo;
    private String publicKeyAlgoritm;
    private String subjectKeyId;
    private String issuerKeyId;
    private String timeToExpiration;

    /**
     * Only type and content are given here. Every other field stays null until its setter runs.
     */
    public CertificateX509(CertificateType type, String content) {
        this.type = type;
        this.content = content;
    }

    public CertificateType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Date getValidDateFrom() {
        return validDateFrom;
    }

    public void setValidDateFrom(Date validDateFrom) {
        this.validDateFrom = validDateFrom;
    }

    public Date getValidDateTo() {
        return validDateTo;
    }

    public void setValidDateTo(Date validDateTo) {
        this.validDateTo = validDateTo;
    }

    public String getPublicKeyAlgoritm() {
        return publicKeyAlgoritm;
    }

    public void setPublicKeyAlgoritm(String publicKeyAlgoritm) {
        this.publicKeyAlgoritm = publicKeyAlgoritm;
    }

    public String getSubjectKeyId() {
        return subjectKeyId;
    }

    public void setSubjectKeyId(String subjectKeyId) {
        this.subjectKeyId = subjectKeyId;
    }

    public String getIssuerKeyId() {
        return issuerKeyId;
    }

    public void setIssuerKeyId(String issuerKeyId) {
        this.issuerKeyId = issuerKeyId;
    }

    public void setTimeToExpiration(String timeToExpiration) {
        this.timeToExpiration = timeToExpiration;
    }
}
