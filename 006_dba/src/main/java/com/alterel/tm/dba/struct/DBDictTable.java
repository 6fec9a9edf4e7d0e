/*
 * Extends a table definition with a collection of ColumnValues rows, stored alongside the
 * inherited columns, indexes and foreign keys.
 */
package com.alterel.tm.dba.struct;

import com.alterel.tm.dba.core.ColumnValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DBDictTable extends DBTable {

	private Collection<ColumnValues> values;

	public DBDictTable(String name, List<DBColumn> columns, List<DBIndex> indexes, List<DBForeignKey> foreignKeys,
			Collection<ColumnValues> values) {
		super(name, columns, indexes, foreignKeys);
		this.values = values;
	}

	/**
	 * Starts with empty ArrayLists, so columns, indexes and keys can still be added through
	 * DBTable's add methods.
	 */
	public DBDictTable(String name, Collection<ColumnValues> values) {
		this(name, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), values);
	}

	public Collection<ColumnValues> getValues() {
		return values;
	}

}
