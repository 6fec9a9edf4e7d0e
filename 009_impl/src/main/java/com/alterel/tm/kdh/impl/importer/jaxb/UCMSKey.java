/*
 * Holds one Key element's Type and Cell attributes, parsed as integers by JAXB through direct
 * field access.
 */
package com.alterel.tm.kdh.impl.importer.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class UCMSKey {

    /**
     * An absent attribute leaves the primitive at 0, because required is not enforced when
     * unmarshalling without a schema.
     */
    @XmlAttribute(name = "Type", required = true)
    private int type;

    @XmlAttribute(name = "Cell", required = true)
    private int cell;

    public int getType() {
        return type;
    }

    public int getCell() {
        return cell;
    }
}
