/*
 * Reply type that holds only the common Response element, which is read through the base getters.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI;

import javax.xml.bind.annotation.XmlElement;

public class XmlDeclineResponse extends XmlBaseResponse {

    @XmlElement(name = "Response", namespace = NS_FIMI)
    private XmlBaseResponsePayload payload;

    @Override
    protected XmlBaseResponsePayload getPayload() {
        return payload;
    }
}
