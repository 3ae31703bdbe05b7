/*
 * Runtime field annotation with a required int value and an optional parentId that is 0 when
 * omitted.
 */
package com.iss.access.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
    int value();

    int parentId() default 0;
}
