/*
 * Maps the root KMSRepository element, which lists Row entries, each a RaptorTMK, inside a
 * KeyCryptograms wrapper. Every element names the same namespace explicitly, so each must carry it
 * in the input. This class shares its simple name with the one in gpb.raptor, so the import
 * decides which schema is used.
 */
package com.alterel.tm.kdh.impl.importer.jaxb.mc;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "KMSRepository", namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
public class RaptorConfiguration {

    @XmlElementWrapper(name = "KeyCryptograms", required = true, namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
    @XmlElement(name = "Row", required = true, namespace = "http://schemas.compassplus.ru/two/1.0/kms.xsd")
    private List<RaptorTMK> keys;

    public List<RaptorTMK> getKeys() {
        return keys;
    }
}
