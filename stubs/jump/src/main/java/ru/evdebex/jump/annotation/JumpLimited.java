// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JumpLimited {
    Limitation limitation();

    /** Largest content length; 0 for no cap. */
    int maxSize() default 0;

    enum Limitation {
        BERTLV, TWO_BCD, TWO_BYTES_LITTLE_ENDIAN_LENGTH, FOUR_BYTES_BIG_ENDIAN_LENGTH
    }
}
