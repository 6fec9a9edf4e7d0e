/*
 * Hands out a DatabaseAdapter for a new connection, or throws SQLException.
 */
package com.alterel.tm.dba.core;

import java.sql.SQLException;

public interface AppDatabaseManager {

	DatabaseAdapter openConnection() throws SQLException;
	
	
}
