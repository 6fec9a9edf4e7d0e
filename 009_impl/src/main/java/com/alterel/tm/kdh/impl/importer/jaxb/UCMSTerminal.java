/*
 * Binds one Terminal element: its Tid attribute plus the Key elements nested inside a Keys wrapper
 * element.
 */
package com.alterel.tm.kdh.impl.importer.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class UCMSTerminal {

    @XmlAttribute(name = "Tid", required = true)
    private String tid;

    /**
     * Key elements must sit inside Keys; if the wrapper is missing, keys stays null rather than
     * empty.
     */
    @XmlElementWrapper(name = "Keys", required = true)
    @XmlElement(name = "Key", required = true)
    private List<UCMSKey> keys;

    public String getTid() {
        return tid;
    }

    public List<UCMSKey> getKeys() {
        return keys;
    }
}
