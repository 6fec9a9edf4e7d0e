/*
 * Holds one table column's definition: name, a type from the nested enum, a default value, an
 * optional length, a comment and the nullable and auto-increment flags. The constructor sets every
 * field, and the class offers only getters.
 */
package com.alterel.tm.dba.struct;

public class DBColumn {

	public static enum Type {
		bit, string, blob, date, dateTime, integer, long_integer, tinyInt, real, clob;

		public boolean isNumeric() {
			// Only bit, integer, long_integer, tinyInt and real count as numeric; string, date and
			// the large-object types return false.
			return this == Type.bit || this == Type.integer || this == Type.long_integer || this == Type.tinyInt
					|| this == Type.real;
		}
	}

	private String name;
	private Type type;
	private Object defaultValue;
	/**
	 * This is a boxed Integer, so a column can have no length, and then getLength returns null.
	 */
	private Integer length;
	private String comment;
	private boolean nullable;
	private boolean autoIncrement;

	/**
	 * The arguments are stored without checks, and a null name makes DBTable.getColumn throw when
	 * its loop reaches this column.
	 */
	public DBColumn(String name, Type type, Object defaultValue, Integer length, String comment, boolean nullable,
			boolean autoIncrement) {
		super();
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
		this.length = length;
		this.comment = comment;
		this.nullable = nullable;
		this.autoIncrement = autoIncrement;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public Integer getLength() {
		return length;
	}

	public String getComment() {
		return comment;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

}
