package com.alterel.tm.dba.core;

import java.util.Arrays;
import java.util.Collection;

/**
 * Simple condition
 *
 */
public class Restriction extends Condition {

	/**
	 * Actual condition type.
	 *
	 */
	public enum Type {
		like,		// column like pattern
		not_like,	// column NOT like pattern
		gt,			// column >  value
		ge,			// column >= value
		lt,			// column <  value
		le,			// column <= value
		eq,			// column =  value
		/**
		 * Equivalent to not(eq(value)).
		 */
		not_eq,		// i.e. neq(eq(value))
		/**
		 * Only in and not_in are checked to get a Collection; other types accept any value,
		 * including a Collection.
		 */
		in,			// column IN ( collection ) pattern - collection of values (not null)
		not_in,		// column NOT IN ( collection ) 
		/**
		 * For is_null and is_not_null, the value is ignored.
		 */
		is_null,		// column IS NULL
		is_not_null	// column IS NOT NULL
	}
	
	/** Columns to restrict condition by */
	private ColumnRef column;
	/** Value to restrict or collection */
	private Object value;
	/** Actual restriction type */
	private Type type;
	
	/**
	 * Creates new restriction from column named <code>column</code>, using <code>type</code>
	 * operation restricting it on value. Constructor requires explicit qualified table name by using
	 * ColumnRef.
	 * @param column name of table and column to check against value
	 * @param value value to check (depends on restriction type). For <code>not_in</code> and <code>in</code>
	 * must be not <code>null</code>, for <code>is_null</code> and  <code>is_not_null</code> may be <code>null</code>. 
	 * May be {@link java.util.Collection} or single object.
	 * @param type restriction type.
	 * @throws IllegalArgumentException if column name is missing, type is null or value doesn't fit the type
	 */
	public Restriction(ColumnRef column, Object value, Type type) throws IllegalArgumentException {
		// A column reference with a null name, meaning the whole table, is rejected because a
		// restriction needs a single column; a null column throws NullPointerException.
		if (column.getColumnName() == null)
			throw new IllegalArgumentException("Column must be specified exactly");
		// The value can be another column, for example to compare columns in a join, but that
		// column must also be named exactly.
		if (value instanceof ColumnRef && ((ColumnRef)value).getColumnName() == null)
			throw new IllegalArgumentException("Column ref as value must be specified exactly");
		// These checks run in order, so a null type gets past the in and not_in check and is
		// rejected afterwards.
		if (type == Type.in || type == Type.not_in) {
			if (!(value instanceof Collection))
				throw new IllegalArgumentException("with type 'in' or 'not in' value must be a collection");
		}
		this.column = column;
		if (type == null) 
			throw new IllegalArgumentException("type is requried argument.");
		this.value = value;
		this.type = type;
	}
	
	// Restrictions on simple column
	
