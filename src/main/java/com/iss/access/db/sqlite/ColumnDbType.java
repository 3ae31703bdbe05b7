/*
 * SQLite storage classes; the constant name is the type word written into CREATE TABLE.
 */
package com.iss.access.db.sqlite;

/**
 * SQLite 列类型。
 */
public enum ColumnDbType {
    INTEGER, REAL, TEXT, BLOB
}
