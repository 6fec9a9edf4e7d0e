/*
 * Spring Data repository for ZMK rows keyed by Long id; its exists methods are derived from their
 * names.
 */
package com.alterel.tm.kdh.core.entity.zmk;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ZMKRepository extends CrudRepository<ZMK, Long> {
    /**
     * Returns true if any row has the given fiidId.
     */
    boolean existsZMKSByFiidId(Long fiidId);

    boolean existsZMKSByKcv(String kcv);
}
