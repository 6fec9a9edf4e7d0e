/*
 * Models a Type.array configuration item: a list of titles plus rows, each a list of scalar
 * values; both lists are kept as passed, and only the rows can be replaced later.
 */
package com.alterel.tm.kdh.web.model.config;

import java.util.List;

public class ConfigSetArrayJSON extends BaseConfigValueJSON {
	private List<String> titles;
	private List<List<BaseScalarConfigValueJSON<?>>> values;

	public ConfigSetArrayJSON(String itemId, String title, List<String> titles, List<List<BaseScalarConfigValueJSON<?>>> values) {
		super(itemId, title, Type.array);
		this.titles = titles;
		this.values = values;
	}

	public List<String> getTitles() {
		return titles;
	}

	public List<List<BaseScalarConfigValueJSON<?>>> getValues() {
		return values;
	}

	public void setValues(List<List<BaseScalarConfigValueJSON<?>>> values) {
		this.values = values;
	}
}
