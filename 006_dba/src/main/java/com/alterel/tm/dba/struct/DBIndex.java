/*
 * Describes a unique, plain or primary index over a list of DBColumn objects.
 */
package com.alterel.tm.dba.struct;

import java.util.Arrays;
import java.util.List;

public class DBIndex {

	public static enum Type {
		unique, index, primary;
	}

	private String name;
	private List<DBColumn> columns;
	private Type type;

	public DBIndex(String name, List<DBColumn> columns, Type type) {
		super();
		this.name = name;
		this.columns = columns;
		this.type = type;
	}

	/**
	 * Wraps the column with Arrays.asList, giving a fixed-size list that rejects add and remove.
	 */
	public DBIndex(String name, DBColumn column, Type type) {
		this(name, Arrays.asList(column), type);
	}

	public String getName() {
		return name;
	}

	public List<DBColumn> getColumns() {
		return columns;
	}

	public Type getType() {
		return type;
	}

}
