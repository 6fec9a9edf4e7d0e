package com.alterel.tm.kdh.web.repository;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.core.user.UserRole;
import com.alterel.tm.kdh.web.exceptions.NonUniqueLoginException;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access object for user objects.
 * Methods of DAO receives adapter instance to support DB connection pooling provided by application server.
 */
public interface UserDAO {

	/**
	 * Returns all users in database
	 *
	 * @param adapter Adapter instance to use for database transactions
	 * @return List of users or empty list if there are not such users
	 * @throws SQLException
	 */
	List<User> getUsers(DatabaseAdapter adapter) throws SQLException;

	/**
	 * Returns user with specified login. If user does not found, null is returned.
	 *
	 * @param adapter Adapter instance to use for database transactions
	 * @param  login User login (must be not null and not blank)
	 * @return User object
	 * @throws SQLException
	 * @throws IllegalArgumentException if login is null or blank
	 */
	User getUser(DatabaseAdapter adapter, String login) throws SQLException;

	/**
	 * Saves user object in database in insert mode. Note that role must be specified.
	 * Password is set as it is without hashing!
	 *
	 * @param adapter Adapter instance to use for database transactions
	 * @param user User object (not null)
	 * @throws SQLException
	 * @throws IllegalArgumentException If user object is null
	 * @return Generated id
	 */
	long saveUser(DatabaseAdapter adapter, User user) throws SQLException;

	/**
	 * Update user object in database. Note that login should specify existing user to perform update
	 * (it's impossible to change login of existing user).
	 * Also role must be specified.
	 * Password is set as it is without hashing!
	 *
	 * @param adapter Adapter instance to use for database transactions
	 * @param user User object
	 * @throws SQLException
	 * @throws NullPointerException If user object is null
	 */
	void updateUser(DatabaseAdapter adapter, User user) throws SQLException;

	/**
	 * Update user based on login. Login itself may be updated, but there should not exist already user with given login.
	 * If original user login not found, then nothing will happen.
	 *
	 * @param adapter Adapter instance to use for database transactions
	 * @param originalLogin Original user login
	 * @param newLogin New user login (must be unique)
	 * @param name User name
	 * @param surname User surname
	 * @param email User email
	 * @param passwordHass Password hash
	 * @param shouldChangePassword should change password
	 * @param roleId Role id
	 * @throws NonUniqueLoginException If user with such login already exists
	 * @throws SQLException On underlying database provider error
	 */
	void updateUser(DatabaseAdapter adapter, String originalLogin, String newLogin, String name, String surname, String email, String passwordHass, boolean shouldChangePassword, long roleId) throws NonUniqueLoginException, SQLException;

	/**
	 * Delete user object with specified login.
	 *
	 * @param adapter Adapter instance to use for database transactions
	 * @param login User login
	 * @throws SQLException
	 * @throws IllegalArgumentException If login is null or blank
	 */
	void deleteUser(DatabaseAdapter adapter, String login) throws SQLException;

	/**
	 * Returns list of all users roles
	 *
	 * @param adapter Adapter instance to use for database transactions
	 * @return List of user roles or empty list
	 * @throws SQLException
	 */
	List<UserRole> getUserRoles(DatabaseAdapter adapter) throws SQLException;

	/**
	 * Updates user role.
	 * Be careful! This operation does not check existence of role with specified id,
	 * so in this case there will be no underlying database transaction.
	 *
	 * @param adapter Adapter instance to use for database transactions
	 * @param id Id of user role
	 * @param label Role label
	 * @param privileges Role privileges
	 * @throws SQLException
	 */
	void updateUserRole(DatabaseAdapter adapter, long id, String label, String privileges) throws SQLException;

}
