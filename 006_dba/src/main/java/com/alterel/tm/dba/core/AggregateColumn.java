package com.alterel.tm.dba.core;

/**
 * Describes one result column of an aggregate query: a function over a column, a bare grouping
 * column, or count with no column. At least one of function and column is always set.
 */
public class AggregateColumn {

	public enum Function {
		count,
		min,
		max,
		avg
	}
	
	private Function function;
	private ColumnRef column;
	private String alias;
	
	/**
	 * Constructor of aggregate column reference
	 * @param function {@link Function} to apply on column
	 * @param column {@link ColumnRef} referencing to existing column. Can be <code>null</code>.
	 * @param alias column alias (name). Can be <code>null</code>
	 */
	public AggregateColumn(Function function, ColumnRef column, String alias) {
		// Only the case with neither is rejected; a null function with a column means a plain
		// grouping column, and a function with a null column means count(*).
		if (function == null && column == null)
			throw new IllegalArgumentException("Column and function can't be null at the same time");
		this.function = function;
		this.column = column;
		this.alias = alias;
	}

	/**
	 * Constructor of aggregate column reference
	 * @param function {@link Function} to apply on column
	 * @param column {@link ColumnRef} referencing to existing column. Can be <code>null</code>.
	 */
	public AggregateColumn(Function function, ColumnRef column) {
		this(function, column, null);
	}
	
	/**
	 * Construct option for adding column to grouping clause
	 * @param column {@link ColumnRef} referencing to existing column.
	 */
	public AggregateColumn(ColumnRef column) {
		this(null, column, null);
	}

	/**
	 * Shortcut for adding count(*) column to result set
	 * @param alias name of coumn
	 * @return new AggregateColumn with count(*)
	 */
	public static AggregateColumn count(String alias) {
		return new AggregateColumn(Function.count, null, alias);
	}

	/**
	 * Shortcut for adding count(column) column to result set
	 * @param tableName name of table
	 * @param alias name of column
	 * @return new AggregateColumn with count(tableName.*)
	 */
	public static AggregateColumn count(String tableName, String alias) {
		// The ColumnRef has a null column name, so it names the whole table rather than one
		// column.
		return new AggregateColumn(Function.count, new ColumnRef(tableName, null), alias);
	}

	/**
	 * Returns aggregation function to apply on column
	 * @return {@link Function} to apply or <code>null</code> if none
	 */
	public Function getFunction() {
		return function;
	}
	
	/**
	 * Returns the column reference
	 * @return {@link ColumnRef} containing qualified column name or <code>null</code> if
	 * no column referenced (e.g. count(*) case)
	 */
	public ColumnRef getColumn() {
		return column;
	}

	/**
	 * Returns optional column name in result set
	 * @return name of column in result set or <code>null</code> if default
	 * name must be used.
	 */
	public String getAlias() {
		return alias;
	}

}
