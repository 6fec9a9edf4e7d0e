package com.alterel.tm.dba.core;

import com.alterel.tm.dba.struct.DBColumn;
import com.alterel.tm.dba.struct.DBForeignKey;
import com.alterel.tm.dba.struct.DBIndex;
import com.alterel.tm.dba.struct.DBTable;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/** 
 * Provides database access to application. All methods are not thread save
 * and must not be called from different threads simultaneously.
 *  
 *
 */
public interface DatabaseAdapter extends AutoCloseable {
	
	// Special constant, identifying binary parameter of unknown length.
	// Because of JDBC API limitation this placeholder is needed to handle null binary parameters.
	public static final Object NULLBINARY = new Object();
	
	/**
	 * Stores row into <code>tableName</code> table
	 * @param tableName table name
	 * @param values row column values to store
	 * @return stored row id 
	 * @throws SQLException 
	 */
	long insert(String tableName, ColumnValues values) throws SQLException;
	
	/** Stores several rows into <code>tableName</code> table.
	 * After executing containing ColumnValues will have valid id
	 * @param tableName table name
	 * @param rows list contains rows to store with values to add to insert
	 * @return list of created row ids
	 * @throws SQLException
	 */
	List<Long> insert(String tableName, List<ColumnValues> rows) throws SQLException;
	
	/**
	 * Updates row into <code>tableName</code> table
	 * @param tableName table name
	 * @param id id of row to update
	 * @param values values which need to update. values which were set to null will be updates to NULL. 
	 * @return number of updated rows (<code>1</code> in special case) 
	 * @throws SQLException 
	 */
	int update(String tableName, long id, ColumnValues values) throws SQLException;

	/**
	 * Updates row into <code>tableName</code> table
	 * @param tableName table name
	 * @param ids ids of rows to update
	 * @param values values which need to update. values which were set to null will be updates to NULL. 
	 * @return number of updated rows  
	 * @throws SQLException 
	 */
	int update(String tableName, Collection<Long> ids, ColumnValues values) throws SQLException;

	/**
	 * Updates rows into <code>tableName</code> table
	 * @param tableName table name
	 * @param condition boolean condition to selcet updated rows
	 * @param values values which need to update. Values which were set to null will be updates to NULL. 
	 * @return number of updated rows (<code>1</code> in special case) 
	 * @throws SQLException 
	 */
	int update(String tableName, Condition condition, ColumnValues values) throws SQLException;

	/**
	 * Deletes row from table <code>tableName</code>
	 * @param tableName table name
	 * @param id row id to delete
	 * @return number of deleted rows (<code>1</code> in special case)
	 * @throws SQLException
	 */
	int delete(String tableName, long id) throws SQLException;
	
	/**
	 * Deletes row from table <code>tableName</code>
	 * @param tableName table name
	 * @param ids ids to delete
	 * @return number of deleted rows
	 * @throws SQLException
	 */
	int delete(String tableName, Collection<Long> ids) throws SQLException; 
	
	/**
	 * Deletes row from table <code>tableName</code>, satisfied boolean condition
	 * @param tableName table name
	 * @param condition boolean condition to select rows to delete
	 * @return number of deleted rows (<code>1</code> in special case)
	 * @throws SQLException
	 */
	int delete(String tableName, Condition condition) throws SQLException;
	
	/** 
	 * Returns all columns of row by id or <code>null</code> if no such row exists
	 * @param tableName table name
	 * @param id id of row to select
	 * @return ColumnValues or <code>null</code> if no such row
	 * @throws SQLException 
	 */
	ColumnValues getById(String tableName, long id) throws SQLException;

	/** 
	 * Returns selected columns of row by id or <code>null</code> if no such row exists
	 * @param tableName table name
	 * @param id id of row to select
	 * @param columns list of columns to select
	 * @return ColumnValues or <code>null</code> if no such row
	 * @throws SQLException 
	 */
	ColumnValues getById(String tableName, long id, Collection<ColumnRef> columns) throws SQLException;

	/**
	 * Returns all columns by id list
	 * @param tableName table name
	 * @param ids list of ids to select
	 * @return {@link List} containing selected ColumnValues
	 * @throws SQLException
	 */
	List<ColumnValues> getByIds(String tableName, Collection<Long> ids) throws SQLException;

