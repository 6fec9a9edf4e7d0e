package com.alterel.tm.cah.core.entity.users;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, Long> {
    /**
     * Returns an empty Optional when no user has this login; the argument must not be null.
     */
    Optional<User> findUserByLogin(@NonNull String login);

    // if User login NOT in argument and in same time it is admin
    @Query("select COUNT(u) > 0 from User u where u.login <> ?1 and u.role.id = 1")
    boolean existsOtherAdmin(@NonNull String login);

}
