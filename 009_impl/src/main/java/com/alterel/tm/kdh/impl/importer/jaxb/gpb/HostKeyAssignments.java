/*
 * Maps the root AssignedKeys element, which carries a required date attribute and a list of Key
 * elements wrapped in Keys. Unlike the UCMS classes it has setters, so callers can build an
 * instance and marshal it as well as read one.
 */
package com.alterel.tm.kdh.impl.importer.jaxb.gpb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "AssignedKeys")
public class HostKeyAssignments {

    @XmlElementWrapper(name = "Keys", required = true)
    @XmlElement(name = "Key")
    private List<HostKeyAssignment> keys;

    /**
     * The date is kept as raw text; no date format is parsed or checked here.
     */
    @XmlAttribute(name = "date", required = true)
    private String date;

    public List<HostKeyAssignment> getKeys() {
        return keys;
    }

    public void setKeys(List<HostKeyAssignment> keys) {
        this.keys = keys;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
