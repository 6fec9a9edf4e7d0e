/*
 * Maps the users and user_roles tables to User and UserRole objects through a DatabaseAdapter
 * supplied on each call, keeping no state of its own. User reads share one inner join from
 * users.user_role_id to user_roles.__id__, so a user whose role row is missing is not returned.
 * Privileges travel as a ';'-separated code string that parsePrivileges turns into a set.
 */
package com.alterel.tm.kdh.web.repository.impl;

import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.JoinCondition;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.dao.DbConstants;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.core.user.UserPrivilege;
import com.alterel.tm.kdh.core.user.UserRole;
import com.alterel.tm.kdh.web.exceptions.NonUniqueLoginException;
import com.alterel.tm.kdh.web.repository.UserDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class UserDAOImpl implements UserDAO, DbConstants {

	@Override
	public List<User> getUsers(DatabaseAdapter adapter) throws SQLException {
		List<User> users = new ArrayList<>();
		// No condition is given, so every joined row becomes one User, in the order the adapter
		// returns them.
		List<MultiTablesColumnValues> columnValuesList = adapter.
				searchWithOneToManyJoins("users", getUserRoleJoinStatement(),
				ColumnRef.allColumns("users", "user_roles"), null, null, null);
		for (MultiTablesColumnValues multiTablesColumnValues : columnValuesList) {
			users.add(getUserFromColumnValues(multiTablesColumnValues));
		}
		return users;
	}

	@Override
	public User getUser(DatabaseAdapter adapter, String login) throws SQLException {
		// StringUtils.isBlank also rejects whitespace-only logins such as "  " before any query
		// runs.
		if (StringUtils.isBlank(login)) {
			throw new IllegalArgumentException("login can't be empty or null.");
		}
		List<MultiTablesColumnValues> columnValuesList = adapter.
				searchWithOneToManyJoins("users", getUserRoleJoinStatement(),
						ColumnRef.allColumns("users", "user_roles"),
						Restriction.equal("login", login), null, null);
		// Only the first joined row is used; no row, including for a user without a matching role,
		// gives null.
		for (MultiTablesColumnValues multiTablesColumnValues : columnValuesList) {
			return getUserFromColumnValues(multiTablesColumnValues);
		}
		return null;
	}

	@Override
	public long saveUser(DatabaseAdapter adapter, User user) throws SQLException {
		if (user == null) {
			throw new IllegalArgumentException("user is required argument.");
		}

		// The return value of insert is handed back as the new id; change_password is not among
		// the written columns.
		return adapter.insert("users", new ColumnValues(
				"login", user.getLogin(),
				"password_hash", user.getPassword(),
				"name", user.getName(),
				"surname", user.getSurname(),
				"email", user.getEmail(),
				"user_role_id", user.getRoleId()));
	}

	@Override
	public void updateUser(DatabaseAdapter adapter, User user) throws SQLException {
		// login is only the match key and is not rewritten; change_password is also left as it
		// was, unlike in the login-based overload below.
		adapter.update("users", Restriction.equal("login", user.getLogin()),
				new ColumnValues(
						"password_hash", user.getPassword(),
						"name", user.getName(),
						"surname", user.getSurname(),
						"email", user.getEmail(),
						"user_role_id", user.getRoleId()));
	}

	@Override
	public void deleteUser(DatabaseAdapter adapter, String login) throws SQLException {
		if (StringUtils.isBlank(login)) {
			throw new IllegalArgumentException("login can't be empty or null.");
		}

		adapter.delete("users", Restriction.equal("login", login));
	}

	@Override
	public List<UserRole> getUserRoles(DatabaseAdapter adapter) throws SQLException {
		// With no condition, roles that no user references are returned too.
		List<ColumnValues> columnValuesList = adapter.search("user_roles", null, null, null);
		List<UserRole> userRoles = new ArrayList<>();
		for (ColumnValues columnValues : columnValuesList) {
			userRoles.add(getUserRoleFromColumnValues(columnValues));
		}

		return userRoles;
	}

	@Override
	public void updateUserRole(DatabaseAdapter adapter, long id, String label, String privileges) throws SQLException {
		// Addresses the row by id; privileges must already be the ';'-joined code string that
		// parsePrivileges reads back.
		adapter.update("user_roles", id, new ColumnValues(
				"label",
				label,
				"privileges",
				privileges
		));
	}

	/**
	 * Selects only user_roles.label and privileges for one login, qualifying login with the users
	 * table, and returns the first row's role or null.
	 */
	private UserRole getUserRole(DatabaseAdapter adapter, String login) throws SQLException {
		List<MultiTablesColumnValues> columnValuesList = adapter.
				searchWithOneToManyJoins("users", getUserRoleJoinStatement(),
						Arrays.asList(new ColumnRef("user_roles", "label"),
								new ColumnRef("user_roles", "privileges")),
						Restriction.equal(new ColumnRef("users", "login"), login), null, null);
		for (MultiTablesColumnValues columnValues : columnValuesList) {
			return getUserRoleFromColumnValues(columnValues.getTableColumnValues("user_roles"));
		}
		return null;
	}

	private List<JoinCondition> getUserRoleJoinStatement() {
		return Arrays.asList(new JoinCondition(JoinCondition.Type.inner,
				"user_roles",
				Restriction.equal(
						new ColumnRef("users", "user_role_id"),
						new ColumnRef("user_roles", "__id__"))));
	}

	/**
	 * The User constructor takes login, email, name, surname, role and password in that order, so
	 * the column reads must stay aligned with it.
	 */
	private User getUserFromColumnValues(MultiTablesColumnValues multiTablesColumnValues) {
		return new User(
				(String) multiTablesColumnValues.getColumnValue("users", "login"),
				(String) multiTablesColumnValues.getColumnValue("users", "email"),
				(String) multiTablesColumnValues.getColumnValue("users", "name"),
				(String) multiTablesColumnValues.getColumnValue("users", "surname"),
				getUserRoleFromColumnValues(multiTablesColumnValues.getTableColumnValues("user_roles")),
				(String) multiTablesColumnValues.getColumnValue("users", "password_hash")
		);
	}

	/**
	 * The role id comes from the row's getId rather than from a named column.
	 */
	private UserRole getUserRoleFromColumnValues(ColumnValues columnValues) {
		return new UserRole(
				columnValues.getId(),
				(String) columnValues.getColumnValue("label"),
				parsePrivileges((String) columnValues.getColumnValue("privileges")));
	}

	// Privileges are stored as a ';'-separated list of privilege codes
	private Set<UserPrivilege> parsePrivileges(String privileges) {
		// Empty input yields an empty HashSet, never null, so callers can iterate or add without a
		// check.
		if (privileges == null || privileges.isEmpty()) {
			return new HashSet<>();
		}
		String[] splitted = privileges.split(";");
		if (splitted == null) {
			return new HashSet<>();
		}

		Set<UserPrivilege> result = new HashSet<>();
		// Example: "a;b;;c" splits into a, b, an empty piece and c; each piece goes to
		// UserPrivilege.fromCode, a piece it rejects with IllegalArgumentException is skipped, and
		// repeated codes collapse in the set.
		for (String s : splitted) {
			try {
				result.add(UserPrivilege.fromCode(s));
			} catch (IllegalArgumentException ignore) {
				// We accept in privileges string those values which we don't know about
			}
		}
		return result;
	}

	@Override
	public void updateUser(DatabaseAdapter adapter, String originalLogin, String newLogin, String name, String surname, String email, String passwordHass, boolean shouldChangePassword, long roleId) throws NonUniqueLoginException, SQLException {
		// Calling equals on originalLogin means it must be non-null; the search runs only when the
		// login changes, so keeping the same login never clashes with the user's own row.
		if (!originalLogin.equals(newLogin) && !adapter.search("users",
				Restriction.equal("login", newLogin), null,
				new Limit(1)).isEmpty()) {
			throw new NonUniqueLoginException(newLogin + " is not unique login.");
		}
		ColumnValues columnValues = new ColumnValues();
		columnValues.addColumnValue("login", newLogin);
		columnValues.addColumnValue("name", name);
		columnValues.addColumnValue("surname", surname);
		columnValues.addColumnValue("email", email);
		columnValues.addColumnValue("password_hash", passwordHass);
		// The flag is stored as the text Y or N.
		columnValues.addColumnValue("change_password", shouldChangePassword ? "Y" : "N");
		columnValues.addColumnValue("user_role_id", roleId);

		// Every listed column, password_hash included, is overwritten, so callers must pass the
		// current hash when the password is not changing.
		adapter.update("users", Restriction.equal("login", originalLogin), columnValues);
	}
}
