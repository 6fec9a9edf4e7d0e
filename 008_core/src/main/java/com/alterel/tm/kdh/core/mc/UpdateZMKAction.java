package com.alterel.tm.kdh.core.mc;

/**
 * Действие, выполняемое при обновлении ключа ZMK
 */
public enum UpdateZMKAction {
    /**
     * Только сгенерировать кейблок для ZMK
     */
    GENERATE_KEYBLOCK_ZMK_ONLY,
    /**
     * Сгенерировать кейблок для ключа ZMK и транслировать связанные с ним TMK
     */
    GENERATE_KEYBLOCK_ZMK_AND_TRANSLATE_TMK,
    /**
     * Транслировать ключи TMK, связанные с ключом ZMK, в кейблок
     */
    TRANSLATE_TMK_TO_KEYBLOCK,
    /**
     * Удалить вариант ключа ZMK, но оставить TMK без изменения
     */
    DELETE_VARIANT_ZMK_AND_LEAVE_TMK,
    /**
     * Удалить вариант ключа ZMK и транслировать ключи TMK в кейблок
     */
    DELETE_VARIANT_ZMK_AND_TRANSLATE_TMK_TO_KEYBLOCK,
    /**
     * Удалить вариант ключа ZMK, не удаляя ключи TMK, а установить статус TMK "Отменен"
     */
    DELETE_VARIANT_ZMK_AND_SET_STATUS_TMK_TO_CANCELLED,

}
