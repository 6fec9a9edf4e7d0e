/*
 * JAXB binding for the AssignKeyByTermRp reply; its Response element supplies the response code,
 * next challenge and transaction id through XmlBaseResponse.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response of the key assignment requests
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "AssignKeyByTermRp", namespace = NS_FIMI)
public class XmlAssignKeyResponse extends XmlBaseResponse {

    @XmlElement(name = "Response", namespace = NS_FIMI)
    private AssignKeyPayload payload;

    @Override
    protected XmlBaseResponsePayload getPayload() {
        return payload;
    }

    /**
     * Adds no fields; it only gives the Response element of this reply its own type.
     */
    public static class AssignKeyPayload extends XmlBaseResponsePayload {

    }
}
