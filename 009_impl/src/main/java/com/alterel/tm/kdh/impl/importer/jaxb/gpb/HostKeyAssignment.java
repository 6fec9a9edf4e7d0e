/*
 * Maps one key-to-terminal assignment to the attributes Id, Tid, SerialNumber and Purpose of an
 * XML element. Equality covers all four values, so identical assignments collapse to one in a hash
 * set.
 */
package com.alterel.tm.kdh.impl.importer.jaxb.gpb;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * POJO class contains one key assigned to a terminal, for the host's assignments file
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HostKeyAssignment {

    /**
     * Field access means JAXB reads and writes these fields directly; the class has no getters or
     * setters.
     */
    @XmlAttribute(name = "Id")
    private String id;

    @XmlAttribute(name = "Tid")
    private String tid;

    /**
     * Left out of the XML when null.
     */
    @XmlAttribute(name = "SerialNumber")
    private String serialNumber;

    @XmlAttribute(name = "Purpose")
    private String purpose;

    public HostKeyAssignment(String id, String tid, String serialNumber, String purpose) {
        this.id = id;
        this.tid = tid;
        this.serialNumber = serialNumber;
        this.purpose = purpose;
    }

    /**
     * For assignments with no serial number, which then produce no SerialNumber attribute.
     */
    public HostKeyAssignment(String id, String tid, String purpose) {
        this(id, tid, null, purpose);
    }

    /**
     * JAXB needs a no-argument constructor to create instances when it unmarshals.
     */
    public HostKeyAssignment() {
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails this test, so equals(null) is false.
        if (!(o instanceof HostKeyAssignment)) {
            return false;
        }
        HostKeyAssignment other = (HostKeyAssignment) o;
        // Objects.equals treats two null values as equal, so two assignments that both lack a
        // serial number can still match.
        return Objects.equals(id, other.id) && Objects.equals(tid, other.tid)
                && Objects.equals(serialNumber, other.serialNumber) && Objects.equals(purpose, other.purpose);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal objects always have equal hash codes.
        return Objects.hash(id, tid, serialNumber, purpose);
    }
}
