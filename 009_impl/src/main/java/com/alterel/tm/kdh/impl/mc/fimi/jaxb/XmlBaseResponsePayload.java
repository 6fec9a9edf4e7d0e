/*
 * Attributes found on every reply payload: the numeric response code, the next challenge and the
 * transaction id.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlBaseResponsePayload {

    /**
     * Numeric attributes that are missing from the reply read as 0.
     */
    @XmlAttribute(name = "Response")
    int responseCode;

    @XmlAttribute(name = "NextChallenge")
    String nextChallenge;

    @XmlAttribute(name = "TranId")
    long tranId;
}
