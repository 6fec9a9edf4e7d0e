package com.alterel.tm.dba.core;

/**
 * Enumerator of known database properties
 *  
 *
 */
public enum DatabaseProperty {
	/**
	 * Not every database type uses every property; see getDatabaseProperties of each factory.
	 */
	host,
	port,
	databaseName,
	user,
	password,
	SID,
	path
}
