/*
 * JAXB binding for GetTermListRp: the Response element carries the common reply attributes and a
 * List wrapper of Row elements, each holding a terminal Id. getTerminals returns the parsed rows
 * and getSingleTerminal picks the first one.
 */
package com.alterel.tm.kdh.impl.mc.fimi.jaxb;

import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI;
import static com.alterel.tm.kdh.impl.mc.fimi.jaxb.FIMINamespaces.NS_FIMI_TYPES;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response for several terminals description
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "GetTermListRp", namespace = NS_FIMI)
public class XmlGetTermListResponse extends XmlBaseResponse {

    @XmlElement(name = "Response", namespace = NS_FIMI)
    private TermList payload;

    /**
     * The field stays null when the reply has no List element.
     */
    public List<TerminalRow> getTerminals() {
        return payload.terminals;
    }

    /**
     * Returns the first row, or null when the list is missing or empty; for example, rows with ids
     * 12 and 15 give the row for 12.
     */
    public TerminalRow getSingleTerminal() {
        if (payload.terminals != null && !payload.terminals.isEmpty()) {
            return payload.terminals.get(0);
        }

        return null;
    }

    @Override
    protected XmlBaseResponsePayload getPayload() {
        return payload;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlRootElement(name = "Response")
    public static class TermList extends XmlBaseResponsePayload {
        /**
         * Rows sit inside a List wrapper element, and both the wrapper and the rows use the types
         * namespace.
         */
        @XmlElementWrapper(name = "List", namespace = NS_FIMI_TYPES)
        @XmlElement(name = "Row", namespace = NS_FIMI_TYPES)
        List<TerminalRow> terminals;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TerminalRow {
        @XmlElement(name = "Id", namespace = NS_FIMI_TYPES)
        long id;

        public long getId() {
            return id;
        }
    }
}
