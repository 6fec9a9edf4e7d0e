/*
 * Writes an operation's name and its execution time in milliseconds to this class's logger at
 * debug level, so nothing appears unless debug logging is enabled.
 */
package com.alterel.tm.kdh.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для записи лога производительности
 */
public class PerformanceLog {
    private static Logger logger = LoggerFactory.getLogger(PerformanceLog.class);

    public static void writePerformanceLog(String operation, long executionTime) {
        logger.debug("Operation " + operation + " execution time " + executionTime + " milliseconds.");
    }
}
