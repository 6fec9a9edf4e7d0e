/*
 * Implements LoadLogRepository as a Spring @Service whose saveLog keeps nothing and whose getLast
 * returns an immutable empty list whatever the load type or count.
 */
package com.alterel.tm.kdh.web.repository.impl;

import com.alterel.tm.kdh.web.model.LoadLog;
import com.alterel.tm.kdh.web.repository.LoadLogRepository;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LoadLogRepositoryImpl implements LoadLogRepository {
	@Override
	public void saveLog(LoadLog loadLog) throws SQLException {
	}

	@Override
	public List<LoadLog> getLast(LoadLog.LoadType loadType, Integer n) throws SQLException {
		return Collections.emptyList();
	}
}
