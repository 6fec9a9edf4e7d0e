/*
 * Mutable table definition whose column, index and foreign-key lists callers fill through the add
 * methods. The getters return those same live lists.
 */
package com.alterel.tm.dba.struct;

import java.util.ArrayList;
import java.util.List;

public class DBTable {

	private String name;
	private List<DBColumn> columns;
	private List<DBIndex> indexes;
	private List<DBForeignKey> foreignKeys;

	/**
	 * Fresh ArrayLists let the add methods work, while the four-argument form keeps whatever lists
	 * it receives, so fixed-size ones make adding throw.
	 */
	public DBTable(String name) {
		this(name, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	}

	public DBTable(String name, List<DBColumn> columns, List<DBIndex> indexes, List<DBForeignKey> foreignKeys) {
		super();
		this.name = name;
		this.columns = columns;
		this.indexes = indexes;
		this.foreignKeys = foreignKeys;
	}

	public void addColumn(DBColumn column) {
		columns.add(column);
	}

	public void addIndex(DBIndex index) {
		indexes.add(index);
	}

	public void addForeignKey(DBForeignKey key) {
		foreignKeys.add(key);
	}

	public String getName() {
		return name;
	}

	public List<DBColumn> getColumns() {
		return columns;
	}

	public List<DBIndex> getIndexes() {
		return indexes;
	}

	public List<DBForeignKey> getForeignKeys() {
		return foreignKeys;
	}

	/**
	 * Scans in order and returns the first case-insensitive match, for example "ID" finds column
	 * "id", or null when none matches.
	 */
	public DBColumn getColumn(String name) {
		for (DBColumn c : columns) {
			if (c.getName().equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

}
