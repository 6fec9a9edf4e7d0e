/*
 * Holds one key assignment as four string attributes, which JAXB reads and writes through the
 * fields. The no-argument constructor is the one JAXB uses to create instances. equals and
 * hashCode use the same four fields, nulls included.
 */
package com.alterel.tm.kdh.impl.psp.jaxb;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One Key element of the assignments sent to the psp host: key id, device serial number, key
 * type and key status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PSPKeyAssignment {

  @XmlAttribute(name = "Id")
  private String id;

  @XmlAttribute(name = "SerialNumber")
  private String serialNumber;

  /**
   * The field is written as the Purpose attribute, so renaming the field leaves the XML unchanged.
   */
  @XmlAttribute(name = "Purpose")
  private String keyType;

  @XmlAttribute(name = "Status")
  private String status;

  public PSPKeyAssignment(String id, String serialNumber, String keyType, String status) {
    this.id = id;
    this.serialNumber = serialNumber;
    this.keyType = keyType;
    this.status = status;
  }

  public PSPKeyAssignment() {
  }

  @Override
  public boolean equals(Object o) {
    // Also false for null. A subclass instance can compare equal.
    if (!(o instanceof PSPKeyAssignment)) {
      return false;
    }
    PSPKeyAssignment other = (PSPKeyAssignment) o;
    return Objects.equals(id, other.id) && Objects.equals(serialNumber, other.serialNumber)
        && Objects.equals(keyType, other.keyType) && Objects.equals(status, other.status);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal assignments collide as keys in sets and maps.
    return Objects.hash(id, serialNumber, keyType, status);
  }
}
