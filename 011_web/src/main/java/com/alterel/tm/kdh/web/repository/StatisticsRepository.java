package com.alterel.tm.kdh.web.repository;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.web.model.Statistics;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Reads stored statistics by key.
 */
public interface StatisticsRepository {

	/**
	 * Retrieves last statistics from database.
	 *
	 * @return If there is no statistics data in the database -- null is returned.
	 */
	Statistics getLast(DatabaseAdapter adapter, String statKey) throws SQLException;

	/**
	 * Retrieves certain statistics from database
	 *
	 * @param statKey stat key
	 * @param timeFrom from date
	 * @return If there is no statistics data in the database -- empty list is returned.
	 */
	List<Statistics> getStat(DatabaseAdapter adapter, String statKey, Date timeFrom) throws SQLException;
}
