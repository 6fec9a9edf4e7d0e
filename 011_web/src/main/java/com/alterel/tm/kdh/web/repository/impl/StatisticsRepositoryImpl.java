/*
 * Reads the statistics table through a DatabaseAdapter supplied on each call and turns each row
 * into a Statistics built from its id, stat_key, value and time_added columns. Both getLast and
 * getStat filter by key and order by id descending; they differ in their limit and in getStat's
 * optional time bound. No state is kept between calls.
 */
package com.alterel.tm.kdh.web.repository.impl;

import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.dao.DbConstants;
import com.alterel.tm.kdh.web.model.Statistics;
import com.alterel.tm.kdh.web.repository.StatisticsRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class StatisticsRepositoryImpl implements StatisticsRepository, DbConstants {


	@Override
	public Statistics getLast(DatabaseAdapter adapter, String statKey) throws SQLException {
		// Ordering by id, not time_added, decides which row counts as last, and the limit of 1
		// stops after it; an empty result means the key has no rows.
		List<ColumnValues> cvList = adapter.search("statistics", Restriction.equal("stat_key", statKey), Order.asList(new Order("id", Order.Type.desc)), new Limit(1));
		if (cvList.isEmpty()) {
			return null;
		}

		// The value goes through Number so that an integer or a decimal column both yield a
		// double; a null id or value would throw NullPointerException here.
		return new Statistics(
				((Number)cvList.get(0).getColumnValue("id")).longValue(),
				(String) cvList.get(0).getColumnValue("stat_key"),
				((Number)cvList.get(0).getColumnValue("value")).doubleValue(),
				(java.util.Date) cvList.get(0).getColumnValue("time_added")
		);
	}

	@Override
	public List<Statistics> getStat(DatabaseAdapter adapter, String statKey, Date timeFrom) throws SQLException {
		Condition condition = Restriction.equal("stat_key", statKey);
		// With a null timeFrom, only the key is filtered.
		if (timeFrom != null) {
			condition = Condition.and(condition, Restriction.greaterThan("time_added", timeFrom));
		}

		// At most 50 rows after timeFrom come back, newest first, so callers get the list in descending id order.
		List<ColumnValues> cvList = adapter.search("statistics", condition, Order.asList(new Order("id", Order.Type.desc)), new Limit(50));
		List<Statistics> statistics = new ArrayList<>();
		for (ColumnValues cv : cvList) {
			statistics.add(new Statistics(
					((Number) cv.getColumnValue("id")).longValue(),
					(String) cv.getColumnValue("stat_key"),
					((Number) cv.getColumnValue("value")).doubleValue(),
					(java.util.Date) cv.getColumnValue("time_added")
			));
		}

		return statistics;
	}
}
