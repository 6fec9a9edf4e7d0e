/**
 * Puts every element of this package in the given namespace; attributes remain unqualified.
 */
@XmlSchema(namespace = "http://tempuri.org/3desTEST.xsd", elementFormDefault = XmlNsForm.QUALIFIED)
package com.alterel.tm.kdh.impl.importer.jaxb.gpb.raptor;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
