/*
 * Pairs SQL text with its bind arguments; the varargs array is kept as passed, and a call with no
 * arguments gives an empty array.
 */
package com.iss.access.db.sqlite;

/**
 * 一条 SQL 及其绑定参数。
 */
public class SqlInfo {

    private final String sql;
    private final String[] bindArgs;

    public SqlInfo(String sql, String... bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    public String getSql() {
        return sql;
    }

    public String[] getBindArgs() {
        return bindArgs;
    }
}