	/**
	 * Returns selected columns by id list
	 * @param tableName table name
	 * @param ids list of ids to select
	 * @param columns list of columns to select
	 * @return {@link List} containing selected ColumnValues
	 * @throws SQLException
	 */
	List<ColumnValues> getByIds(String tableName, Collection<Long> ids, Collection<ColumnRef> columns) throws SQLException;

	/** 
	 * Returns rows which are satisfied boolean condition. If <code>orders</code> is null or empty - # of row in result
	 * not specified. If <code>limit</code> is null or <code>limit.getCount() <= 0</code> result set contains all 
	 * found rows.
	 * @param tableName table name
	 * @param condition boolean conditon. If null returns all rows
	 * @param orders result order
	 * @param limit paging limiter
	 * @param columns selected columns should be list of {@link ColumnRef}
	 * @return list containing fetched columns values
	 * @throws SQLException 
	 */
	List<ColumnValues> search(String tableName, Condition condition, List<Order> orders, Limit limit,
			Collection<ColumnRef> columns) throws SQLException;

	/** 
	 * Returns rows which are satisfied boolean condition. If <code>orders</code> is null or empty - # of row in result
	 * not specified. If <code>limit</code> is null or <code>limit.getCount() <= 0</code> result set contains all 
	 * found rows.
	 * @param tableName table name
	 * @param condition boolean conditon. If null returns all rows
	 * @param orders result order
	 * @param limit paging limiter
	 * @return list containing fetched columns values
	 * @throws SQLException 
	 */
	List<ColumnValues> search(String tableName, Condition condition, List<Order> orders, Limit limit) throws SQLException;
		
	/**
	 * Special search method, allows searching in 1-to-Many join relationship.
	 * @param mainTableName name of main table containing
	 * @param joins	joins to other tables
	 * @param columns columns to fetch
	 * @param condition boolean condition to select rows
	 * @param orders result order
	 * @param limit paging limier
	 * @return Result of this {@link MultiTablesColumnValues} instances
	 * @throws SQLException in case of error
	 * @deprecated use <code>searchWithOneToManyJoins</code> with ManyToOneCondition
	 */
	@Deprecated
	List<MultiTablesColumnValues> searchWithOneToManyJoins(
				String mainTableName,
				List<JoinCondition> joins,
				Collection<ColumnRef> columns,
				Condition condition,
				List<Order> orders,
				Limit limit) throws SQLException;

	/**
	 * Special search method, allows searching in 1-to-Many join relationship.
	 * @param mainCondition where to search
	 * @param orders result order
	 * @param limit paging limier
	 * @return Result of this {@link MultiTablesColumnValues} instances
	 * @throws SQLException in case of error
	 */
	List<MultiTablesColumnValues> searchWithOneToManyJoins(
				ManyToOneCondition mainCondition,
				List<Order> orders,
				Limit limit) throws SQLException;
	
	/**
	 * Performs search of rows, but doesn't load full result set. 
	 * After loading one row method <code>iterator.rowFetched</code> is called.
	 * @param tableName table name
	 * @param columns list of  columns to select
	 * @param rowFetchListener iterator  
	 * @return total row count
	 * @throws SQLException
	 * @throws InvocationTargetException
	 */
	int forEach(String tableName, Collection<ColumnRef> columns, RowFetchListener rowFetchListener) throws SQLException, InvocationTargetException;
	
	/**
	 * Performs search of rows, but doesn't load full result set. 
	 * After loading one row method <code>iterator.rowFetched</code> is called.
	 * @param tableName table name
	 * @param rowFetchListener iterator  
	 * @return total row count
	 * @throws SQLException
	 * @throws InvocationTargetException
	 */
	int forEach(String tableName, RowFetchListener rowFetchListener) throws SQLException, InvocationTargetException;
	
	/**
	 * Returns number of rows in table <code>tableName</code> satisfying boolean condition.
	 * @param tableName table name
	 * @param condition boolean condition to count row. If <code>null</code> then count all rows
	 * @return number of rows in table
	 * @throws SQLException 
	 */
	int count(String tableName, Condition condition) throws SQLException;

	/**
	 * Returns number of rows in table <code>tableName</code> satisfying boolean condition.
	 * @param tableName table name
	 * @return number of rows in whole table
	 * @throws SQLException 
	 */
	int count(String tableName) throws SQLException;
	
