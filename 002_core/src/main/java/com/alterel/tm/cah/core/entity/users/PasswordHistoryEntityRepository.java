/*
 * Spring Data JPA repository for password-history rows keyed by Long ids; Spring builds one lookup
 * from the method name and runs the other from its JPQL, with the caller supplying both time
 * bounds, which BETWEEN treats as inclusive.
 */
package com.alterel.tm.cah.core.entity.users;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PasswordHistoryEntityRepository extends JpaRepository<PasswordHistoryEntity, Long> {

    /**
     * Derived query: true when any history row has both this user and a password value equal to
     * the given string.
     */
    boolean existsByUserAndPassword(User user, String password);

    // Поиск всех паролей пользователя, не старее одного года
    @Query("select p from PasswordHistoryEntity p where p.user.id = :userId " +
            " and p.createDate between :minusYear and :now")
    List<PasswordHistoryEntity> findPasswordsByUserLessOneYear(@Param("userId") Long userId,
                                                               @Param("minusYear") Timestamp minusYear,
                                                               @Param("now") Timestamp now);
}
