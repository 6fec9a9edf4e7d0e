/*
 * Maps the LogonRp reply. JAXB reads the Operations wrapper inside Response into a list of
 * OperationType rows, and getOperations hands that list out.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "LogonRp", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD)
public class XmlLogonResponse extends XmlBaseResponse {
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name = "Response", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD)
	public static class LogonPayload extends XmlBaseResponsePayload {
		
	    /**
	     * Each Row inside the Operations wrapper becomes one list entry. For example, a single Row
	     * holding Value X yields a one-element list whose getType returns X.
	     */
	    @XmlElementWrapper(name = "Operations", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_TYPES_XSD)
	    @XmlElement(name = "Row", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_TYPES_XSD)
		List<OperationType> operations;
	}
	
	@XmlAccessorType(XmlAccessType.FIELD)
    public static class OperationType {
        @XmlElement(name = "Value", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_TYPES_XSD)
        private String type;

        public String getType() {
            return type;
        }
    }	
	
    @XmlElement(name = "Response", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD)
	private LogonPayload payload;
	
	/**
	 * Returns the payload's own list, not a copy. It fails if the reply had no Response element,
	 * because payload is then null.
	 */
	public List<OperationType> getOperations() {
	    return payload.operations;
	}
	
	
	@Override
	protected XmlBaseResponsePayload getPayload() {
		return payload;
	}
}
