/*
 * Binds one key element whose keynum, keyval, checksum and type attributes land in keyId,
 * keyCryptogram, kcv and keyType as unparsed strings. It is also a root element, so a lone key
 * element can be unmarshalled or marshalled on its own, and setters allow building entries in
 * code.
 */
package com.alterel.tm.kdh.impl.importer.jaxb.gpb.raptor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Raptor backend TMK XML structure
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "key")
public class RaptorTMK {

    /**
     * Attributes stay unqualified even though the package qualifies elements, so keynum and the
     * others need no namespace prefix.
     */
    @XmlAttribute(name = "keynum", required = true)
    private String keyId;

    @XmlAttribute(name = "keyval", required = true)
    private String keyCryptogram;

    @XmlAttribute(name = "checksum", required = true)
    private String kcv;

    @XmlAttribute(name = "type", required = true)
    private String keyType;

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getKeyCryptogram() {
        return keyCryptogram;
    }

    public void setKeyCryptogram(String keyCryptogram) {
        this.keyCryptogram = keyCryptogram;
    }

    public String getKcv() {
        return kcv;
    }

    public void setKcv(String kcv) {
        this.kcv = kcv;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }
}
