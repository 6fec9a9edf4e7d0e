package com.alterel.tm.dba.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference to a column, optionally qualified by its table.
 * A null column name means all columns of the table.
 */
public class ColumnRef {

	private final String tableName;
	private final String columnName;

	public ColumnRef(String columnName) {
		this(null, columnName);
	}

	public ColumnRef(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	/** Columns without table name */
	public static List<ColumnRef> asList(String... columns) {
		return asTableList(null, columns);
	}

	/** Columns of one table */
	public static List<ColumnRef> asTableList(String table, String... columns) {
		List<ColumnRef> result = new ArrayList<>(columns.length);
		for (String c : columns)
			result.add(new ColumnRef(table, c));
		return result;
	}

	/** The id column alone */
	public static List<ColumnRef> onlyId() {
		return asList(DBStructure.ID_COLUMN);
	}

	/** All columns of each table */
	public static List<ColumnRef> allColumns(String... tables) {
		List<ColumnRef> result = new ArrayList<>(tables.length);
		for (String t : tables)
			result.add(new ColumnRef(t, null));
		return result;
	}
}
