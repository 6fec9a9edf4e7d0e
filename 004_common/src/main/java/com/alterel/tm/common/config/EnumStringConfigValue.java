/*
 * A configuration item that stores a plain string. Serialize and deserialize pass the string
 * through unchanged. The list of allowed values, each with a display title, is kept only so
 * callers can offer the choices.
 */
package com.alterel.tm.common.config;

import java.util.List;

/**
 * String item whose value is picked from a fixed list; each choice carries a title id for display.
 */
public class EnumStringConfigValue extends BaseScalarConfigValue<String> {

	/**
	 * clone passes this same list reference to the copy.
	 */
	private List<Value> values;

	public EnumStringConfigValue(String itemId, String title, String units, String defaultValue, List<Value> values) {
		super(itemId, title, units, defaultValue);
		this.values = values;
	}

	public EnumStringConfigValue(String itemId, String title, String units, String defaultValue, List<Value> values, String requiredPrivileges) {
		super(itemId, title, units, defaultValue, requiredPrivileges);
		this.values = values;
	}

	public List<Value> getValues() {
		return values;
	}

	@Override
	protected String deserialize(String value) {
		return value;
	}

	@Override
	protected String serialize(String value) {
		return value;
	}

	/**
	 * Declares no checked exception: callers set the value without handling ConfigurationException.
	 */
	@Override
	public void setValue(String newValue) {
		// Stores any string, including null or one not in values, and raises no
		// ConfigurationException.
		value = newValue;
	}

	@Override
	public BaseScalarConfigValue<String> clone() {
		// The copy keeps the current value and owner, not just the default, and shares the choices
		// list.
		EnumStringConfigValue result = new EnumStringConfigValue(getItemId(), getTitle(), getUnits(), getDefaultValue(), values, requiredPrivileges);
		result.value = value;
		result.owner = owner;
		return result;
	}

	/**
	 * One choice: value is what gets stored, and title is the display id.
	 */
	public static class Value {
		private String value;
		private String title;

		public Value(String value, String title) {
			this.value = value;
			this.title = title;
		}

		public String getValue() {
			return value;
		}

		public String getTitle() {
			return title;
		}
	}
}
