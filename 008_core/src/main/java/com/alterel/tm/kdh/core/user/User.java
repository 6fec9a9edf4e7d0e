package com.alterel.tm.kdh.core.user;

/**
 * KDH operator account as stored in table "users"; the password is the stored hash, or the plain
 * text of a new password before it is encoded.
 */
public class User {

	private String login;
	private String email;
	private String name;
	private String surname;
	private UserRole role;
	private long roleId;
	private String password;
	private boolean canBeRemoved = true;

	public User(String login, String email, String name, String surname, UserRole role, String password) {
		this(login, email, name, surname, role.getId(), password);
		this.role = role;
	}

	public User(String login, String email, String name, String surname, long roleId, String password) {
		this.login = login;
		this.email = email;
		this.name = name;
		this.surname = surname;
		this.roleId = roleId;
		this.password = password;
	}

	public String getLogin() {
		return login;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	public UserRole getRole() {
		return role;
	}

	public long getRoleId() {
		return roleId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isCanBeRemoved() {
		return canBeRemoved;
	}

	public void setCanBeRemoved(boolean canBeRemoved) {
		this.canBeRemoved = canBeRemoved;
	}
}
