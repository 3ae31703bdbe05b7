/*
 * Checked exception with message, cause, or message-and-cause constructors; TableInfo wraps
 * reflection failures in it.
 */
package com.iss.access.exception;

/**
 * 数据库操作异常：SQL 执行失败或实体无法映射到表时抛出。
 */
public class DbException extends Exception {

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
