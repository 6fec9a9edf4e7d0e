/*
 * Adapts a stored User to the Spring Security user contract. Login and password pass straight
 * through, and the single role becomes one authority. The active flag and the password-change flag
 * decide whether the account may sign in.
 */
package com.alterel.tm.cah.web.config;

import com.alterel.tm.cah.core.entity.users.User;
import com.alterel.tm.cah.core.entity.users.UserRole;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class SecurityUserPrincipal implements UserDetails {

    private User user;

    public SecurityUserPrincipal(User user) {
        this.user = user;
    }

    /**
     * A user with no role gets an empty list. Otherwise the role name gets the ROLE_ prefix that
     * hasRole checks expect, so the role admin becomes ROLE_admin.
     */
    public Collection<? extends GrantedAuthority> getAuthorities() {

        UserRole userRole = user.getRole();
        List<GrantedAuthority> authorities = new LinkedList<>();
        if (userRole != null)
            authorities.add(new SimpleGrantedAuthority("ROLE_" + userRole.getName()));
        return authorities;
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getLogin();
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return user.getActive() == 1 ? true : false;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        // A user flagged to change the password counts as having expired credentials.
        return !user.isPswdNeedChange();
    }

    @Override
    public boolean isEnabled() {
        return user.getActive() == 1 ? true : false;
    }
}
