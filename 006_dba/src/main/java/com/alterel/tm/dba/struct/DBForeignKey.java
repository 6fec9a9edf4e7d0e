/*
 * Describes a foreign key: the local columns as DBColumn objects, the referenced table and its
 * columns by name, and a CASCADE or RESTRICT constraint. Every value is set at construction and
 * read through getters.
 */
package com.alterel.tm.dba.struct;

import java.util.Arrays;
import java.util.List;

public class DBForeignKey {

	public static enum Constraint {
		CASCADE, RESTRICT;
	}

	private String name;
	private List<DBColumn> columns;
	private String fkTableName;
	private List<String> fkColumns;
	private Constraint constraint;

	public DBForeignKey(String name, List<DBColumn> columns, String fkTableName, List<String> fkColumns,
			Constraint constraint) {
		super();
		this.name = name;
		this.columns = columns;
		this.fkTableName = fkTableName;
		this.fkColumns = fkColumns;
		this.constraint = constraint;
	}

	/**
	 * Single-column form, where Arrays.asList wraps each value in a fixed-size list, so adding to
	 * or removing from getColumns or getFkColumns throws.
	 */
	public DBForeignKey(String name, DBColumn column, String fkTableName, String fkColumn, Constraint constraint) {
		this(name, Arrays.asList(column), fkTableName, Arrays.asList(fkColumn), constraint);
	}

	public String getFkTableName() {
		return fkTableName;
	}

	public List<String> getFkColumns() {
		return fkColumns;
	}

	public String getName() {
		return name;
	}

	public List<DBColumn> getColumns() {
		return columns;
	}

	public Constraint getConstraint() {
		return constraint;
	}

}
