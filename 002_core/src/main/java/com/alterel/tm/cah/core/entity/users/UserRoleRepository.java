/*
 * Spring Data JPA repository for UserRole rows keyed by Long, offering only inherited CRUD
 * methods.
 */
package com.alterel.tm.cah.core.entity.users;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRoleRepository extends JpaRepository<UserRole, Long> {

}
