/*
 * Returns every user role straight from the repository, with no filtering or ordering applied
 * here.
 */
package com.alterel.tm.cah.web.service.impl;

import com.alterel.tm.cah.core.entity.users.UserRole;
import com.alterel.tm.cah.core.entity.users.UserRoleRepository;
import com.alterel.tm.cah.web.service.UserRoleService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
public class UserRoleServiceImpl implements UserRoleService {

    private final UserRoleRepository userRoleRepository;

    /**
     * The repository is injected once through the constructor and marked non-null, so it stays
     * fixed for the life of the service.
     */
    @Autowired
    public UserRoleServiceImpl(@NonNull UserRoleRepository userRoleRepository) {
        this.userRoleRepository = userRoleRepository;
    }

    @Override
    public List<UserRole> getUserRoles() {
        return userRoleRepository.findAll();
    }
}
