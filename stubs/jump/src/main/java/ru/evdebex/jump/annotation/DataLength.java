// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.annotation;

public enum DataLength {
    FIXED_LENGTH, INFINITE, BERTLV, TWO_BCD, ONE_BYTE_LENGTH, TWO_BYTES_BIG_ENDIAN_LENGTH, FOUR_BYTES_BIG_ENDIAN_LENGTH
}
