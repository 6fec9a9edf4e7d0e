/*
 * Adapts application users to Spring Security: a login is looked up through UserService and, when
 * found, wrapped in SecurityUserPrincipal as the UserDetails used for authentication.
 */
package com.alterel.tm.cah.web.service.impl;

import com.alterel.tm.cah.core.entity.users.User;
import com.alterel.tm.cah.web.config.SecurityUserPrincipal;
import com.alterel.tm.cah.web.service.UserService;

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
    private UserService userService;

    @Override
    public UserDetails loadUserByUsername(String login) {
        User userByLogin = userService.findUserByLogin(login);
        // An unknown login is logged at info level and reported with UsernameNotFoundException,
        // which Spring Security expects in place of a null return.
        if (userByLogin == null) {
            logger.info("User {} not found.", login);
            throw new UsernameNotFoundException(String.format("User[login = '%s'] not found.", login));
        }

        return new SecurityUserPrincipal(userByLogin);
    }
}
