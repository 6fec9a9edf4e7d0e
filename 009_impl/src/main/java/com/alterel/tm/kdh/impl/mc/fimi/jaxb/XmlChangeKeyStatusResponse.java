/*
 * JAXB binding for the ChangeKeyStatusRp reply; its Response element is read as a plain base
 * payload, so only the response code, next challenge and transaction id are available.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response of the key status changing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ChangeKeyStatusRp", namespace = NS_FIMI)
public class XmlChangeKeyStatusResponse extends XmlBaseResponse {

    @XmlElement(name = "Response", namespace = NS_FIMI)
    private XmlBaseResponsePayload payload;

    @Override
    protected XmlBaseResponsePayload getPayload() {
        return payload;
    }
}
