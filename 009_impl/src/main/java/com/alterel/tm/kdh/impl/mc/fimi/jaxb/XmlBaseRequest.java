/*
 * Generic base for outgoing FIMI requests: it holds a single payload object and writes the shared
 * session attributes into it. Subclasses pass their own payload type to the protected constructor,
 * and the payload is marshalled as the element that its class declares.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;

/**
 * Base class for all XML requests.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlBaseRequest<T extends XmlBaseRequestPayload> {

    /**
     * Each listed payload class declares its own Request root element, and JAXB picks the one
     * matching the runtime type. A new request type must be added to this list before it can be
     * marshalled.
     */
    @XmlElementRefs({
            @XmlElementRef(type = XmlInitSessionRequest.InitSessionPayload.class),
            @XmlElementRef(type = XmlLogonRequest.LogonPayload.class),
            @XmlElementRef(type = XmlGetTermListRequest.TermListPayload.class),
            @XmlElementRef(type = XmlAssignKeyRequest.AssignKeyPayload.class),
            @XmlElementRef(type = XmlLogoffRequest.LogoffPayload.class),
            @XmlElementRef(type = XmlChangeKeyStatusRequest.ChangeKeyStatusPayload.class)
    })
    protected T payload;

    protected XmlBaseRequest(T payload) {
        this.payload = payload;
    }

    /**
     * JAXB needs a no-argument constructor and accepts a private one; an instance created this way
     * has a null payload.
     */
    private XmlBaseRequest() {
    }

    public void setVersion(String version) {
        payload.version = version;
    }

    public void setProduct(String product) {
        payload.product = product;
    }

    public void setReturnAddress(String returnAddress) {
        payload.returnAddress = returnAddress;
    }

    public void setClerk(String clerk) {
        payload.clerk = clerk;
    }

    public void setSession(long sessionId) {
        payload.session = sessionId;
    }

    public void setPassword(String password) {
        payload.password = password;
    }
}
