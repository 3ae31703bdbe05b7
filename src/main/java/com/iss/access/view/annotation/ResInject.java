/*
 * Field annotation kept at runtime that pairs an int id with a ResType; both are required, since
 * neither has a default.
 */
package com.iss.access.view.annotation;

import com.iss.access.view.ResType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ResInject {
    int id();

    ResType type();
}
