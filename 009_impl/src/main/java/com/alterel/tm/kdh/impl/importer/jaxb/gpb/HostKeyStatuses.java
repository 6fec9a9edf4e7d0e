/*
 * Maps the root KeyStatuses element, which has a required date attribute and HostKeyStatus entries
 * wrapped in Keys. It has the same layout as HostKeyAssignments, and its setters allow building a
 * document to marshal.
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
@XmlRootElement(name = "KeyStatuses")
public class HostKeyStatuses {

    /**
     * Entries must be Key elements inside the Keys wrapper; the list stays null when the wrapper
     * is absent.
     */
    @XmlElementWrapper(name = "Keys", required = true)
    @XmlElement(name = "Key")
    private List<HostKeyStatus> keys;

    @XmlAttribute(name = "date", required = true)
    private String date;

    public List<HostKeyStatus> getKeys() {
        return keys;
    }

    public void setKeys(List<HostKeyStatus> keys) {
        this.keys = keys;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
