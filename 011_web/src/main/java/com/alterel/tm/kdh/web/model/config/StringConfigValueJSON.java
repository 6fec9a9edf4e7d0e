/*
 * Models a Type.string scalar item that, beyond the shared value, units and disabled flag, carries
 * a maximum length and a pattern, stored as given.
 */
package com.alterel.tm.kdh.web.model.config;

public class StringConfigValueJSON extends BaseScalarConfigValueJSON<String> {
	private int maxLength;
	private String pattern;

	public StringConfigValueJSON(String itemId, String title, String value, String units, int maxLength, String pattern, boolean disabled) {
		super(itemId, title, Type.string, value, units, disabled);
		this.maxLength = maxLength;
		this.pattern = pattern;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public String getPattern() {
		return pattern;
	}
}
