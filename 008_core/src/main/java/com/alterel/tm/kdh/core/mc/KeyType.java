/*
 * Maps each key type to a three-character code.
 */
package com.alterel.tm.kdh.core.mc;

public enum KeyType {

    ZMK("000"),
    TMK("002"),
    DEK("00B"),
    TAK("003");

    String value;

    private KeyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
    /**
     * Вернуть двухбайтное значение типа ключа
     */
    public String getTwoByteValue() {
        // Drops the first character, so DEK's "00B" gives "0B" and TMK's "002" gives "02".
        return value.substring(1);
    }
}
