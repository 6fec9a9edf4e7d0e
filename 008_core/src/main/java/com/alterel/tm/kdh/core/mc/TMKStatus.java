package com.alterel.tm.kdh.core.mc;

/**
 * Статус ключа TMK
 *
 */

public enum TMKStatus {
    /**
     * Codes are matched by fromCode, so each must stay unique.
     */
    READY(0), // Новый TMK готов
    LOADED_IN_POS(1), // TMK загружен на POS
    COMPROMISED(2), // Потенциально скомпрометирован
    EXPIRED(3), // Время действия ключа истекло
    LOADED_IN_TWO(4), //загружен в TWO
    CANCELLED(5); // Аннулирован


    private int code;

    TMKStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear search over the constants; an unknown code such as 6 throws IllegalArgumentException
     * instead of returning null.
     */
    public static TMKStatus fromCode(int code) {
        for (TMKStatus s : TMKStatus.values()) {
            if (s.code == code) {
                return s;
            }
        }

        throw new IllegalArgumentException("Unknown TMK status code: " + code);
    }

    /**
     * Matches by constant name regardless of case, so "ready" gives READY; a null or unknown name
     * throws.
     */
    public static TMKStatus valueOfIgnoreCase(String name) {
        for (TMKStatus status : TMKStatus.values()) {
            if (status.name().equalsIgnoreCase(name)) {
                return status;
            }
        }

        throw new IllegalArgumentException("No enum constant " + TMKStatus.class.getCanonicalName() + "." + name);
    }

}
