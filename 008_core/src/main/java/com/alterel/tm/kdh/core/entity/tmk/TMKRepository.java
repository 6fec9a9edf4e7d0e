/*
 * Spring Data queries over TMK rows: counts per host, status and key type, lookups by ZMK and LMK
 * format, and a bulk update of the lock flag.
 */
package com.alterel.tm.kdh.core.entity.tmk;

import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.TMKStatus;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;

@Repository
public interface TMKRepository extends CrudRepository<TMK , Long> {

    /**
     * The host comes from the joined ZMK. Positional parameters ?1 to ?3 follow the parameter
     * order even though ?3 appears before ?2 in the text.
     */
    @Query("select count(t) from TMK t join t.zmk zmk where t.status=?1 and t.keyType = ?3 and zmk.hostId = ?2")
    Integer countFreeTMKKeys(TMKStatus tmkStatus, Long hostId, String keyType);

    boolean existsTMKSByHostId(Long hostId);

    List<TMK> findTMKSByZmkIdAndStatusAndLmkFormat(@NonNull Long zmkId, @NonNull TMKStatus status, @NonNull LMKKeyFormat keyFormat);

    @NonNull
    List<TMK> findByZmkIdAndLmkFormatAndCryptogrammNotNull(@NonNull Long zmkId, @NonNull LMKKeyFormat keyFormat);

    /**
     * A bulk JPQL update, so it needs a running transaction and bypasses loaded entities. TMK
     * objects already in the persistence context keep their old locked value.
     */
    @Modifying
    @Query("update TMK t set t.locked = ?1 where t.zmk.id = ?2 and t.lmkFormat = 'X9_17' and t.cryptogramm is not null")
    void setLockTmkByZmkid(boolean locked, Long zmkId);
}
