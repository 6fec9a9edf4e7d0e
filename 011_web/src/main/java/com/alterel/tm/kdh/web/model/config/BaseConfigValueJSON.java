/*
 * Holds the item id, title and Type tag common to configuration item models, set once through the
 * protected constructor and exposed by getters only.
 */
package com.alterel.tm.kdh.web.model.config;

public abstract class BaseConfigValueJSON {
	public enum Type {
		array,
		combobox,
		file,
		integer,
		string,
		subgroup
	};

	private String itemId;
	private String title;
	private Type type;

	protected BaseConfigValueJSON(String itemId, String title, Type type) {
		this.itemId = itemId;
		this.title = title;
		this.type = type;
	}

	public String getItemId() {	return itemId; }

	public String getTitle() { return title; }

	public Type getType() { return type; }
}
