/*
 * Attributes shared by every request payload, written as XML attributes of the Request element.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class XmlBaseRequestPayload {

    @XmlAttribute(name = "Ver")
    String version;

    /**
     * Defaults to "FIMI" unless setProduct replaces it.
     */
    @XmlAttribute(name = "Product")
    String product = "FIMI";

    @XmlAttribute(name = "RetAddress")
    String returnAddress;

    @XmlAttribute(name = "Clerk")
    String clerk;

    @XmlAttribute(name = "Password")
    String password;

    /**
     * A primitive, so it is always written, as 0 until setSession is called.
     */
    @XmlAttribute(name = "Session")
    long session;
}
