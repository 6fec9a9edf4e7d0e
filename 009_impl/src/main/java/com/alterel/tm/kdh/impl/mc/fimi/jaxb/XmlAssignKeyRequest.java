/*
 * JAXB binding for the AssignKeyByTermRq message, which links a key to a terminal. Common
 * attributes come from XmlBaseRequest, and the setters here write the key fields straight into the
 * nested payload. That payload is marshalled as the Request element with KeyId, ExternalKeyId,
 * TermId and KeyType children.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI;
import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI_TYPES;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML request for assigning a key to a terminal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "AssignKeyByTermRq", namespace = NS_FIMI)
public class XmlAssignKeyRequest extends XmlBaseRequest<XmlAssignKeyRequest.AssignKeyPayload> {

    /**
     * Starts with an empty payload, so the setters can be used straight away.
     */
    public XmlAssignKeyRequest() {
        super(new AssignKeyPayload());
    }

    public XmlAssignKeyRequest(AssignKeyPayload payload) {
        super(payload);
    }

    public void setKeyId(String keyId) {
        payload.keyId = keyId;
    }

    public void setExternalKeyId(String externalKeyId) {
        payload.externalKeyId = externalKeyId;
    }

    public void setTerminalId(long terminalId) {
        payload.terminalId = terminalId;
    }

    public void setKeyType(int keyType) {
        payload.keyType = keyType;
    }

    /**
     * Its fields are package-private and bound by field access, so they are filled only by the
     * setters of the enclosing request or by code in this package.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlRootElement(name = "Request", namespace = NS_FIMI)
    public static class AssignKeyPayload extends XmlBaseRequestPayload {

        /**
         * KeyId and ExternalKeyId are optional; a null value is left out of the XML.
         */
        @XmlElement(name = "KeyId", namespace = NS_FIMI_TYPES, required = false)
        String keyId;

        @XmlElement(name = "ExternalKeyId", namespace = NS_FIMI_TYPES, required = false)
        String externalKeyId;

        /**
         * TermId and KeyType are primitives, so they are always written, as 0 when unset.
         */
        @XmlElement(name = "TermId", namespace = NS_FIMI_TYPES)
        long terminalId;

        @XmlElement(name = "KeyType", namespace = NS_FIMI_TYPES)
        int keyType;

        public AssignKeyPayload() {
            super();
        }

        /**
         * Leaves keyId unset; call setKeyId on the request when it is needed.
         */
        public AssignKeyPayload(String externalKeyId, long terminalId, int keyType) {
            super();
            this.externalKeyId = externalKeyId;
            this.terminalId = terminalId;
            this.keyType = keyType;
        }
    }
}
