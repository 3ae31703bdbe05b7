/*
 * Static registry, shared by all threads, that maps an exact field class to its converter,
 * together with a counter that grows on every registration.
 */
package com.iss.access.db.converter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 列转换器注册表。
 */
public class ColumnConverterFactory {

    private static final Map<Class<?>, ColumnConverter> CONVERTERS = new ConcurrentHashMap<Class<?>, ColumnConverter>();
    /**
     * TableInfo compares this counter with the value it saved when a mapping was built, so any
     * registration makes cached mappings be rebuilt on their next use.
     */
    private static volatile int version;

    /**
     * 注册某个字段类型的转换器，同一类型后注册的覆盖先注册的。
     */
    public static void registerColumnConverter(Class<?> fieldType, ColumnConverter converter) {
        CONVERTERS.put(fieldType, converter);
        version++;
    }

    /**
     * @return 注册次数，注册过新转换器后表映射需要重建
     */
    public static int version() {
        return version;
    }

    /**
     * @return 该类型的转换器，未注册时为 null
     */
    public static ColumnConverter get(Class<?> fieldType) {
        return CONVERTERS.get(fieldType);
    }
}
