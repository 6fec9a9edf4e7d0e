package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;

/**
 * Envelope should contain only one child, so here all possible
 * API fimi methods and Fault are listed to match actual Response element
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlResponseBody {

   /**
    * Fault is listed beside normal replies so an error envelope unmarshals too; callers must check
    * for it before casting.
    */
   @XmlElementRefs({
       @XmlElementRef(type = XmlInitSessionResponse.class),
       @XmlElementRef(type = XmlLogonResponse.class),
       @XmlElementRef(type = XmlGetTermListResponse.class),
       @XmlElementRef(type = XmlAssignKeyResponse.class),
       @XmlElementRef(type = XmlLogoffResponse.class),
       @XmlElementRef(type = XmlFaultResponse.class),
       @XmlElementRef(type = XmlChangeKeyStatusResponse.class)
   })
   private XmlBaseResponse response;

   /**
    * Unchecked cast: asking for the wrong response type fails only where the result is assigned,
    * with ClassCastException.
    */
   @SuppressWarnings("unchecked")
   public <T extends XmlBaseResponse> T getResponse() {
       return (T) response;
   }
}
