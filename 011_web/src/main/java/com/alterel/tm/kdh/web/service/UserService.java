/*
 * Declares user and role management: an access check by privilege, user create, read, update,
 * delete and password reset, and role create, update and delete with privilege lists.
 */
package com.alterel.tm.kdh.web.service;

import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.core.user.UserPrivilege;
import com.alterel.tm.kdh.web.exceptions.AccessDeniedException;
import com.alterel.tm.kdh.web.exceptions.NonUniqueLoginException;
import com.alterel.tm.kdh.web.model.RolePrivilegeUpdateEntryWrapper;
import com.alterel.tm.kdh.web.model.UserRoleInfo;

import java.sql.SQLException;
import java.util.List;

public interface UserService {

    /**
     * Signals denial by throwing rather than returning a flag.
     */
    void checkAccess(UserPrivilege privilege) throws AccessDeniedException;

    List<User> getUsers() throws SQLException;

    /**
     * Returns the new user's id as a primitive long; duplicate logins surface as
     * NonUniqueLoginException.
     */
    long addUser(String login, String password, String fName, String lName, String phone, long roleId) throws SQLException, NonUniqueLoginException;

    /**
     * The identifying oldLogin comes after the new field values, all strings, so the argument
     * order must be kept.
     */
    void updateUser(String login, String password, String fName, String lName, String phone, String oldLogin, long roleId) throws SQLException, NonUniqueLoginException;

    void deleteUser(String login) throws SQLException;

    List<UserRoleInfo> getUserRoles() throws SQLException;

    List<UserRoleInfo.RolePrivilege> getDefaultPrivileges();

    long addRole(String name, List<UserPrivilege> privileges) throws SQLException;

    void updateRole(long roleId, String name, List<UserPrivilege> privileges) throws SQLException;

    void updateRolesPrivileges(List<RolePrivilegeUpdateEntryWrapper.RolePrivilegeUpdateEntry> privileges) throws SQLException;

    /**
     * Returns a boolean outcome, unlike the other delete and update methods, which return nothing.
     */
    boolean deleteRole(long roleId) throws SQLException;

    User getCurrentUser() throws SQLException;

    /**
     * This no-argument overload returns a boxed Long, while addRole with a name returns a
     * primitive long.
     */
    Long addRole() throws SQLException;

    User getUser(String username) throws SQLException;

    /**
     * Unlike the field-based overload and saveUser, this one does not declare
     * NonUniqueLoginException.
     */
    void updateUser(User user) throws SQLException;

    void saveUser(User user, String password) throws SQLException, NonUniqueLoginException;

    void resetPassword(String username, String password) throws SQLException;
}
