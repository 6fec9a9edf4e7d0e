/**
 * Makes the SOAP 1.2 envelope namespace the package default, binds the env, m1 and m0 prefixes,
 * and qualifies every element with its namespace.
 */
@XmlSchema(namespace = "http://www.w3.org/2003/05/soap-envelope", xmlns = {@XmlNs(namespaceURI = "http://www.w3.org/2003/05/soap-envelope", prefix = "env"),
        @XmlNs(namespaceURI = "http://schemas.compassplus.com/two/1.0/fimi.xsd", prefix = "m1"),
        @XmlNs(namespaceURI = "http://schemas.compassplus.com/two/1.0/fimi_types.xsd", prefix = "m0")}, elementFormDefault = XmlNsForm.QUALIFIED)
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
