/*
 * Builds one node of a settings tree: its own configuration items, a restart flag, a parentGroupId
 * and a lazily created list of child groups. Instances come either from the full constructor,
 * which leaves childGroups null, or from the no-argument constructor followed by setters.
 */
package com.alterel.tm.kdh.web.model.config;

import java.util.ArrayList;
import java.util.List;

public class ConfigSettingsGroupJSON {
	private String groupId;
	private String groupTitle;
	private String parentGroupId;
	private boolean requireRestart;
	private List<BaseConfigValueJSON> items;
	private List<ConfigSettingsGroupJSON> childGroups;

	public ConfigSettingsGroupJSON(String groupId, String groupTitle, String parentGroupId, boolean requireRestart, List<BaseConfigValueJSON> items) {
		this.groupId = groupId;
		this.groupTitle = groupTitle;
		this.parentGroupId = parentGroupId;
		this.requireRestart = requireRestart;
		this.items = items;
	}

	/**
	 * Leaves items null too, so setItems must run before addItem.
	 */
	public ConfigSettingsGroupJSON() {
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupTitle() {
		return groupTitle;
	}

	public void setGroupTitle(String groupTitle) {
		this.groupTitle = groupTitle;
	}

	public String getParentGroupId() {
		return parentGroupId;
	}

	public void setParentGroupId(String parentGroupId) {
		this.parentGroupId = parentGroupId;
	}

	public boolean isRequireRestart() {
		return requireRestart;
	}

	public void setRequireRestart(boolean requireRestart) {
		this.requireRestart = requireRestart;
	}

	public List<BaseConfigValueJSON> getItems() {
		return items;
	}

	public void setItems(List<BaseConfigValueJSON> items) {
		this.items = items;
	}

	public List<ConfigSettingsGroupJSON> getChildGroups() {
		return childGroups;
	}

	public void setChildGroups(List<ConfigSettingsGroupJSON> childGroups) {
		this.childGroups = childGroups;
	}

	/**
	 * Adds to the list that was passed in, which the caller still shares; unlike addChildGroup, no
	 * list is created here, so items must already be set.
	 */
	public void addItem(BaseConfigValueJSON item) {
		items.add(item);
	}

	public void addChildGroup(ConfigSettingsGroupJSON childGroup) {
		// Creating the list on first use keeps getChildGroups null for a leaf group rather than
		// empty.
		if (childGroups == null) {
			childGroups = new ArrayList<>();
		}
		childGroups.add(childGroup);
	}
}
