// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JumpString {
    DataLength dataLength();

    int maxSize() default 0;

    /** The callers never rely on the default; ISO-8859-1 is a guess. */
    String encoding() default "ISO-8859-1";
}
