/*
 * JAXB binding for ChangeKeyStatusRq, which sets the status of a key named by its external id. The
 * two-argument constructor fills the nested payload in one step, and the common attributes still
 * come from the XmlBaseRequest setters.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI;
import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI_TYPES;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request of the key status changing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ChangeKeyStatusRq", namespace = NS_FIMI)
public class XmlChangeKeyStatusRequest extends XmlBaseRequest<XmlChangeKeyStatusRequest.ChangeKeyStatusPayload> {

    public XmlChangeKeyStatusRequest() {
        super(new ChangeKeyStatusPayload());
    }

    public XmlChangeKeyStatusRequest(String externalKeyId, int status) {
        super(new ChangeKeyStatusPayload(externalKeyId, status));
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlRootElement(name = "Request", namespace = NS_FIMI)
    public static class ChangeKeyStatusPayload extends XmlBaseRequestPayload {

        /**
         * ExternalKeyId is marked required in the schema; status is a primitive and is written on
         * every request.
         */
        @XmlElement(name = "ExternalKeyId", namespace = NS_FIMI_TYPES, required = true)
        String externalKeyId;

        @XmlElement(name = "Status", namespace = NS_FIMI_TYPES)
        int status;

        public ChangeKeyStatusPayload(String externalKeyId, int status) {
            super();
            this.externalKeyId = externalKeyId;
            this.status = status;
        }

        /**
         * No-argument constructor that JAXB needs, also used by the request's default constructor.
         */
        public ChangeKeyStatusPayload() {
            super();
        }
    }
}
