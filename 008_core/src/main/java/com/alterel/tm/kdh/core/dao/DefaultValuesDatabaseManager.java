package com.alterel.tm.kdh.core.dao;

import com.alterel.tm.dba.core.DatabaseAdapter;

import java.sql.SQLException;

/**
 * Implementations return true only when they changed the database, so the caller knows a commit is
 * needed.
 */
public interface DefaultValuesDatabaseManager {
	/**
	 * Checks the default values stored in the database.
	 * @param adapter database adapter to access database
	 * @return
	 * 		true - database was changed by insert/update/delete
	 * 		false - no changes was made to the database
	 * @throws SQLException
	 */
	boolean checkDefaultValues(DatabaseAdapter adapter) throws SQLException;
}
