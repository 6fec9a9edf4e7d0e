/*
 * Maps the LogoffRp reply. Its Response element carries nothing beyond the base payload, so the
 * field is typed as XmlBaseResponsePayload and reaches the base class through getPayload.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "LogoffRp", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD)
public class XmlLogoffResponse extends XmlBaseResponse {
	
	@XmlElement(name = "Response", namespace = FimiServiceStub.HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD)
	private XmlBaseResponsePayload payload;
	
	
	@Override
	protected XmlBaseResponsePayload getPayload() {
		return payload;
	}
}
