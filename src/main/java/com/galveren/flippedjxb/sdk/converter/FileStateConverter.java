/*
 * Lets the database layer store a FileState as an integer column and read it back. Writes go
 * through the state's value(), and reads map an int from the cursor, or a string, back through
 * FileState.valueOf.
 */
package com.galveren.flippedjxb.sdk.converter;

import android.database.Cursor;

import com.iss.access.db.converter.ColumnConverter;
import com.iss.access.db.sqlite.ColumnDbType;
import com.galveren.flippedjxb.sdk.data.FileState;

/**
 * @Description: 文件下载状态数据类型转换器
 */
public class FileStateConverter implements ColumnConverter {
    @Override
    public Object fieldValue2ColumnValue(Object fieldValue) {
        return toColumnValue((FileState) fieldValue);
    }

    @Override
    public Object getFieldValue(Cursor cursor, int index) {
        return fromCursor(cursor, index);
    }

    @Override
    public Object getFieldValue(String fieldStringValue) {
        return fromString(fieldStringValue);
    }

    /*
    * 根据游标和序列索引获取下载状态
     */
    public FileState fromCursor(Cursor cursor, int index) {
        // Reads the column with getInt, which matches the INTEGER type declared in
        // getColumnDbType.
        return FileState.valueOf(cursor.getInt(index));
    }

    /*
    * 根据字符串获取下载状态
    */
    public FileState fromString(String fieldValue) {
        // A null string gives a null state; any other string goes to the String overload of
        // valueOf.
        return fieldValue == null ? null : FileState.valueOf(fieldValue);
    }

    /*
    * 将FileState转换为数据库当中对应的FileState值
     */
    public Object toColumnValue(FileState fileState) {
        // Expects a non-null state, since value() is called on it directly.
        return fileState.value();
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }

}
