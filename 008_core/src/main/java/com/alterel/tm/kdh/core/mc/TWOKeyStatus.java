/*
 * Lists the states of loading a key into TWO, each with a numeric code that fromCode maps back to
 * a constant.
 */
package com.alterel.tm.kdh.core.mc;

public enum TWOKeyStatus {
    READY(0), // Готов
    LOADED(1), // Загружен
    LOAD_ERROR(2); // Ошибка загрузки

    private int code;

    TWOKeyStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans the constants in order; a code outside 0 to 2, for example 7, throws
     * IllegalArgumentException rather than returning null.
     */
    public static TWOKeyStatus fromCode(int code) {
        for (TWOKeyStatus s : TWOKeyStatus.values()) {
            if (s.code == code) {
                return s;
            }
        }

        throw new IllegalArgumentException("Unknown TWO Key status code: " + code);
    }
}
