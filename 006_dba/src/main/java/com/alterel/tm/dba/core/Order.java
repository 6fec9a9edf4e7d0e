package com.alterel.tm.dba.core;

import java.util.Arrays;
import java.util.List;

/**
 * Determines order of search result set
 * 
 * 
 */
public class Order {

	/** Order type */
	public enum Type {
		/** Ascending order */
		asc,
		/** Descending order*/
		desc
	}
	
	private ColumnRef column;
	private Type type;
	
	/**
	 * The default order is ascending.
	 */
	public Order(String tableName, String columnName) {
		this(new ColumnRef(tableName, columnName), Type.asc);
	}
	
	public Order(String columnName) {
		this(new ColumnRef(columnName), Type.asc);
	}
	
	public Order(String columnName, Type type) {
		this(new ColumnRef(columnName), type);
	}
	
	public Order(ColumnRef column, Type type) {
		this.column = column;
		this.type = type;
	}
	
	
	/** Builds order list from arguments list
	 * @param orders list of {@link Order} instances	
	 * @return List containing passed {@link Order} instances
	 */
	public static List<Order> asList(Order ... orders) {
		// The list has a fixed size and is backed by the array, so add and remove throw.
		return Arrays.asList(orders);
	}
	
	public ColumnRef getColumn() {
		return column;
	}
	
	public Type getType() {
		return type;
	}
	
}