	/** Creates equal restriction <code>columnName == value</code> 
	 * @param columnName name of column
	 * @param value any object
	 * @return created Restriction
	 */
	public static Restriction equal(String columnName, Object value) 
		{ return new Restriction(new ColumnRef(columnName), value, Type.eq); }
	/** Creates not equal restriction <code>columnName != value</code>
	 * @param columnName name of column
	 * @param value any object 
	 * @return created Restriction
	 */
	public static Restriction notEqual(String columnName, Object value)
		{ return new Restriction(new ColumnRef(columnName), value, Type.not_eq); }
	/** Creates is null restriction <code>columnName IS NULL</code> 
	 * @param columnName name of column 
	 * @return created Restriction
	 */
	public static Restriction isNull(String columnName) 
		{ return new Restriction(new ColumnRef(columnName), null, Type.is_null); }
	/** Creates is not null restriction <code>columnName IS NOT NULL</code> 
	 * @param columnName name of column
	 * @return created Restriction 
	 */
	public static Restriction isNotNull(String columnName) 
		{ return new Restriction(new ColumnRef(columnName), null, Type.is_not_null); }
	/** Creates &le; restriction <code>columnName &le; value</code>
	 * @param columnName name of column
	 * @param value any comparable object 
	 * @return created Restriction
	 */
	public static Restriction lessOrEqual(String columnName, Object value) 
		{ return new Restriction(new ColumnRef(columnName), value, Type.le); }
	/** Creates &ge; restriction <code>columnName &ge; value</code> 
	 * @param columnName name of column
	 * @param value any comparable object
	 * @return created Restriction 
	 */
	public static Restriction greaterOrEqual(String columnName, Object value) 
		{ return new Restriction(new ColumnRef(columnName), value, Type.ge); }
	/** Creates &lt; restriction <code>columnName &lt; value</code>
	 * @param columnName name of column
	 * @param value any comparable object
	 * @return created Restriction 
	 */
	public static Restriction lessThan(String columnName, Object value) 
		{ return new Restriction(new ColumnRef(columnName), value, Type.lt); }
	/** Creates &gt; restriction <code>columnName &gt; value</code>
	 * @param columnName name of column
	 * @param value any comparable object
	 * @return created Restriction 
	 */
	public static Restriction greaterThan(String columnName, Object value) 
		{ return new Restriction(new ColumnRef(columnName), value, Type.gt); }
	/** Creates like restriction <code>columnName LIKE pattern</code>
	 * @param columnName name of column
	 * @param pattern expression to match column value.
	 * @return created Restriction
	 */
	public static Restriction like(String columnName, Object pattern) 
		{ return new Restriction(new ColumnRef(columnName), pattern, Type.like); }
	/** Creates not like restriction <code>columnName NOT LIKE pattern</code>
	 * @param columnName name of column
	 * @param pattern expression to match column value.
	 * @return created Restriction
	 */
	public static Restriction notLike(String columnName, Object pattern) 
		{ return new Restriction(new ColumnRef(columnName), pattern, Type.not_like); }
	/** Creates IN restriction <code>columnName IN (value0, value1,... valueN)</code>
	 * @param columnName name of column
	 * @param list elements must not contain <code>null</code> element
	 * @return created Restriction
	 */
	public static Restriction in(String columnName, Collection<?> list) 
		{ return new Restriction(new ColumnRef(columnName), list, Type.in); }
	/** Creates IN restriction <code>columnName IN (value0, value1,... valueN)</code>
	 * @param columnName name of column
	 * @param list elements must not contain <code>null</code> element
	 * @return created Restriction
	 */
	public static Restriction in(String columnName, Object ... list) 
		{ return new Restriction(new ColumnRef(columnName), Arrays.asList(list), Type.in); }
	/** Creates NOT IN restriction <code>columnName NOT IN (value0, value1,... valueN)</code>
	 * @param columnName name of column
	 * @param list elements must not contain <code>null</code> element
	 * @return created Restriction
	 */
	public static Restriction notIn(String columnName, Collection<?> list) 
		{ return new Restriction(new ColumnRef(columnName), list, Type.not_in); }
	/** Creates NOT IN restriction <code>columnName NOT IN (value0, value1,... valueN)</code>
	 * @param columnName name of column
	 * @param list elements must not contain <code>null</code> element
	 * @return created Restriction
	 */
	public static Restriction notIn(String columnName, Object ... list) 
		{ return new Restriction(new ColumnRef(columnName), Arrays.asList(list), Type.not_in); }
	
	
	// Restrictions on ColumnRef
	
