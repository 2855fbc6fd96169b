/*
 * Runtime-visible field marker naming the configuration key to read; required=true makes a missing
 * or blank value an error.
 */
package com.velberia.ks3util.constant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ContextConfig {
    String name() default "";

    boolean required() default false;
}
