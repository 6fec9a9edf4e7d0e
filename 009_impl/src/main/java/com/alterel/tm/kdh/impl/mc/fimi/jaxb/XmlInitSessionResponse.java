/*
 * Maps the InitSessionRp reply to a Java object. JAXB fills the nested Response payload, and the
 * getters read the session id and the NeedCAPAuth flag from it.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "InitSessionRp", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD)
public class XmlInitSessionResponse extends XmlBaseResponse {
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name = "Response")
	public static class InitSessionPayload extends XmlBaseResponsePayload {
		/**
		 * Id is in the fimi_types namespace and NeedCAPAuth is in fimi. Each must match the
		 * incoming element exactly, or the field keeps its Java default of 0.
		 */
		@XmlElement(name = "Id", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_TYPES_XSD)
		long sessionId;
	    @XmlElement(name = "NeedCAPAuth", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD)
	    int needCAPAuth;
	}
	
    @XmlElement(name = "Response", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD)
	private InitSessionPayload payload;
	
	/**
	 * Throws if the reply had no Response element, because payload then stays null.
	 */
	public long getSessionId() {
		return payload.sessionId;
	}

    public int getNeedCAPAuth() {
      return payload.needCAPAuth;
    }

	@Override
	protected XmlBaseResponsePayload getPayload() {
		return payload;
	}
}
