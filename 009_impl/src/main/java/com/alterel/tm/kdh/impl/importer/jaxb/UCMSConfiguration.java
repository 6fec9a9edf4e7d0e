/*
 * Maps a Configuration XML root to a serial number, a host id and a list of terminals, each
 * terminal holding its keys through UCMSTerminal and UCMSKey. JAXB fills the fields directly, so
 * the getters only read values after unmarshalling.
 */
package com.alterel.tm.kdh.impl.importer.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB POJO classes for parsing UCMS configuration XML file
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Configuration")
public class UCMSConfiguration {

    @XmlElement(name = "SerialNumber", required = true)
    private String serialNumber;

    /**
     * The HostId element is stored in hostName and returned by getHostName.
     */
    @XmlElement(name = "HostId", required = true)
    private String hostName;

    @XmlElementWrapper(name = "Terminals")
    @XmlElement(name = "Terminal", required = true)
    private List<UCMSTerminal> terminals;

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getHostName() {
        return hostName;
    }

    public List<UCMSTerminal> getTerminals() {
        return terminals;
    }
}
