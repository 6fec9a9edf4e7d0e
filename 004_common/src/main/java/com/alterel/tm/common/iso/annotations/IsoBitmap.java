/*
 * Field annotation carrying one required int, retained at runtime so reflection can read it.
 */
package com.alterel.tm.common.iso.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface IsoBitmap {
    int value();
}
