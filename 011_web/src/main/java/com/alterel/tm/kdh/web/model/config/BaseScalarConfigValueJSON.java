package com.alterel.tm.kdh.web.model.config;

/**
 * Config value holding one value of type T, with its units and whether the user may edit it.
 */
public abstract class BaseScalarConfigValueJSON<T> extends BaseConfigValueJSON {
	private T value;
	private String units;
	private boolean disabled;

	protected BaseScalarConfigValueJSON(String itemId, String title, Type type, T value, String units, boolean disabled) {
		super(itemId, title, type);
		this.value = value;
		this.units = units;
		this.disabled = disabled;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public String getUnits() {
		return units;
	}

	public boolean isDisabled() {
		return disabled;
	}
}
