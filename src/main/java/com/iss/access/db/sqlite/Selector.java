/*
 * Builds a single-table SELECT: where and and feed a WhereBuilder, orderBy keeps one quoted
 * ordering, and toSql assembles the text for a table name that the caller supplies. getArgs
 * returns the bind values that match the ? marks. The entity class is carried for the caller and
 * is not used in building the SQL.
 */
package com.iss.access.db.sqlite;

/**
 * 单表查询条件：from(实体类).where(...).and(...).orderBy(...)。
 */
public class Selector {

    private final Class<?> entityType;
    private WhereBuilder where;
    private String orderBy;

    protected Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /**
     * Replaces any earlier condition instead of adding to it.
     */
    public Selector where(String column, String op, Object value) {
        where = WhereBuilder.where(column, op, value);
        return this;
    }

    public Selector and(String column, String op, Object value) {
        if (where == null) {
            // With no condition yet, and starts one, so and may be called first.
            return where(column, op, value);
        }
        where.and(column, op, value);
        return this;
    }

    public Selector orderBy(String column, boolean desc) {
        // A second call replaces the first ordering, so only one column is ordered by.
        orderBy = '"' + column + '"' + (desc ? " DESC" : " ASC");
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /**
     * @param columns 如 "*" 或 "COUNT(*)"
     * @param limit   大于 0 时加 LIMIT
     */
    public String toSql(String table, String columns, int limit) {
        // Example: toSql("user", "*", 10) after where("age", ">", 18) and orderBy("name", true)
        // gives SELECT * FROM "user" WHERE "age" > ? ORDER BY "name" DESC LIMIT 10.
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM \"").append(table).append('"');
        if (where != null) {
            sql.append(" WHERE ").append(where.getSql());
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    public String[] getArgs() {
        // Returns a new array on each call, empty when there is no condition.
        return where == null ? new String[0] : where.getArgs().toArray(new String[0]);
    }
}
