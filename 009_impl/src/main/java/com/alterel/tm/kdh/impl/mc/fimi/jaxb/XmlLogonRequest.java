/*
 * Builds the LogonRq request around a LogonPayload that adds no fields. Its only extra behaviour
 * is setPassword, which writes into the payload held by the base class.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "LogonRq", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD)
public class XmlLogonRequest extends XmlBaseRequest<XmlLogonRequest.LogonPayload> {
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlRootElement(name = "Request", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD)
    public static class LogonPayload extends XmlBaseRequestPayload {
    }
	
	public XmlLogonRequest() {
		super(new LogonPayload());
	}
	
	public XmlLogonRequest(LogonPayload payload) {
	    super(payload);
	}

	/**
	 * Writes the value straight into the inherited payload object rather than into a field of this
	 * wrapper.
	 */
	@Override
	public void setPassword(String password) {
		payload.password = password;
	}
}
