/*
 * Flat view of a device, holding its identity, vendor and model, a nested certificate summary, its
 * keys, two times already in string form and its status. The nested Certificate and Key types keep
 * only strings and simple values, so any formatting must happen before construction. hostId and
 * fiidId are boxed Longs and can be null, while id is a primitive long that always holds a value.
 */
package com.alterel.tm.kdh.web.model;

import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.mc.TMKStatus;

import java.util.List;

public class NewDevice {
    private long id;
    private String serialNumber;
    private String vendor;
    private String model;
    /**
     * This is the nested NewDevice.Certificate, not the core certificate type.
     */
    private Certificate certificate;
    private List<Key> keys;
    /**
     * Both times are held as strings, so their format is whatever the caller produced.
     */
    private String timeAdded;
    private String lastRequest;
    private DeviceStatus status;
    private Long hostId;
    private Long fiidId;

    public NewDevice(long id, String serialNumber, String vendor, String model, Certificate certificate, List<Key> keys,
                     String timeAdded, String lastRequest, DeviceStatus status, Long hostId, Long fiidId) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.vendor = vendor;
        this.model = model;
        this.certificate = certificate;
        this.keys = keys;
        this.timeAdded = timeAdded;
        this.lastRequest = lastRequest;
        this.status = status;
        this.hostId = hostId;
        this.fiidId = fiidId;
    }

    public long getId() {
        return id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getVendor() {
        return vendor;
    }

    public String getModel() {
        return model;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public List<Key> getKeys() {
        return keys;
    }

    public String getTimeAdded() {
        return timeAdded;
    }

    public String getLastRequest() {
        return lastRequest;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public Long getHostId() {
        return hostId;
    }

    public Long getFiidId() {
        return fiidId;
    }

    /**
     * Certificate summary whose fields, including the validity dates and the public key, are all
     * strings supplied by the caller; nothing here parses or checks them.
     */
    public static class Certificate {
        private String subject;
        private String issuer;
        private String serialNumber;
        private String validFrom;
        private String validTo;
        private String publicKey;
        private String publicKeyAlgorithm;

        public Certificate(String subject, String issuer, String serialNumber, String validFrom, String validTo,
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

        public String getValidFrom() {
            return validFrom;
        }

        public String getValidTo() {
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
     * One key entry holding its kcv, type, index, TMK status and keyId, all fixed at construction.
     */
    public static class Key {
        private String kcv;
        private String keyType;
        /**
         * keyIndex is a short, so a caller that converts from an int must cast, and the value lies
         * between -32768 and 32767.
         */
        private short keyIndex;
        private TMKStatus status;
        private String keyId;

        public Key(String kcv, String keyType, short keyIndex, TMKStatus status, String keyId) {
            this.kcv = kcv;
            this.keyType = keyType;
            this.keyIndex = keyIndex;
            this.status = status;
            this.keyId = keyId;
        }

        public String getKcv() {
            return kcv;
        }

        public String getKeyType() {
            return keyType;
        }

        public short getKeyIndex() {
            return keyIndex;
        }

        public TMKStatus getStatus() {
            return status;
        }

        public String getKeyId() {
            return keyId;
        }
    }
}
