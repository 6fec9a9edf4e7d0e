/*
 * Maps the root keyprofile element, whose key children map straight to RaptorTMK entries with no
 * wrapper element between them. Both elements fall in the namespace declared for this package, so
 * input must use that namespace for them to bind.
 */
package com.alterel.tm.kdh.impl.importer.jaxb.gpb.raptor;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB Element Root for XML file containing information about host's TMK keys.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "keyprofile")
public class RaptorConfiguration {

    @XmlElement(name = "key", required = true)
    private List<RaptorTMK> keys;

    public void setKeys(List<RaptorTMK> keys) {
        this.keys = keys;
    }

    public List<RaptorTMK> getKeys() {
        return keys;
    }
}
