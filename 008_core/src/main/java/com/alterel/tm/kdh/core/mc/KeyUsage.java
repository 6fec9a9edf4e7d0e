package com.alterel.tm.kdh.core.mc;

/**
 * Enum на назначение ключа
 *
 */

public enum KeyUsage {

    /**
     * Codes are two-character strings, returned unchanged by getCode.
     */
    TMK ("51"), // Terminal Master Key
    ZMK ("52"), // Zone Master Key
    TPK ("71"), // Terminal PIN Key
    ZPK ("72");  // Zone PIN Key

    private String code;

    KeyUsage(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
