/*
 * Wraps a Type.file scalar value, passing null units and disabled false.
 */
package com.alterel.tm.kdh.web.model.config;

public class FileConfigValueJSON extends BaseScalarConfigValueJSON<String> {
	public FileConfigValueJSON(String itemId, String title, String value) {
		super(itemId, title, Type.file, value, null, false);
	}
}
