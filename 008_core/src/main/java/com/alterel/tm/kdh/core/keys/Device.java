/*
 * Holds one device's identity, its owning fiid and host ids, its vendor and model, its raw
 * certificate bytes, two timestamps and a status. Equality and hashing look only at the serial
 * number. getCertificateObject parses the stored certificate bytes through CertUtils into the
 * nested Certificate summary, and yields null when there are no bytes or they fail to parse. CRL
 * is a second, separate holder of read-only revocation-list details.
 */
package com.alterel.tm.kdh.core.keys;

import com.alterel.tm.common.security.CertUtils;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class Device {

    private Long id;
    private String serialNumber;
    private Long fiidId;
    private Long hostId;
    private String vendor;
    private String model;
    /**
     * The constructor and getCertificate pass this array through as is, so the caller and this
     * object share the same bytes.
     */
    private byte[] certificate;
    private Date timeAdded;
    private Date lastRequestTime;
    private DeviceStatus status;

    /**
     * No setters exist, so an instance made here keeps every field null.
     */
    public Device() {}

    public Device(Long id, String serialNumber, Long fiidId, Long hostId, String vendor, String model,
            byte[] certificate, Date timeAdded, Date lastRequestTime, DeviceStatus status) {
        super();
        this.id = id;
        this.serialNumber = serialNumber;
        this.fiidId = fiidId;
        this.hostId = hostId;
        this.vendor = vendor;
        this.model = model;
        this.certificate = certificate;
        this.timeAdded = timeAdded;
        this.lastRequestTime = lastRequestTime;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Long getFiidId() {
        return fiidId;
    }

    public Long getHostId() {
        return hostId;
    }

    public String getVendor() {
        return vendor;
    }

    public String getModel() {
        return model;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public Date getTimeAdded() {
        return timeAdded;
    }

    public Date getLastRequestTime() {
        return lastRequestTime;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Device other = (Device) obj;
        if (serialNumber == null) {
            if (other.serialNumber != null) {
                return false;
            }
        } else if (!serialNumber.equals(other.serialNumber)) {
            return false;
        }
        return true;
    }

    /**
     * Subject and issuer come from the DN strings, and the serial comes from
     * BigInteger.toString(16); for example, serial 255 becomes "ff". The publicKey field gets
     * CertUtils.sha1hex of the encoded key rather than the key itself, and publicKeyAlgorithm is
     * always the fixed label "SHA-1".
     */
    public Certificate getCertificateObject() {
        if (certificate == null)
            return null;
        try {
            X509Certificate cert = CertUtils.readCertificate(certificate);
            return new Certificate(cert.getSubjectDN().toString(), cert.getIssuerDN().toString(),
                    cert.getSerialNumber().toString(16), cert.getNotBefore(), cert.getNotAfter(),
                    CertUtils.sha1hex(cert.getPublicKey().getEncoded()), "SHA-1");
        } catch (CertificateException e) {
            return null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Read-only view built once by getCertificateObject; its fields are set only in the
     * constructor.
     */
    public static class Certificate {

        private String subject;
        private String issuer;
        private String serialNumber;
        private Date validFrom;
        private Date validTo;
        private String publicKey;
        private String publicKeyAlgorithm;

        public Certificate(String subject, String issuer, String serialNumber, Date validFrom, Date validTo,
                String publicKey, String publicKeyAlgorithm) {
            this.subject = subject;
            this.issuer = issuer;
            this.serialNumber = serialNumber;
            this.validFrom = validFrom;
            this.validTo = validTo;
            this.publicKey = publicKey;
            this.publicKeyAlgorithm = publicKeyAlgorithm;
        }

        public String getSubject() {
            return subject;
        }

        public String getIssuer() {
            return issuer;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public Date getValidFrom() {
            return validFrom;
        }

        public Date getValidTo() {
            return validTo;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public String getPublicKeyAlgorithm() {
            return publicKeyAlgorithm;
        }

    }

    /**
     * Holds a revocation list's subject, issuer, expiry and number, all set only in the
     * constructor like Certificate.
     */
    public static class CRL {

        private String subject;
        private String issuer;
        private Date validTo;
        private int number;

        public CRL(String subject, String issuer, Date validTo, int number) {
            super();
            this.subject = subject;
            this.issuer = issuer;
            this.validTo = validTo;
            this.number = number;
        }

        public String getSubject() {
            return subject;
        }

        public String getIssuer() {
            return issuer;
        }

        public Date getValidTo() {
            return validTo;
        }

        public int getNumber() {
            return number;
        }

    }

}
