/*
 * Sends tape-screen errors at error level to the log4j logger named ListenTape.
 */
package com.galveren.ienglish.recorde.util;

import org.apache.log4j.Logger;

/**
 * 听磁带的错误日志，写入 SDK 的 log4j 日志。
 */
public class ErrorLogger {

    private static final Logger LOGGER = Logger.getLogger("ListenTape");

    public static void log(String message) {
        LOGGER.error(message);
    }
}
