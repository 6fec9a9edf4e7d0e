/*
 * Manages users and roles in the database and checks the current user's privileges against the
 * Spring Security context. Each public method opens its own DatabaseAdapter in try-with-resources
 * and reads or writes through UserDAO or the adapter's generic table calls. Methods that write
 * call commit before the adapter closes, and read-only methods do not commit. Passwords are hashed
 * with the injected PasswordEncoder before storage. PASSWORD_STUB masks passwords in listings and,
 * when a client sends it back, means "keep the stored password". A role's privileges are stored as
 * one string of privilege codes, each followed by a semicolon.
 */
package com.alterel.tm.kdh.web.service.impl;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.exceptions.KdhRuntimeException;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.core.user.UserPrivilege;
import com.alterel.tm.kdh.core.user.UserRole;
import com.alterel.tm.kdh.web.I18n;
import com.alterel.tm.kdh.web.exceptions.AccessDeniedException;
import com.alterel.tm.kdh.web.exceptions.NonUniqueLoginException;
import com.alterel.tm.kdh.web.model.RolePrivilegeUpdateEntryWrapper;
import com.alterel.tm.kdh.web.model.UserRoleInfo;
import com.alterel.tm.kdh.web.repository.UserDAO;
import com.alterel.tm.kdh.web.service.UserService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Masking value written over each password that getUsers returns. The second updateUser
     * compares incoming passwords with it to tell whether the password was left unchanged.
     */
    private final String PASSWORD_STUB = "******";

    private final PasswordEncoder passwordEncoder;
    private final AppDatabaseManager databaseManager;
    private final UserDAO userDAO;

    @Autowired
    public UserServiceImpl(PasswordEncoder passwordEncoder, AppDatabaseManager databaseManager, UserDAO userDAO) {
        this.passwordEncoder = passwordEncoder;
        this.databaseManager = databaseManager;
        this.userDAO = userDAO;
    }

    /**
     * Loads all users, masks their passwords and protects the last administrator. A user counts as
     * an administrator only when its role has both canEditRoles and canEditUsers.
     */
    @Override
    public List<User> getUsers() throws SQLException {
        List<User> users = new ArrayList<>();
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            users = userDAO.getUsers(adapter);
        }
        // The connection is already closed here, so counting and masking change only the returned
        // objects, never stored rows.
        int numberOfAdmins = 0;
        for (User user : users) {
            if (user.getRole().hasPrivilege(UserPrivilege.canEditRoles) && user.getRole().hasPrivilege(UserPrivilege.canEditUsers)) {
                numberOfAdmins++;
            }
            user.setPassword(PASSWORD_STUB);
        }
        // With zero or one administrators, the administrator is marked as not removable. For
        // example, one admin among five users gets canBeRemoved false. With two admins, neither
        // flag is touched.
        if (numberOfAdmins <= 1) {
            for (User user : users) {
                if (user.getRole().hasPrivilege(UserPrivilege.canEditRoles) && user.getRole().hasPrivilege(UserPrivilege.canEditUsers)) {
                    user.setCanBeRemoved(false);
                }
            }
        }
        return users;
    }

    @Override
    public void saveUser(User user, String password) throws SQLException, NonUniqueLoginException {
        // A null user or blank password is rejected before any connection is opened, so invalid
        // input never reaches the database.
        if (user == null) {
            throw new IllegalArgumentException("user can't be null.");
        }
        if (StringUtils.isBlank(password)) {
            throw new IllegalArgumentException("password is required argument.");
        }
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            // Uniqueness is checked by a lookup on the same connection before the insert. An
            // existing login throws NonUniqueLoginException before anything is written or
            // committed.
            if (userDAO.getUser(adapter, user.getLogin()) != null) {
                throw new NonUniqueLoginException("Login doesn't unique.");
            }
            // The encoded password replaces the raw one on the caller's own User object, so that
            // object holds the hash afterwards.
            user.setPassword(passwordEncoder.encode(password));
            userDAO.saveUser(adapter, user);
            adapter.commit();
        }
    }

    @Override
    public void updateUser(User user) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            final User savedUser = userDAO.getUser(adapter, user.getLogin());
            if (savedUser == null) {
                throw new IllegalArgumentException("unknown user.");
            }
            user.setPassword(savedUser.getPassword());
            userDAO.updateUser(adapter, user);
            adapter.commit();
        }
    }

    @Override
    public void deleteUser(String login) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            userDAO.deleteUser(adapter, login);
            adapter.commit();
        }
    }

    @Override
    public void resetPassword(String login, String newPassword) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            final User user = userDAO.getUser(adapter, login);
            // getUser returns null for an unknown login, which is reported as an unknown user.
            if (user == null) {
                throw new IllegalArgumentException("unknown user.");
            }
            // Only the password is replaced; the rest of the loaded user is written back as read.
            user.setPassword(passwordEncoder.encode(newPassword));
            userDAO.updateUser(adapter, user);
            adapter.commit();
        }
    }

    @Override
    public List<UserRoleInfo> getUserRoles() throws SQLException {
        List<UserRoleInfo> roles = new LinkedList<>();
        List<UserRole> list;
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            list = userDAO.getUserRoles(adapter);
        }
        for (UserRole role : list) {
            roles.add(new UserRoleInfo(role, parsePrivileges(role)));
        }
        return roles;
    }

    @Override
    public void updateRolesPrivileges(List<RolePrivilegeUpdateEntryWrapper.RolePrivilegeUpdateEntry> rolePrivileges) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            for (RolePrivilegeUpdateEntryWrapper.RolePrivilegeUpdateEntry entry : rolePrivileges) {
                userDAO.updateUserRole(adapter, entry.getRoleId(), entry.getRoleName(), joinPrivileges(entry.getPrivileges()));
            }
            adapter.commit();
        }

    }

    @Override
    public boolean deleteRole(long id) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            // a role still assigned to some user is kept
            for (User user : userDAO.getUsers(adapter)) {
                if (user.getRoleId() == id) {
                    return false;
                }
            }
            // Reached only when no user references the id; the role row is removed from user_roles
            // by its id.
            adapter.delete("user_roles", id);
            adapter.commit();
        }
        return true;
    }

    @Override
    public Long addRole() throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            long id = adapter.insert("user_roles", new ColumnValues("label", "New role", "privileges", ""));
            adapter.commit();
            return id;
        }
    }

    /**
     * Builds one RolePrivilege per UserPrivilege value in enum order. Each is labelled with the
     * translation under enums.user_privileges.<name> and flagged by the role's hasPrivilege.
     */
    private List<UserRoleInfo.RolePrivilege> parsePrivileges(UserRole userRole) {
        List<UserRoleInfo.RolePrivilege> privileges = new LinkedList<>();
        for (UserPrivilege privilege : UserPrivilege.values()) {
            privileges.add(new UserRoleInfo.RolePrivilege(privilege,
                    I18n.getString(String.format("enums.user_privileges.%s", privilege.name())),
                    userRole.hasPrivilege(privilege)));
        }
        return privileges;
    }

    /**
     * Serialises privileges as codes, each followed by ";". Codes X and Y give "X;Y;", and an
     * empty list gives an empty string.
     */
    private String joinPrivileges(List<UserPrivilege> privileges) {
        StringBuilder sb = new StringBuilder();
        for (UserPrivilege privilege : privileges) {
            sb.append(privilege.getCode());
            sb.append(";");
        }
        return sb.toString();
    }

    @Override
    public List<UserRoleInfo.RolePrivilege> getDefaultPrivileges() {
        List<UserRoleInfo.RolePrivilege> defaultPrivileges = new LinkedList<>();
        for (UserPrivilege privilege : UserPrivilege.values()) {
            defaultPrivileges.add(new UserRoleInfo.RolePrivilege(privilege,
                    I18n.getString("enums.user_privileges." + privilege.name()), false));
        }
        return defaultPrivileges;
    }

    @Override
    public long addUser(String login, String name, String surname, String email, String password, long roleId)
            throws SQLException, NonUniqueLoginException {
        long userId = -1;
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            if (userDAO.getUser(adapter, login) != null) {
                throw new NonUniqueLoginException("Login doesn't unique.");
            }
            // The plain password given to the constructor is overwritten with its encoded form
            // before saving, so only the hash reaches the DAO.
            User user = new User(login, email, name, surname, roleId, password);
            user.setPassword(passwordEncoder.encode(password));
            userId = userDAO.saveUser(adapter, user);
            adapter.commit();
        }
        return userId;
    }

    @Override
    public void updateUser(String originalLogin, String newLogin, String name, String surname,
                           String email, String password, long roleId) throws SQLException, NonUniqueLoginException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            User user = userDAO.getUser(adapter, originalLogin);
            // An unknown originalLogin is rejected here only when the stored password would be
            // reused.
            if (user == null && PASSWORD_STUB.equals(password)) {
                throw new IllegalArgumentException("unknown user.");
            }
            final String updatedPassword = PASSWORD_STUB.equals(password)
                    ? user.getPassword()
                    : passwordEncoder.encode(password);
            // logout is true only for a real password change on someone other than the caller. For
            // example, editing bob's password while logged in as admin gives true. Changing one's
            // own password, or sending the stub, gives false.
            final boolean logout = !PASSWORD_STUB.equals(password) && !getCurrentUserLogin().equals(originalLogin);

            userDAO.updateUser(adapter, originalLogin, newLogin, name, surname, email, updatedPassword, logout, roleId);
            adapter.commit();
        }
    }

    @Override
    public void checkAccess(UserPrivilege userPrivilege) throws AccessDeniedException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        boolean granted = false;
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            if (userPrivilege.name().equals(authority.getAuthority())) {
                granted = true;
                break;
            }
        }
        if (!granted) {
            throw new AccessDeniedException(ResourceBundle.getBundle("messages/messages",
                    LocaleContextHolder.getLocale()).getString("exceptions.access_denied.not_enough_privileges"));
        }
    }

    @Override
    public long addRole(String name, List<UserPrivilege> privileges) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            List<ColumnValues> search = adapter.search("user_roles", Restriction.equal("label", name), null, null);
            if (search.size() != 0) {
                throw new KdhRuntimeException(String.format("Role with name [%s] already exists", name));
            }
            long id = adapter.insert("user_roles", new ColumnValues(
                    "label", name,
                    "privileges", joinPrivileges(privileges)
            ));
            adapter.commit();
            return id;
        }
    }

    @Override
    public void updateRole(long id, String name, List<UserPrivilege> privileges) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            // The check excludes the role's own row through __id__. Saving a role under its
            // current name passes, while taking another role's name fails.
            List<ColumnValues> search = adapter.search("user_roles", Condition.and(
                    Restriction.equal("label", name),
                    Restriction.notEqual("__id__", id)
            ), null, null);
            if (search.size() != 0) {
                throw new KdhRuntimeException(String.format("Role with name [%s] already exists", name));
            }
            ColumnValues columnValues = new ColumnValues();
            columnValues.addColumnValue("label", name);
            columnValues.addColumnValue("privileges", joinPrivileges(privileges));
            adapter.update("user_roles", id, columnValues);
            adapter.commit();
        }
    }

    @Override
    public User getCurrentUser() throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            return userDAO.getUser(adapter, SecurityContextHolder.getContext()
                    .getAuthentication().getName());
        }
    }

    /**
     * Name of the current Authentication; updateUser uses it to tell whether the edited user is
     * the caller.
     */
    private String getCurrentUserLogin() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication.getName();
    }

    @Override
    public User getUser(String login) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            return userDAO.getUser(adapter, login);
        }
    }
}
