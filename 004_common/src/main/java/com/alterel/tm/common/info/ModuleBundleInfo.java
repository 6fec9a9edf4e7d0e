/*
 * Describes one product module by its symbolic name, description, version string and date. All
 * four are set once in the constructor and only read back through getters, since the class has no
 * setters.
 */
package com.alterel.tm.common.info;

import java.util.Date;

public class ModuleBundleInfo {
	
	private String symbolicName;
	private String description;
	private String version;
	private Date date;
	
	public ModuleBundleInfo(String symbolicName, String description, String version, Date date) {
		this.symbolicName = symbolicName;
		this.description = description;
		this.version = version;
		// The Date reference is stored as passed, so later changes to that object show through
		// getDate.
		this.date = date;
	}

	public String getSymbolicName() {
		return symbolicName;
	}
	
	public String getDescription() {
		return description;
	}

	public String getVersion() {
		return version;
	}

	public Date getDate() {
		return date;
	}

}
