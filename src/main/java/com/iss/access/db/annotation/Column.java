/*
 * Runtime field annotation read by TableInfo; a non-empty column value becomes the column name,
 * and an @Id column name on the same field takes precedence.
 */
package com.iss.access.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定字段的列名。没有此注解的字段同样映射为列，列名取字段名。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String column() default "";
}
