/*
 * Holds the single request element of an outgoing envelope. JAXB picks the XML element name from
 * the runtime class of the request field.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlRequestBody {
	
    /**
     * Every request class sent through this body must be listed here, or JAXB can neither marshal
     * nor unmarshal it.
     */
    @XmlElementRefs(value = {
    		@XmlElementRef(type = XmlInitSessionRequest.class),
    		@XmlElementRef(type = XmlLogonRequest.class),
    		@XmlElementRef(type = XmlGetTermListRequest.class),
    		@XmlElementRef(type = XmlAssignKeyRequest.class),
    		@XmlElementRef(type = XmlLogoffRequest.class),
            @XmlElementRef(type = XmlChangeKeyStatusRequest.class)
    })
	private XmlBaseRequest<?> request;

	/**
	 * Required by JAXB to create the body when unmarshalling.
	 */
	public XmlRequestBody() {
	}
	
	public XmlRequestBody(XmlBaseRequest<?> request) {
		this.request = request;
	}
	
	public void setRequest(XmlBaseRequest<?> request) {
        this.request = request;
    }
	
	public XmlBaseRequest<?> getRequest() {
	    return request;
	}
}
