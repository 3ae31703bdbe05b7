/*
 * Holds one row as text keyed by the lower-cased column name, so add("Name", ...) and
 * getString("NAME") reach the same entry; a later add overwrites an earlier one.
 */
package com.iss.access.db.model;

import java.util.HashMap;

/**
 * 查询结果的一行，按列名取值（列名不区分大小写）。
 */
public class DbModel {

    private final HashMap<String, String> values = new HashMap<String, String>();

    public void add(String column, String value) {
        values.put(column.toLowerCase(), value);
    }

    public String getString(String column) {
        return values.get(column.toLowerCase());
    }
}
