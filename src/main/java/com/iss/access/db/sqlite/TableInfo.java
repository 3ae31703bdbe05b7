/*
 * Builds by reflection the mapping from an entity class to a SQLite table, and uses it to produce
 * CREATE TABLE text, to turn an entity into ContentValues and to fill a new entity from a cursor
 * row. get caches one mapping per class and rebuilds it when the converter registry has changed
 * since that mapping was built. Each mappable field becomes a ColumnInfo holding its name, type,
 * optional converter and the conversions in both directions. The primary key is kept apart from
 * the other columns, so each method handles the key first and then loops over the rest.
 */
package com.iss.access.db.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

import com.iss.access.db.converter.ColumnConverter;
import com.iss.access.db.converter.ColumnConverterFactory;
import com.iss.access.db.annotation.Column;
import com.iss.access.db.annotation.Id;
import com.iss.access.db.annotation.Table;
import com.iss.access.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 实体类到表的映射：表名、主键和各列。
 * 映射的字段类型为 String、基本数值类型及其包装类、boolean、byte[] 和注册了转换器的类型；
 * 其他类型的字段（如下载句柄）、static 和 transient 字段不建列。
 * 主键取 @Id 字段，没有时取名为 id 的字段。
 */
public final class TableInfo {

    /**
     * One mapping per entity class, shared by every caller of get.
     */
    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<Class<?>, TableInfo>();

    private final Class<?> type;
    /**
     * Saved at construction; a converter registered later can change which fields map and what
     * their column types are, so get rebuilds when the counters differ.
     */
    private final int converterVersion = ColumnConverterFactory.version();
    private final String tableName;
    private final ColumnInfo id;
    private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

    public static TableInfo get(Class<?> type) throws DbException {
        TableInfo info = CACHE.get(type);
        if (info == null || info.converterVersion != ColumnConverterFactory.version()) {
            info = new TableInfo(type);
            CACHE.put(type, info);
        }
        return info;
    }

