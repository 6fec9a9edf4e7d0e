/*
 * Binds one Row through child elements, not attributes, each in the namespace named on its
 * annotation. All ten values are kept as raw strings, and nothing here parses the date, time or
 * status. There are no setters, so instances are filled only by JAXB through field access.
 */
package com.alterel.tm.kdh.impl.importer.jaxb.mc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class RaptorTMK {

    @XmlElement(name = "HostId", required = true, namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
    private String hostId;

    /**
     * Element names differ from field names: ExternalKeyId fills keyId, UnderZMK fills
     * keyCryptogram and KeyCheck fills kcv.
     */
    @XmlElement(name = "ExternalKeyId", required = true, namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
    private String keyId;

    @XmlElement(name = "UnderZMK", required = true, namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
    private String keyCryptogram;

    @XmlElement(name = "KeyCheck", required = true, namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
    private String kcv;

    @XmlElement(name = "Type", required = true, namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
    private String keyType;

    @XmlElement(name = "KeySubType", required = true, namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
    private String keySubType;

    /**
     * Status fills keyStatus and OwnerType fills owner.
     */
    @XmlElement(name = "Status", required = true, namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
    private String keyStatus;

    @XmlElement(name = "OwnerType", required = true, namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
    private String owner;

    /**
     * Generation date and time arrive as separate elements; a caller needing one timestamp must
     * join them itself.
     */
    @XmlElement(name = "Date", required = true, namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
    private String dateKeyGeneration;

    @XmlElement(name = "Time", required = true, namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
    private String timeKeyGeneration;

    public String getHostId() {
        return hostId;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyCryptogram() {
        return keyCryptogram;
    }

    public String getKcv() {
        return kcv;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getKeySubType() {
        return keySubType;
    }

    public String getKeyStatus() {
        return keyStatus;
    }

    public String getOwner() {
        return owner;
    }

    public String getDateKeyGeneration() {
        return dateKeyGeneration;
    }

    public String getTimeKeyGeneration() {
        return timeKeyGeneration;
    }

}
