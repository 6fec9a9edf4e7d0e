package com.alterel.tm.kdh.core.mc;

/**
 * Возможный способ экспорта ключа
 */
public enum Exportability {
    /**
     * Meanings of these letters are not defined in this enum; compare by constant, not by ordinal.
     */
    X,
    U,
    S,
    V
}
