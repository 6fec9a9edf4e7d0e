/*
 * Binds one Key element with Id, Purpose and Status attributes, all kept as plain strings.
 */
package com.alterel.tm.kdh.impl.importer.jaxb.gpb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * POJO class contains information about Host's key status
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HostKeyStatus {

    @XmlAttribute(name = "Id")
    private String id;

    @XmlAttribute(name = "Purpose")
    private String purpose;

    @XmlAttribute(name = "Status")
    private String status;

    /**
     * The fields have no setters, so outside JAXB this constructor is the only way to fill them,
     * for example before marshalling.
     */
    public HostKeyStatus(String id, String purpose, String status) {
        this.id = id;
        this.purpose = purpose;
        this.status = status;
    }

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling; since the class
     * declares another constructor, Java supplies no default one, so this one must stay.
     */
    public HostKeyStatus() {
    }

    public String getId() {
        return id;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getStatus() {
        return status;
    }
}
