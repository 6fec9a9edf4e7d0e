/*
 * Adapts a KDH User to Spring Security's UserDetails. The login and password come straight from
 * the wrapped user. The authorities are rebuilt from the role's privileges on every call. All four
 * account-status checks answer true, so only the password decides whether a login succeeds.
 */
package com.alterel.tm.kdh.web.config;

import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.core.user.UserPrivilege;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Logged-in KDH user; the authorities are the names of the role's privileges.
 */
public class SecurityUserPrincipal implements UserDetails {

  private final User user;

  public SecurityUserPrincipal(User user) {
    this.user = user;
  }

  @Override
  public Collection<? extends GrantedAuthority> getAuthorities() {
    // A user without a role gets an empty list. Rules that ask for an authority then refuse that
    // user, while pages needing only a login still open.
    List<GrantedAuthority> authorities = new LinkedList<>();
    if (user.getRole() != null) {
      for (UserPrivilege privilege : user.getRole().getPrivileges()) {
        authorities.add(new SimpleGrantedAuthority(privilege.name()));
      }
    }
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
    return true;
  }

  @Override
  public boolean isCredentialsNonExpired() {
    return true;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
