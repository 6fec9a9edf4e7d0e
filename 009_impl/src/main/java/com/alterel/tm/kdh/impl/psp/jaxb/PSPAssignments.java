/*
 * JAXB-bound request body: the date becomes an attribute of an AssignedKeys element, and each key
 * is a Key element inside a Keys wrapper. Field access means JAXB reads the fields directly, not
 * the accessors.
 */
package com.alterel.tm.kdh.impl.psp.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="AssignedKeys")
@XmlAccessorType(XmlAccessType.FIELD)
public class PSPAssignments {

  @XmlAttribute(name="date", required = true)
  private String date;

  @XmlElementWrapper(name="Keys", required = true)
  @XmlElement(name="Key")
  List<PSPKeyAssignment> keys;

  public String getDate() {
    return date;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public List<PSPKeyAssignment> getKeys() {
    return keys;
  }

  public void setKeys(List<PSPKeyAssignment> keys) {
    this.keys = keys;
  }
}
