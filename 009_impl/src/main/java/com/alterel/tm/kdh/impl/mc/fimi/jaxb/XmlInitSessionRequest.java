/*
 * JAXB binding for InitSessionRq, which opens a FIMI session. The NeedDicts, AllVendors and
 * AvoidSession flags live in the nested payload and can be filled either by its three-argument
 * constructor or by the setters here. The common attributes come from XmlBaseRequest.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI;
import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI_TYPES;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML request for initialization of the FIMI session.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "InitSessionRq", namespace = NS_FIMI)
public class XmlInitSessionRequest extends XmlBaseRequest<XmlInitSessionRequest.InitSessionPayload> {

    public XmlInitSessionRequest() {
        super(new InitSessionPayload());
    }

    /**
     * Wraps a payload built elsewhere, for example with the three-flag constructor.
     */
    public XmlInitSessionRequest(InitSessionPayload request) {
        super(request);
    }

    public void setNeedDicts(int needDicts) {
        payload.needDicts = needDicts;
    }

    public void setAllVendors(int allVendors) {
        payload.allVendors = allVendors;
    }

    public void setAvoidSession(int avoidSession) {
        payload.avoidSession = avoidSession;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlRootElement(name = "Request", namespace = NS_FIMI)
    public static class InitSessionPayload extends XmlBaseRequestPayload {

        /**
         * The flags are primitives, so each one is written on every request, as 0 when unset.
         */
        @XmlElement(name = "NeedDicts", namespace = NS_FIMI_TYPES)
        int needDicts;

        @XmlElement(name = "AllVendors", namespace = NS_FIMI_TYPES)
        int allVendors;

        @XmlElement(name = "AvoidSession", namespace = NS_FIMI_TYPES)
        int avoidSession;

        /**
         * No-argument constructor that JAXB needs, also used by the request's default constructor.
         */
        public InitSessionPayload() {
        }

        public InitSessionPayload(int needDicts, int allVendors, int avoidSession) {
            this.needDicts = needDicts;
            this.allVendors = allVendors;
            this.avoidSession = avoidSession;
        }
    }
}