	/**
	 * Returns number of rows in table <code>tableName</code> satisfying boolean condition.
	 * @param mainCondition tables to count rows, distinct counting
	 * @return number of rows in table
	 * @throws SQLException 
	 */
	int count(ManyToOneCondition mainCondition) throws SQLException;
	
	/**
	 * Creates new table in database. No indices and constraints are created. Table must not exists.
	 * @param table table strucutre to create
	 * @throws SQLException 
	 */
	void createTable(DBTable table) throws SQLException;
	
	/**
	 * Drops table from database, also drops table constraints and indices.
	 * @param table table to drop
	 * @throws SQLException
	 */
	void dropTable(DBTable table) throws SQLException;
	
	/**
	 * Creates new column in existing table
	 * @param table table to add
	 * @param column column to add (must be new)
	 * @throws SQLException 
	 */
	void addColumn(DBTable table, DBColumn column) throws SQLException;
	/**
	 * Drops existing column in table
	 * @param table table to drop
	 * @param column column to drop (must exist in Database)
	 * @throws SQLException
	 */
	void dropColumn(DBTable table, DBColumn column) throws SQLException;
	
	/**
	 * Alters column in existing table. 
	 * @param table table to add
	 * @param column column to add (must be new)
	 * @throws SQLException 
	 */
	void alterColumn(DBTable table, DBColumn column) throws SQLException;
	
	/**
	 * Completely removes all tables from database
	 * @throws SQLException 
	 */
	void eraseDatabase() throws SQLException;
	
	/**
	 * Creates new index for given table.
	 * @param tableName table name
	 * @param index index
	 */
	void addIndex(DBTable tableName, DBIndex index) throws SQLException;

	/**
	 * Adds foreign key to table
	 * @param tableName table name
	 * @param foreignKey foreign key to add
	 */
	void addForeignKey(DBTable tableName, DBForeignKey foreignKey) throws SQLException;
	
	/**
	 * Drops index for given table
	 * @param tableName table name
	 * @param index index
	 */
	void dropIndex(DBTable tableName, DBIndex index) throws SQLException;

	/**
	 * Drops foreign key from table
	 * @param tableName table name
	 * @param foreignKey foreign key to drop
	 */
	void dropForeignKey(DBTable tableName, DBForeignKey foreignKey) throws SQLException;

	/**
	 * Closes database connection. 
	 * All <code>PreparedStatement</code> opened in this session 
	 * must be closed before calling this method.    
	 */
	public void close() throws SQLException;
	
	/**
	 * Returns aggregation for colums
	 * @param tableName table name
	 * @param condition boolean condition
	 * @param orders optional orders
	 * @param aggregates list of aggregate columns
	 * @param groupBy group column by column reference
	 * @return Table with aggregated columns as list of ColumnValues
	 */
	public List<ColumnValues> aggregate(
			String tableName,
			Condition condition,
			List<Order> orders,
			Collection<AggregateColumn> aggregates,
			List<ColumnRef> groupBy
			) throws SQLException;
	
	/**
	 * Performs aggregation on joined tables
	 * @param mainTableName name of main table
	 * @param joins list of joins
	 * @param condition condition to select rows
	 * @param orders optional orders
	 * @param aggregates list of aggregate columns
	 * @param groupBy group column by column reference
	 * @return Table with aggregated columns as list of ColumnValues
	 */
	public List<MultiTablesColumnValues> aggregate(
			String mainTableName,
			List<JoinCondition> joins,
			Condition condition,
			List<Order> orders,
			Collection<AggregateColumn> aggregates,
			List<ColumnRef> groupBy) throws SQLException;

	/**
	 * Check if database is empty i.e. has no tables
	 * @return <code>true</code> if adapter is connected to empty database
	 * @throws SQLException
	 */
	public boolean isDatabaseEmpty() throws SQLException;

	/**
	 * Returns structure of table as DBTable
	 * @param tableName
	 * @return Structure
	 * @throws SQLException
	 */
	DBTable getTableStructure(String tableName) throws SQLException;

	/**
	 * Collects database structure
	 * @return Structure of database
	 * @throws SQLException
	 */
	DBStructure getDbStructure() throws SQLException;
	
	/**
	 * Runs the SQL text as it is given, with no parameter binding.
	 */
	public void excutePlainSql(String sql) throws SQLException;
	
	public void commit() throws SQLException;
	
	public String getDatabaseName();
}
