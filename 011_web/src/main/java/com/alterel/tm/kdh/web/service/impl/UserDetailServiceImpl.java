/*
 * Resolves a login name to Spring Security user details. Each call opens a database connection,
 * reads the user through the DAO and wraps it in a security principal. A missing user and a
 * database failure both surface as UsernameNotFoundException, so the framework sees one kind of
 * lookup failure.
 */
package com.alterel.tm.kdh.web.service.impl;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.web.config.SecurityUserPrincipal;
import com.alterel.tm.kdh.web.repository.UserDAO;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class UserDetailServiceImpl implements UserDetailsService {
    private static Logger logger = LoggerFactory.getLogger(UserDetailServiceImpl.class);

    @Autowired
    private UserDAO userDAO;
    @Autowired
    private AppDatabaseManager databaseManager;

    @Override
    public UserDetails loadUserByUsername(String login) {
        // try-with-resources closes the adapter on every exit, including when the not-found
        // exception is thrown from inside the block.
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            final User user = userDAO.getUser(adapter, login);
            if (user == null) {
                logger.info("User {} not found.", login);
                throw new UsernameNotFoundException(
                        String.format("User[login = '%s'] not found.", login)
                );
            }
            return new SecurityUserPrincipal(user);
        } catch (SQLException e) {
            logger.warn(e.getMessage(), e);
            // The SQLException is passed as the cause, so the database error stays in the stack
            // trace after it is converted.
            throw new UsernameNotFoundException("Can't find user. DB error!", e);
        }
    }
}
