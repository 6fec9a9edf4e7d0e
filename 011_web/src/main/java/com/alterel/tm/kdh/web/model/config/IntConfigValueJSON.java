/*
 * Integer config item whose max and min are sent to the client along with the value. This class
 * stores the bounds but does not check the value against them.
 */
package com.alterel.tm.kdh.web.model.config;

/**
 * Integer value with its allowed range.
 */
public class IntConfigValueJSON extends BaseScalarConfigValueJSON<Integer> {
	private int max;
	private int min;

	/**
	 * Note that max comes before min in the parameter list.
	 */
	public IntConfigValueJSON(String itemId, String title, Integer value, String units, int max, int min, boolean disabled) {
		super(itemId, title, Type.integer, value, units, disabled);
		this.max = max;
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}
}
