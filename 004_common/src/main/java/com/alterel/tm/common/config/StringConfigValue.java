/*
 * Text configuration item with an optional length limit and regular-expression pattern, both
 * checked only in setValue; text read from the file is stored as is.
 */
package com.alterel.tm.common.config;

public class StringConfigValue extends BaseScalarConfigValue<String> {

	private int maxLength;
	private String pattern;

	public StringConfigValue(String itemId, String title, String units, String defaultValue, int maxLength, String pattern) {
		super(itemId, title, units, defaultValue);
		this.maxLength = maxLength;
		this.pattern = pattern;
	}

	public StringConfigValue(String itemId, String title, String units, String defaultValue, int maxLength, String pattern, String requiredPrivileges) {
		super(itemId, title, units, defaultValue, requiredPrivileges);
		this.maxLength = maxLength;
		this.pattern = pattern;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public String getPattern() {
		return pattern;
	}

	/* (non-Javadoc)
	 * @see com.alterel.tm.common.config.BaseScalarConfigValue#deserialize(java.lang.String)
	 */
	@Override
	protected String deserialize(String value) {
		// readConfigValue never passes null here, since it handles a missing key before calling
		// deserialize.
		return value == null ? getDefaultValue() : value;
	}

	/* (non-Javadoc)
	 * @see com.alterel.tm.common.config.BaseScalarConfigValue#serialize(java.lang.Object)
	 */
	@Override
	protected String serialize(String value) {
		return value;
	}

	/* (non-Javadoc)
	 * @see com.alterel.tm.common.config.BaseScalarConfigValue#setValue(java.lang.Object)
	 */
	@Override
	public void setValue(String newValue) throws ConfigurationException {
		// A maxLength of zero or below means no limit; with 5, "abcdef" is rejected.
		if (maxLength > 0 && newValue.length() > maxLength) {
			throw new ConfigurationException.MaxLengthException(this);
		}
		// String.matches needs the whole text to match, so pattern "[0-9]+" rejects "12a".
		if (pattern != null && !newValue.matches(pattern)) {
			throw new ConfigurationException.PatternException(this);
		}
		super.setValue(newValue);
	}

	/* (non-Javadoc)
	 * @see com.alterel.tm.common.config.BaseScalarConfigValue#clone()
	 */
	@Override
	public BaseScalarConfigValue<String> clone() {
		// Passing requiredPrivileges keeps the copy's edit privileges the same as the original's.
		StringConfigValue result = new StringConfigValue(getItemId(), getTitle(), getUnits(), getDefaultValue(), maxLength, pattern, requiredPrivileges);
		result.value = value;
		result.owner = owner;
		return result;
	}
}
