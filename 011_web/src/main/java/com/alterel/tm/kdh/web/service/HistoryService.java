/*
 * Declares paged history lookup by a type string and a date range, with a count over the same
 * filters.
 */
package com.alterel.tm.kdh.web.service;

import com.alterel.tm.kdh.core.history.HistoryEntry;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface HistoryService {

    List<HistoryEntry> getEntries(String typeStr, Date dateFrom, Date dateTo, int offset, int limit) throws SQLException;
    long countEntries(String typeStr, Date dateFrom, Date dateTo) throws SQLException;
}
