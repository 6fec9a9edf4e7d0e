/*
 * Bundles a main table, its row condition, its joins, the columns to fetch and a distinct flag
 * into one argument for DatabaseAdapter's searchWithOneToManyJoins and count. Fields are set only
 * in the constructors and exposed by getters.
 */
package com.alterel.tm.dba.core;

import java.util.Collection;
import java.util.List;

public class ManyToOneCondition {
	private String mainTableName;
	private Condition condition;
	private List<JoinCondition> joins;
	private Collection<ColumnRef> columns;
	private boolean distinct;
	
	public ManyToOneCondition(String mainTableName, 
			Condition condition, 
			List<JoinCondition> joins, 
			Collection<ColumnRef> columns,
			boolean distinct) {
		this.mainTableName = mainTableName;
		this.condition = condition;
		this.joins = joins;
		this.columns = columns;
		this.distinct = distinct;
	}
	
	
	public ManyToOneCondition(String mainTableName, 
			Condition condition, 
			List<JoinCondition> joins, 
			Collection<ColumnRef> columns) {
		// Delegates with distinct set to false; use the five-argument constructor to request
		// distinct.
		this(mainTableName, condition, joins, columns, false);
	}
	

	public String getMainTableName() {
		return mainTableName;
	}

	public Condition getCondition() {
		return condition;
	}

	public List<JoinCondition> getJoins() {
		return joins;
	}

	public Collection<ColumnRef> getColumns() {
		return columns;
	}


	public boolean isDistinct() {
		return distinct;
	}
	
}
