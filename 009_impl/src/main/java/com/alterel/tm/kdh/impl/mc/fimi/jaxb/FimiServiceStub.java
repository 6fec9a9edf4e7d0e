package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

/**
 * Namespace constants of the FIMI web service, under the names the message classes read.
 */
interface FimiServiceStub {
    String HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_XSD = FIMINamespaces.NS_FIMI;
    String HTTP_SCHEMAS_COMPASSPLUS_COM_TWO_1_0_FIMI_TYPES_XSD = FIMINamespaces.NS_FIMI_TYPES;
}
