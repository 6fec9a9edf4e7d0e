/*
 * Holds a role's id, editable label and privilege set. The set passed to the constructor is stored
 * as given, not copied.
 */
package com.alterel.tm.kdh.core.user;

import java.util.Set;

public class UserRole {

	private long id;
	private String label;
	private Set<UserPrivilege> privileges;
	
	
	public UserRole(long id, String label, Set<UserPrivilege> privileges) {
		this.id = id;
		this.label = label;
		this.privileges = privileges;
	}


	public long getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	
	public Set<UserPrivilege> getPrivileges() {
		return privileges;
	}
	
	
	/**
	 * Checks membership in the stored set, so changes the caller later makes to that set change
	 * this result.
	 */
	public boolean hasPrivilege(UserPrivilege privilege) {
		return privileges.contains(privilege);
	}
	
	
}
