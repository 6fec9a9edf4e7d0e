package com.alterel.tm.common.stat;

import java.util.Collection;
import java.util.Date;

/**
 * Persistence target for flushed statistics.
 */
public interface StatisticsStorage {
    /**
     * Stores statistics in storage.
     */
    void storeStatistic(Collection<StatEntry> entries);

    /**
     * Removes old statistics entries.
     *
     * @param time date time
     */
    void cleanBefore(Date time);
}