	/** Creates equal restriction <code>columnName == value</code> 
	 * @param column name of column
	 * @param value any object
	 * @return created Restriction
	 */
	public static Restriction equal(ColumnRef column, Object value) 
		{ return new Restriction(column, value, Type.eq); }
	/** Creates not equal restriction <code>columnName != value</code>
	 * @param column name of column
	 * @param value any object 
	 * @return created Restriction
	 */
	public static Restriction notEqual(ColumnRef column, Object value)
		{ return new Restriction(column, value, Type.not_eq); }
	/** Creates is null restriction <code>columnName IS NULL</code> 
	 * @param column name of column 
	 * @return created Restriction
	 */
	public static Restriction isNull(ColumnRef column) 
		{ return new Restriction(column, null, Type.is_null); }
	/** Creates is not null restriction <code>columnName IS NOT NULL</code> 
	 * @param column name of column
	 * @return created Restriction 
	 */
	public static Restriction isNotNull(ColumnRef column) 
		{ return new Restriction(column, null, Type.is_not_null); }
	/** Creates &le; restriction <code>columnName &le; value</code>
	 * @param column name of column
	 * @param value any comparable object 
	 * @return created Restriction
	 */
	public static Restriction lessOrEqual(ColumnRef column, Object value) 
		{ return new Restriction(column, value, Type.le); }
	/** Creates &ge; restriction <code>columnName &ge; value</code> 
	 * @param column name of column
	 * @param value any comparable object
	 * @return created Restriction 
	 */
	public static Restriction greaterOrEqual(ColumnRef column, Object value) 
		{ return new Restriction(column, value, Type.ge); }
	/** Creates &lt; restriction <code>columnName &lt; value</code>
	 * @param column name of column
	 * @param value any comparable object
	 * @return created Restriction 
	 */
	public static Restriction lessThan(ColumnRef column, Object value) 
		{ return new Restriction(column, value, Type.lt); }
	/** Creates &gt; restriction <code>columnName &gt; value</code>
	 * @param column name of column
	 * @param value any comparable object
	 * @return created Restriction 
	 */
	public static Restriction greaterThan(ColumnRef column, Object value) 
		{ return new Restriction(column, value, Type.gt); }
	/** Creates like restriction <code>columnName LIKE pattern</code>
	 * @param column name of column
	 * @param pattern expression to match column value.
	 * @return created Restriction
	 */
	public static Restriction like(ColumnRef column, Object pattern) 
		{ return new Restriction(column, pattern, Type.like); }
	/** Creates not like restriction <code>columnName NOT LIKE pattern</code>
	 * @param column name of column
	 * @param pattern expression to match column value.
	 * @return created Restriction
	 */
	public static Restriction notLike(ColumnRef column, Object pattern) 
		{ return new Restriction(column, pattern, Type.not_like); }
	/** Creates IN restriction <code>columnName IN (value0, value1,... valueN)</code>
	 * @param column name of column
	 * @param list elements must not contain <code>null</code> element
	 * @return created Restriction
	 */
	public static Restriction in(ColumnRef column, Collection<?> list) 
		{ return new Restriction(column, list, Type.in); }
	/** Creates IN restriction <code>columnName IN (value0, value1,... valueN)</code>
	 * @param column name of column
	 * @param list elements must not contain <code>null</code> element
	 * @return created Restriction
	 */
	public static Restriction in(ColumnRef column, Object ... list) 
		{ return new Restriction(column, Arrays.asList(list), Type.in); }
	/** Creates NOT IN restriction <code>columnName NOT IN (value0, value1,... valueN)</code>
	 * @param column name of column
	 * @param list elements must not contain <code>null</code> element
	 * @return created Restriction
	 */
	public static Restriction notIn(ColumnRef column, Collection<?> list) 
		{ return new Restriction(column, list, Type.not_in); }
	/** Creates NOT IN restriction <code>columnName NOT IN (value0, value1,... valueN)</code>
	 * @param column name of column
	 * @param list elements must not contain <code>null</code> element
	 * @return created Restriction
	 */
	public static Restriction notIn(ColumnRef column, Object ... list) 
		{ return new Restriction(column, Arrays.asList(list), Type.not_in); }
	
	public ColumnRef getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public Type getType() {
		return type;
	}	
}
