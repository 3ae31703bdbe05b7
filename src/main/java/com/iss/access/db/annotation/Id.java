/*
 * Runtime field annotation that TableInfo uses to pick the primary key; a non-empty column value
 * overrides both the field name and any @Column name.
 */
package com.iss.access.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主键字段。int/long 类型的主键自增，插入后写回实体。column 为空时列名取字段名。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
    String column() default "";
}
