/*
 * A mutable holder of String fields with the implicit no-argument constructor. Every field starts
 * as null and is set one by one through its setter. Values are kept exactly as given, so dates,
 * types and hashes stay text and nothing is validated here.
 */
package com.alterel.tm.cah.core.certificate.service;

/**
 * Fields of an ISL certificate as read by ISLCertificateHelper.readCertificate.
 */
public class ParcedISLCert {

    private String filler;
    private String dataHeader;
    private String certType;
    private String issuerID;
    /**
     * Kept as text, so any conversion to a date has to happen wherever it is read.
     */
    private String expDate;
    private String serialNumber;
    private String deviceSerialNumber;
    private String deviceModel;
    private String subject;
    /**
     * Stored as given. This class does not compute the hash or compare it with anything.
     */
    private String calculatedHash;
    private String publicKeyModAndRemainder;
    private String content;

    /**
     * Getters and setters are plain field access with no null checks, so a setter given null
     * stores null.
     */
    public String getFiller() {
        return filler;
    }

    public void setFiller(String filler) {
        this.filler = filler;
    }

    public String getDataHeader() {
        return dataHeader;
    }

    public void setDataHeader(String dataHeader) {
        this.dataHeader = dataHeader;
    }

    public String getCertType() {
        return certType;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public String getIssuerID() {
        return issuerID;
    }

    public void setIssuerID(String issuerID) {
        this.issuerID = issuerID;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getCalculatedHash() {
        return calculatedHash;
    }

    public void setCalculatedHash(String calculatedHash) {
        this.calculatedHash = calculatedHash;
    }

    public String getPublicKeyModAndRemainder() {
        return publicKeyModAndRemainder;
    }

    public void setPublicKeyModAndRemainder(String publicKeyModAndRemainder) {
        this.publicKeyModAndRemainder = publicKeyModAndRemainder;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
