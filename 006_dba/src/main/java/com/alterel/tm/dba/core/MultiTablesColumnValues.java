package com.alterel.tm.dba.core;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one result row of a joined query, split by table; table names are matched without regard
 * to case.
 */
public class MultiTablesColumnValues {

	/**
	 * Keys are lowercase table names; each maps to that table's columns and id.
	 */
	private Map<String,ColumnValues> values = new HashMap<String,ColumnValues>();
	
	public MultiTablesColumnValues() { }
		
	/**
	 * Adds column with value to this instance.
	 * @param tableName name of table
	 * @param columnName name of column
	 * @param columnValue value of column
	 */
	public void addColumnValue(String tableName, String columnName, Object columnValue) {
		if (StringUtils.isBlank(columnName))
			throw new IllegalArgumentException("columnName can't be empty or null.");
		if (StringUtils.isBlank(tableName))
			throw new IllegalArgumentException("tableName can't be empty or null.");
		String tnlc = tableName.toLowerCase();
		// A table's ColumnValues is created the first time a value or an id is added for it.
		ColumnValues cv = values.get(tnlc);
		if (cv == null) {
			cv = new ColumnValues();
			values.put(tnlc, cv);
		}
		cv.addColumnValue(columnName, columnValue);
	}
	
	/**
	 * Returns value of column by column name. Can be <code>null</code>
	 * @param tableName name of table
	 * @param columnName name of column
	 * @return value of column or <code>null</code> if column has no value
	 */
	public Object getColumnValue(String tableName, String columnName) {
		// Unlike addColumnValue, a null tableName is not checked here and throws
		// NullPointerException.
		String tnlc = tableName.toLowerCase();
		ColumnValues cv = values.get(tnlc);
		if (cv == null)
			return null;
		else
			return cv.getColumnValue(columnName);
	}

	/**
	 * Returns whole {@link ColumnValues} instance for table
	 * @param tableName name of table
	 * @return {@link ColumnValues} or <code>null</code> if table wasn't fetched
	 */
	public ColumnValues getTableColumnValues(String tableName) {
		ColumnValues cv = values.get(tableName.toLowerCase());			
		return cv;
	}

	
	/**
	 * Sets table id value
	 * @param tableName name of table
	 * @param id value to set
	 */
	public void setId(String tableName, long id) {
		// Setting an id can create the table entry with no columns in it.
		String tnlc = tableName.toLowerCase();
		ColumnValues cv = values.get(tnlc);
		if (cv == null) {
			cv = new ColumnValues();
			values.put(tnlc, cv);
		}
		cv.setId(id);
	}
	
	/**
	 * Returns table id which is always fetched
	 * @param tableName name of table
	 * @return id value or <code>null</code> if table wasn't fetched
	 */
	public Long getId(String tableName) {
		ColumnValues cv = values.get(tableName.toLowerCase());
		return cv == null ? null : cv.getId();
	}

}
