/*
 * Database kinds a DatabaseAdapterFactory reports supporting through getDatabaseType.
 */
package com.alterel.tm.dba.core;

public enum DatabaseType {
	mysql,
	hsqldb,
	oracle,
	mssql;
}
