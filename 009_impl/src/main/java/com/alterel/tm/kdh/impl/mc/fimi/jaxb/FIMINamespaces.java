package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

/**
 * Namespaces, used to bind objects with current XML schema.
 */
interface FIMINamespaces {

    /**
     * SOAP 1.2 envelope namespace.
     */
    String NS_SOAP = "http://www.w3.org/2003/05/soap-envelope";

    /**
     * Namespace of the FIMI request and response elements. Payload fields use NS_FIMI_TYPES.
     */
    String NS_FIMI = "http://schemas.compassplus.com/two/1.0/fimi.xsd";

    String NS_FIMI_TYPES = "http://schemas.compassplus.com/two/1.0/fimi_types.xsd";

}
