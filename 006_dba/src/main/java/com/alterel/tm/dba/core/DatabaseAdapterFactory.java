package com.alterel.tm.dba.core;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DatabaseAdapterFactory {
	
	/**
	 * Every JDBC URL built or parsed by a factory starts with this prefix.
	 */
	static final String JDBC_PREFIX = "jdbc:";
	
	/** Creates DatabaseAdapter 
	 * @param connection JDBC connection, opened and available for using
	 * @param databaseName name of database to use
	 * @return created DatabaseAdapter
	 */
	DatabaseAdapter open(Connection connection, String databaseName);
	
	/**
	 * Returns type of databases which this factory is supporting
	 * @return database type
	 */
	DatabaseType getDatabaseType();
	
	/**
	 * Name of the JDBC driver class this factory loads for its database type.
	 */
	String getDriverName();
	
	
	/**
	 * Returns list of database properties this adapter works with.
	 * Useful for configration from UX
	 * @return names of properties
	 */
	List<DatabaseProperty> getDatabaseProperties();
	
	
	/**
	 * Returns default properties values for this database type
	 * @return map containing property name to default value
	 */
	Map<DatabaseProperty,String> getDefaultPropertyValues();
	
	/**
	 * Parses jdbc connection string into properties. Properties contains only
	 * properties from {@link #getDatabaseProperties()}
	 * @param jdbcUrl connection string
	 * @return map containing property name and value
	 * @throws SQLException in case of invalid URL format
	 */
	Map<DatabaseProperty, String> parseDatabaseProperties(String jdbcUrl) throws SQLException;
	
	/**
	 * Creates JDBC connection string from properties
	 * @param properties properties to make JDBC connection string
	 * @return JDBC url
	 */
	String createJdbcUrl(Map<DatabaseProperty, String> properties) throws SQLException;
	
	/**
	 * Creates JDBC connection string from properties and tries to connect. Returns
	 * null if connection is OK or error code (and description if exists by convention to 
	 * generate name of message key) 
	 * @param jdbcUrl connection url
	 * @return null if connection is OK or error message key
	 */
	String checkConnection(String jdbcUrl) throws SQLException;
	
	
	/**
	 * SQL statement used to check that a connection still works.
	 */
	public String getConnectionTestStatement();
}
