package com.alterel.tm.dba.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains column values for fetched, stored or updated row.
 * column name is case insensitive. 
 *
 */
public class ColumnValues {

	/**
	 * Contains column name and column value pair
	 *
	 */
	public static class Entry {
		/**
		 * Name is kept in its original case here, while the owning map stores keys lowercased.
		 */
		private String columnName;
		private Object columnValue;
		
		public Entry(String columnName, Object columnValue) {
			if (StringUtils.isBlank(columnName))
				throw new IllegalArgumentException("columnName can't be empty or null.");
			this.columnName = columnName;
			this.columnValue = columnValue;
		}
		
		public String getColumnName() {
			return columnName;
		}
		public Object getColumnValue() {
			return columnValue;
		}

	}
	
	/**
	 * Row id is kept apart from the column map, so it never shows up in toList or containsColumn.
	 */
	private Long id;
	
	/**
	 * Keys are always lowercase, which makes lookup case insensitive; adding the same name twice
	 * in any case keeps only the last value.
	 */
	private Map<String, Object> columnValues = new HashMap<String, Object>();

	/**
	 * Creates new ColumnValues instance with initial values.
	 * @param data contains pairs: first item - column name, second - column value
	 */
	public ColumnValues(Object... data) {
		// Arguments must come in name/value pairs, e.g. ("a", 1, "b", 2); an odd count such as
		// three items is rejected.
		if (data.length % 2 != 0)
			throw new IllegalArgumentException("Incorrect number of arguments");
		for(int i = 0; i < data.length; i+=2) {
			if (!(data[i] instanceof String))
				throw new IllegalArgumentException("Argument #"+i+" must be a string");
			addColumnValue((String) data[i], data[i+1]);
		}
	}
	
	/** Builds column values list from arguments list
	 * @param columnValues list of initial column values	
	 * @return List containing passed columns and their values
	 */
	public static List<ColumnValues> asList(ColumnValues... columnValues) {
		List<ColumnValues> result = new ArrayList<ColumnValues>(columnValues.length);
		for (ColumnValues cv: columnValues)
			result.add(cv);
		return result;
	}
	
	/**
	 * Adds column with value to this instance.
	 * @param columnName name of column
	 * @param columnValue value of column
	 */
	public void addColumnValue(String columnName, Object columnValue) {
		if (StringUtils.isBlank(columnName))
			throw new IllegalArgumentException("columnName can't be empty or null.");
		// A null value is stored as a real entry, so containsColumn is true for it while
		// getColumnValue still returns null.
		columnValues.put(columnName.toLowerCase(), columnValue);
	}
	
	/**
	 * Returns value of column by column name. Can be <code>null</code>
	 * @param columnName name of column
	 * @return value of column or <code>null</code> if column has no value
	 */
	public Object getColumnValue(String columnName) {
		// A null columnName throws NullPointerException here rather than returning null.
		return columnValues.get(columnName.toLowerCase());
	}
	
	/**
	 * Transforms this list to list of column name and value pairs.
	 * @return {@link List} of {@link Entry}
	 */
	public List<ColumnValues.Entry> toList() {
		// The order of the entries follows the HashMap and is not the order the values were added
		// in.
		List<ColumnValues.Entry> entries = new LinkedList<ColumnValues.Entry>();
		for(Map.Entry<String, Object> entry: columnValues.entrySet())
			entries.add(new Entry(entry.getKey(), entry.getValue()));
		return entries;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}	
	
	/**
	 * Returns <code>true</code> if this list has no values
	 * @return <code>true</code>/<code>false</code>
	 */
	public boolean isEmpty() {
		return columnValues.isEmpty();
	}

	/** Returns <code>true</code> if this set contains value for column <code>name</code>
	 * @param name name of column
	 * @return <code>true</code> if this set contains value for column.
	 */
	public boolean containsColumn(String name) {
		return columnValues.containsKey(name.toLowerCase());
	}
	
}
