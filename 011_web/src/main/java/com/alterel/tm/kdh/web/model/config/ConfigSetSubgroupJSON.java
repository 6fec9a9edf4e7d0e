/*
 * Models a Type.subgroup configuration item whose value is one flat list of scalar values, stored
 * as passed with no setter.
 */
package com.alterel.tm.kdh.web.model.config;

import java.util.List;

public class ConfigSetSubgroupJSON extends BaseConfigValueJSON {
	private List<BaseScalarConfigValueJSON<?>> values;

	public ConfigSetSubgroupJSON(String itemId, String title, List<BaseScalarConfigValueJSON<?>> values) {
		super(itemId, title, Type.subgroup);
		this.values = values;
	}

	public List<BaseScalarConfigValueJSON<?>> getValues() {
		return values;
	}
}
