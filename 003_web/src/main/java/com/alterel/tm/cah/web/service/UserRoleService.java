/*
 * Declares one lookup that returns a list of user roles.
 */
package com.alterel.tm.cah.web.service;

import com.alterel.tm.cah.core.entity.users.UserRole;

import java.util.List;

public interface UserRoleService {

    List<UserRole> getUserRoles();
}
