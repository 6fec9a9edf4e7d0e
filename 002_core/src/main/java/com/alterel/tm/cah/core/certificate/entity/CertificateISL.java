/*
 * Holds one certificate. Type and content are fixed by the constructor, and every other attribute
 * is filled in through setters afterwards. The class does no parsing, checking or conversion of
 * its own.
 */
package com.alterel.tm.cah.core.certificate.entity;

import java.util.Date;

/**
 * ISL certificate of a CAD as stored in CAH_CAD_CERT_ISL; the content is the hex text.
 */
public class CertificateISL {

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
    private String serialNumber;
    private String keyId;
    private String deviceModel;
    private String deviceSerialNumber;
    private String issuerId;
    /**
     * The date getters return the stored Date object itself, so a caller that changes it changes
     * this entity too.
     */
    private Date createDate;
    private Date expiryDate;
    private String timeToExpiration;

    /**
     * Only type and content are set here. Every other field stays null until its setter is called.
     */
    public CertificateISL(CertificateType type, String content) {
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

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getIssuerId() {
        return issuerId;
    }

    public void setIssuerId(String issuerId) {
        this.issuerId = issuerId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setTimeToExpiration(String timeToExpiration) {
        this.timeToExpiration = timeToExpiration;
    }
}
