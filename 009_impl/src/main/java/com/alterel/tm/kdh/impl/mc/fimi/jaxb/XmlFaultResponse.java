package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_SOAP;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * SOAP 1.2 Fault sent instead of a FIMI reply. It has no Response element, so the base getters
 * must not be called on it; read the code and reason instead.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Fault", namespace = NS_SOAP)
public class XmlFaultResponse extends XmlBaseResponse {

    @XmlElement(name = "Code", namespace = NS_SOAP)
    private Text code;

    @XmlElement(name = "Reason", namespace = NS_SOAP)
    private Text reason;

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Text {
        /**
         * Code carries its text in Value, Reason in Text; whichever is present is read.
         */
        @XmlElement(name = "Value", namespace = NS_SOAP)
        String value;

        @XmlElement(name = "Text", namespace = NS_SOAP)
        String text;
    }

    public String getCode() {
        return code == null ? null : code.value;
    }

    public String getReason() {
        return reason == null ? null : reason.text;
    }

    @Override
    protected XmlBaseResponsePayload getPayload() {
        return null;
    }
}
