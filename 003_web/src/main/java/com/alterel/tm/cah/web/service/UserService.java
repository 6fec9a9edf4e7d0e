/*
 * Declares user account management: listing, adding, updating, blocking and deleting users,
 * password checks and changes, and login lookups. DaoCAHAuthenticationProvider uses it to load
 * users and save their attempt counters.
 */
package com.alterel.tm.cah.web.service;

import com.alterel.tm.cah.core.entity.users.User;
import com.alterel.tm.cah.web.exception.LastAdminException;
import com.alterel.tm.cah.web.exception.NonUniqueLoginException;
import com.alterel.tm.cah.web.exception.PasswordVerificationException;

import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

public interface UserService {

    List<User> getUsers();

    void deleteUser(String login) throws LastAdminException;

    long addUser(String username, String password, String passwordConfirmation, String firstName, String lastName, long userRoleId)
        throws NonUniqueLoginException, PasswordVerificationException;

    Boolean checkPasswordExpired(String login);

    void blockUser(Long id);

    void updateUser(
        String login,
        String firstName, String lastName,
        String password,
        String passwordConfirmation,
        String oldLogin,
        long userRoleId
    ) throws NonUniqueLoginException, PasswordVerificationException, LastAdminException;

    /**
     * Saves an already loaded User as it stands. The authentication provider uses it to store
     * attempt counts, the active flag and password-change flags.
     */
    void updateUserEntity(User user);

    User getCurrentUser();

    User loadUserByLogin(@NonNull String login);

    /**
     * Unlike loadUserByLogin, this may return null, and the authentication provider checks for
     * null before using the result.
     */
    @Nullable
    User findUserByLogin(@NonNull String login);

    String changePassword(String username, String currentPass, String newPass);

    Boolean checkUser(String username, String currentPass);
}
