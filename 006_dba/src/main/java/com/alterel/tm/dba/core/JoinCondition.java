package com.alterel.tm.dba.core;

/**
 * Join condition to merge table to other by existing columns. 
 * 
 *  
 *
 */
public class JoinCondition {

	/**
	 * Type of join
	 *
	 */
	public enum Type {
		/**
		 * The main table is the left side and the joined table is the right side.
		 */
		inner,       // produce all pairs which has corresponding rows in both tables
		left_outer,	// produce rows from left table with any (even non-existing) relative row from right table 
		right_outer // produce rows from right table with any (even non-existing) relative row from left table
	}
	
	/** Type of join*/
	private Type type;
	/** Table to join */ 
	private String tableName;
	/** Join condition. Can reference both tables columns */
	private Condition condition;
	
	/**
	 * None of the arguments are checked for null here.
	 */
	public JoinCondition(Type type, String tableName, Condition condition) {
		this.type = type;
		this.tableName = tableName;
		this.condition = condition;
	}

	public Type getType() {
		return type;
	}

	public String getTableName() {
		return tableName;
	}

	public Condition getCondition() {
		return condition;
	}
	
}
