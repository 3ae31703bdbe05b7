/*
 * Builds a WHERE clause and its bind values in parallel: each condition adds quoted column text to
 * sql and, unless the value is null, one string to args, so the ? marks and args stay in step.
 */
package com.iss.access.db.sqlite;

import com.iss.access.db.converter.ColumnConverter;
import com.iss.access.db.converter.ColumnConverterFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * WHERE 子句构建器。值一律作为参数绑定，不拼进 SQL。
 * 运算符 "==" 等同 "="，"!=" 等同 "<>"；值为 null 时生成 IS NULL / IS NOT NULL。
 */
public class WhereBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<String> args = new ArrayList<String>();

    public static WhereBuilder where(String column, String op, Object value) {
        return new WhereBuilder().append(null, column, op, value);
    }

    /**
     * AND 一个条件。
     */
    public WhereBuilder and(String column, String op, Object value) {
        return append("AND", column, op, value);
    }

    private WhereBuilder append(String conj, String column, String op, Object value) {
        // The conjunction is written only between conditions, so the null that where passes for
        // the first one is never appended.
        if (sql.length() > 0) {
            sql.append(' ').append(conj).append(' ');
        }
        String operator = op.trim();
        if ("==".equals(operator)) {
            operator = "=";
        } else if ("!=".equals(operator)) {
            operator = "<>";
        }
        sql.append('"').append(column).append('"');
        // Any operator other than <> turns into IS NULL, e.g. where("name", ">", null) gives
        // "name" IS NULL.
        if (value == null) {
            sql.append("<>".equals(operator) ? " IS NOT NULL" : " IS NULL");
        } else {
            sql.append(' ').append(operator).append(" ?");
            args.add(columnValue(value));
        }
        return this;
    }

    private static String columnValue(Object value) {
        // The converter is looked up by the value's exact runtime class; Boolean binds as "1" or
        // "0", matching stored rows, and other values as String.valueOf text, e.g. 18 binds as
        // "18".
        ColumnConverter converter = ColumnConverterFactory.get(value.getClass());
        if (converter != null) {
            value = converter.fieldValue2ColumnValue(value);
        } else if (value instanceof Boolean) {
            value = ((Boolean) value) ? 1 : 0;
        }
        return String.valueOf(value);
    }

    public String getSql() {
        return sql.toString();
    }

    public List<String> getArgs() {
        // Returns the live list, which later and calls keep extending.
        return args;
    }
}
