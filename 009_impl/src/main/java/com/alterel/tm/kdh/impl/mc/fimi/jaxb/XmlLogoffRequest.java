/*
 * Builds the LogoffRq request. Its Request payload adds no fields to the base payload, so it
 * carries only what XmlBaseRequestPayload defines.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "LogoffRq", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD)
public class XmlLogoffRequest extends XmlBaseRequest<XmlLogoffRequest.LogoffPayload> {
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name = "Request", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD)
	public static class LogoffPayload extends XmlBaseRequestPayload {
	}
	
	/**
	 * No-argument form, which JAXB needs to create instances; it starts with an empty payload.
	 */
	public XmlLogoffRequest() {
		super(new LogoffPayload());
	}
	
	public XmlLogoffRequest(LogoffPayload payload) {
	   super(payload);
	}
}