    private TableInfo(Class<?> type) throws DbException {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        // Example: a class User without @Table maps to table "User", and @Table(name = "users")
        // maps it to "users".
        tableName = table != null ? table.name() : type.getSimpleName();
        ColumnInfo idColumn = null;
        ColumnInfo namedId = null;
        // Walks from the class up through its superclasses, so subclass fields come first in
        // column order and inherited fields follow; Object itself is excluded.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                // Null means the field type has neither a converter nor a built-in mapping, so the
                // field is skipped, even when it carries @Id.
                ColumnInfo column = ColumnInfo.of(field);
                if (column == null) {
                    continue;
                }
                // If several fields carry @Id, the last one met becomes the key, and none of them
                // is added to columns.
                if (field.getAnnotation(Id.class) != null) {
                    idColumn = column;
                } else {
                    // Matches on the column name, case-insensitively, and remembers only the first
                    // such column, which stays in columns for the moment.
                    if ("id".equalsIgnoreCase(column.name) && namedId == null) {
                        namedId = column;
                    }
                    columns.add(column);
                }
            }
        }
        // Without @Id, the first column named id becomes the key and is removed from the ordinary
        // columns; with @Id present it stays an ordinary column. If neither exists, id stays null
        // and the table has no primary key.
        if (idColumn == null && namedId != null) {
            idColumn = namedId;
            columns.remove(namedId);
        }
        id = idColumn;
    }

    public String getTableName() {
        return tableName;
    }

    public ColumnInfo getId() {
        return id;
    }

    public String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName).append("\" (");
        boolean first = true;
        if (id != null) {
            // Example: a long id and a String name give CREATE TABLE IF NOT EXISTS "User" ("id"
            // INTEGER PRIMARY KEY AUTOINCREMENT, "name" TEXT); a key that is not int or long gets
            // plain PRIMARY KEY.
            sql.append('"').append(id.name).append("\" ").append(id.dbType)
                    .append(id.isAutoIncrement() ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            first = false;
        }
        for (ColumnInfo column : columns) {
            if (!first) {
                sql.append(", ");
            }
            sql.append('"').append(column.name).append("\" ").append(column.dbType);
            first = false;
        }
        return sql.append(')').toString();
    }

    /**
     * @param withId 为 false 时自增主键不写入（由数据库生成）
     */
    public ContentValues toContentValues(Object entity, boolean withId, String... onlyColumns) throws DbException {
        ContentValues values = new ContentValues();
        // The key is written when withId asks for it, or whenever it is not auto-incremented,
        // because the database cannot generate a key of any other type; onlyColumns never filters
        // the key out.
        if (id != null && (withId || !id.isAutoIncrement())) {
            put(values, id.name, id.getColumnValue(entity));
        }
        for (ColumnInfo column : columns) {
            // No names means every column; otherwise names are compared case-insensitively with
            // column names, not with field names.
            if (onlyColumns.length == 0 || contains(onlyColumns, column.name)) {
                put(values, column.name, column.getColumnValue(entity));
            }
        }
        return values;
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Booleans arrive here already as 1 or 0 from getColumnValue; a converter result of any type
     * not listed is stored as its toString text.
     */
    private static void put(ContentValues values, String name, Object value) {
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof String) {
            values.put(name, (String) value);
        } else if (value instanceof Integer) {
            values.put(name, (Integer) value);
        } else if (value instanceof Long) {
            values.put(name, (Long) value);
        } else if (value instanceof Short) {
            values.put(name, (Short) value);
        } else if (value instanceof Float) {
            values.put(name, (Float) value);
        } else if (value instanceof Double) {
            values.put(name, (Double) value);
        } else if (value instanceof byte[]) {
            values.put(name, (byte[]) value);
        } else {
            values.put(name, value.toString());
        }
    }

    /**
     * 用游标当前行生成实体；游标里没有的列保持字段默认值。
     */
    @SuppressWarnings("unchecked")
    public <T> T fromCursor(Cursor cursor) throws DbException {
        try {
            // Needs a no-argument constructor of any visibility; if it is missing, or construction
            // fails, the error is wrapped in a DbException naming the class.
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object entity = constructor.newInstance();
            if (id != null) {
                id.setFromCursor(entity, cursor);
            }
            for (ColumnInfo column : columns) {
                column.setFromCursor(entity, cursor);
            }
            return (T) entity;
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException("cannot create " + type.getName(), e);
        }
    }

    /**
     * 一个字段与其列。
     */
    public static final class ColumnInfo {
        private final Field field;
        private final String name;
        private final ColumnDbType dbType;
        private final ColumnConverter converter;

        private ColumnInfo(Field field, String name, ColumnDbType dbType, ColumnConverter converter) {
            this.field = field;
            this.name = name;
            this.dbType = dbType;
            this.converter = converter;
            field.setAccessible(true);
        }

        static ColumnInfo of(Field field) {
            String name = field.getName();
            Id idAnnotation = field.getAnnotation(Id.class);
            Column columnAnnotation = field.getAnnotation(Column.class);
            if (idAnnotation != null && idAnnotation.column().length() > 0) {
                name = idAnnotation.column();
            } else if (columnAnnotation != null && columnAnnotation.column().length() > 0) {
                name = columnAnnotation.column();
            }
            Class<?> t = field.getType();
            // A registered converter is checked before the built-in types, so it can take over
            // even String or int fields.
            ColumnConverter converter = ColumnConverterFactory.get(t);
            if (converter != null) {
                return new ColumnInfo(field, name, converter.getColumnDbType(), converter);
            }
            ColumnDbType dbType = builtInType(t);
            return dbType == null ? null : new ColumnInfo(field, name, dbType, null);
        }

        private static ColumnDbType builtInType(Class<?> t) {
            if (t == String.class) {
                return ColumnDbType.TEXT;
            } else if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                    || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class) {
                return ColumnDbType.INTEGER;
            } else if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
                return ColumnDbType.REAL;
            } else if (t == byte[].class) {
                return ColumnDbType.BLOB;
            }
            // Any type not listed, such as byte, char, Byte or other arrays, gives null and is not
            // mapped.
            return null;
        }

        public String getName() {
            return name;
        }

        /**
         * Decides both the AUTOINCREMENT clause and whether toContentValues leaves the key to the
         * database; only int, Integer, long and Long qualify.
         */
        boolean isAutoIncrement() {
            Class<?> t = field.getType();
            return t == int.class || t == Integer.class || t == long.class || t == Long.class;
        }

        public Object getFieldValue(Object entity) throws DbException {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        /**
         * Gives the value as it is written to the database: null stays null, a converter result is
         * used as returned, Boolean becomes 1 or 0, and anything else is the raw field value.
         */
        public Object getColumnValue(Object entity) throws DbException {
            Object value = getFieldValue(entity);
            if (value == null) {
                return null;
            } else if (converter != null) {
                return converter.fieldValue2ColumnValue(value);
            } else if (value instanceof Boolean) {
                return ((Boolean) value) ? 1 : 0;
            }
            return value;
        }

        /**
         * 主键未赋值：null 或数值 0。
         */
        public boolean isEmpty(Object entity) throws DbException {
            Object value = getFieldValue(entity);
            // Any Number counts, so Long 0L or Integer 0 is empty, while an empty String is not.
            return value == null || (value instanceof Number && ((Number) value).longValue() == 0);
        }

        public void setFieldValue(Object entity, long rowId) throws DbException {
            Class<?> t = field.getType();
            try {
                if (t == int.class || t == Integer.class) {
                    // For int keys the long row id is narrowed with a cast; key fields of other
                    // types are left unchanged.
                    field.set(entity, (int) rowId);
                } else if (t == long.class || t == Long.class) {
                    field.set(entity, rowId);
                }
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        void setFromCursor(Object entity, Cursor cursor) throws DbException {
            // A column absent from the cursor leaves the field at whatever the constructor set.
            int index = cursor.getColumnIndex(name);
            if (index < 0) {
                return;
            }
            Class<?> t = field.getType();
            Object value;
            if (converter != null) {
                // With a converter, SQL NULL becomes a null field value without calling the
                // converter.
                value = cursor.isNull(index) ? null : converter.getFieldValue(cursor, index);
            } else if (cursor.isNull(index)) {
                // NULL into a primitive field is skipped, so the field keeps its default, e.g. 0
                // for an int.
                if (t.isPrimitive()) {
                    return;
                }
                value = null;
            } else if (t == String.class) {
                value = cursor.getString(index);
            } else if (t == int.class || t == Integer.class) {
                value = cursor.getInt(index);
            } else if (t == long.class || t == Long.class) {
                value = cursor.getLong(index);
            } else if (t == short.class || t == Short.class) {
                value = cursor.getShort(index);
            } else if (t == boolean.class || t == Boolean.class) {
                // Reads back the 1 or 0 written by getColumnValue; any non-zero integer reads as
                // true.
                value = cursor.getInt(index) != 0;
            } else if (t == float.class || t == Float.class) {
                value = cursor.getFloat(index);
            } else if (t == double.class || t == Double.class) {
                value = cursor.getDouble(index);
            } else {
                // Only byte[] reaches this branch, because of maps no other type that lacks a
                // converter.
                value = cursor.getBlob(index);
            }
            try {
                field.set(entity, value);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }
    }
}
