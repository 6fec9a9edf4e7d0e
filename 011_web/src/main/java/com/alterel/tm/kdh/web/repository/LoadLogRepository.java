/*
 * Declares saving a LoadLog and fetching the last n logs of one load type.
 */
package com.alterel.tm.kdh.web.repository;

import com.alterel.tm.kdh.web.model.LoadLog;

import java.sql.SQLException;
import java.util.List;

public interface LoadLogRepository {
	void saveLog(LoadLog loadLog) throws SQLException;

	List<LoadLog> getLast(LoadLog.LoadType loadType, Integer n) throws SQLException;
}
