package com.iss.access.db.sqlite;

/**
 * {@link Selector} 的简写形式：a(类) 开始，a(...) 为 where，b(...) 为 and，a(列, 是否倒序) 为 orderBy。
 */
public class e extends Selector {

    private e(Class<?> entityType) {
        super(entityType);
    }

    public static e a(Class<?> entityType) {
        return new e(entityType);
    }

    public e a(String column, String op, Object value) {
        where(column, op, value);
        return this;
    }

    public e b(String column, String op, Object value) {
        and(column, op, value);
        return this;
    }

    public e a(String column, boolean desc) {
        orderBy(column, desc);
        return this;
    }
}
