package com.alterel.tm.kdh.web.model.config;

import java.util.List;

/**
 * String value chosen from a list of values, shown as a combobox.
 */
public class EnumStringConfigValueJSON extends BaseScalarConfigValueJSON<String> {
	private List<Value> values;

	public EnumStringConfigValueJSON(String itemId, String title, String value, String units, List<Value> values, boolean disabled) {
		super(itemId, title, Type.combobox, value, units, disabled);
		this.values = values;
	}

	public List<Value> getValues() {
		return values;
	}

	/**
	 * One choice: the stored value and its shown title.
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
