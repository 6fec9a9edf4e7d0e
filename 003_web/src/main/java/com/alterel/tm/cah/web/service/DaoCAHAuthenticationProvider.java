/*
 * Extends Spring's DAO authentication with login bookkeeping stored on the User entity through
 * UserService. A successful login resets the failed-attempt counter and flags the password for
 * change once it is older than 90 days. A bad password raises the counter and deactivates the
 * account on the fifth failure.
 */
package com.alterel.tm.cah.web.service;

import com.alterel.tm.cah.core.entity.users.User;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class DaoCAHAuthenticationProvider extends DaoAuthenticationProvider {

    private final Logger logger = LoggerFactory.getLogger(DaoCAHAuthenticationProvider.class);
    private static final Integer ATTEMPT_COUNT = 5;

    @Autowired
    private UserService userService;

    @Override public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Declared outside the try so the catch can tell whether the user was loaded. A bad
        // password makes super.authenticate throw first, so it is still null there.
        User userByLogin = null;
        try {
            Authentication auth = super.authenticate(authentication);
            userByLogin = userService.loadUserByLogin(authentication.getName());
            // Example: a password date 91 days back is older than 90 days in milliseconds, so both
            // change flags are set and saved together with the reset counter.
            if (System.currentTimeMillis() - userByLogin.getPswdDate().getTime() > TimeUnit.DAYS.toMillis(90)) {
                userByLogin.setPswdNeedChange(true);
                userByLogin.setChagePassword("Y");
            }
            userByLogin.setAttempt(0);
            userService.updateUserEntity(userByLogin);
            return auth;
        }
        catch (BadCredentialsException e) {
            if (userByLogin == null) {
                userByLogin = userService.findUserByLogin(authentication.getName());
            }
            if (userByLogin != null) {
                // Example: a stored count of 3 becomes 4, is saved, and the original exception is
                // rethrown. A count of 4 becomes 5, reaches ATTEMPT_COUNT, and the account is
                // deactivated and locked instead.
                Integer attempt = userByLogin.getAttempt() + 1;
                if (attempt >= ATTEMPT_COUNT) {
                    userByLogin.setActive(0);
                    userByLogin.setAttempt(attempt);
                    userService.updateUserEntity(userByLogin);
                    String errorMessage = String.format("User account is locked! Username: %s", authentication.getName());
                    logger.error(errorMessage);
                    throw new LockedException(errorMessage);
                }
                userByLogin.setAttempt(attempt);
                userService.updateUserEntity(userByLogin);
                throw e;
            }
            // Unknown login: nothing is recorded, and a new exception with the same message is
            // thrown.
            throw new BadCredentialsException(e.getMessage());
        }
        catch (LockedException e) {
            String errorMessage = String.format("User account is locked! Username: %s", authentication.getName());
            logger.error(errorMessage);
            throw new LockedException(errorMessage);
        }
    }
}
