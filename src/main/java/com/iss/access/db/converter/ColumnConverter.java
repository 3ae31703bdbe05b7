/*
 * Converts one custom field type: fieldValue2ColumnValue is used for writes and WHERE bindings,
 * getFieldValue(cursor, index) for reads, and getColumnDbType for the declared column type.
 */
package com.iss.access.db.converter;

import android.database.Cursor;

import com.iss.access.db.sqlite.ColumnDbType;

/**
 * 列转换器：把自定义类型的字段值与列值互相转换，经 {@link ColumnConverterFactory#registerColumnConverter(Class, ColumnConverter)} 注册。
 */
public interface ColumnConverter {

    Object fieldValue2ColumnValue(Object fieldValue);

    Object getFieldValue(Cursor cursor, int index);

    Object getFieldValue(String fieldStringValue);

    ColumnDbType getColumnDbType();
}
