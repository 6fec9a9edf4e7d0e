/*
 * Field annotation with one required int value, kept at runtime for reading through reflection.
 */
package com.alterel.tm.common.iso.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface IsoField {
    int value();
}
