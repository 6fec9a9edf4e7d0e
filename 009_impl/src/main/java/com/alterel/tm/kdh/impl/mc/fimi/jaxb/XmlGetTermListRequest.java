/*
 * JAXB binding for GetTermListRq, which asks for terminal records by terminal name. The nested
 * payload holds the name plus an optional count and starting terminal number, and XmlBaseRequest
 * adds the common attributes.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI;
import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI_TYPES;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request for several terminals description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "GetTermListRq", namespace = NS_FIMI)
public class XmlGetTermListRequest extends XmlBaseRequest<XmlGetTermListRequest.TermListPayload> {

    public XmlGetTermListRequest(TermListPayload payload) {
        super(payload);
    }

    public XmlGetTermListRequest() {
        super(new TermListPayload());
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlRootElement(name = "Request", namespace = NS_FIMI)
    public static class TermListPayload extends XmlBaseRequestPayload {

        @XmlElement(name = "TermName", namespace = NS_FIMI_TYPES)
        String terminalName;

        /**
         * Count and StartTerminalNumber are boxed so they can be null, and a null value leaves the
         * element out of the XML.
         */
        @XmlElement(name = "Count", required = false, namespace = NS_FIMI_TYPES)
        Integer count;

        @XmlElement(name = "StartTerminalNumber", required = false, namespace = NS_FIMI_TYPES)
        Integer startNumber;

        public TermListPayload() {
        }

        /**
         * Either optional argument may be null to omit it, for example a name with a null count
         * and a null start.
         */
        public TermListPayload(String terminalName, Integer count, Integer startNumber) {
            this.terminalName = terminalName;
            this.count = count;
            this.startNumber = startNumber;
        }
    }
}
