/*
 * Spring Data access to FIID rows selected by host id.
 */
package com.alterel.tm.kdh.core.entity.host;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FIIDRepository extends CrudRepository<FIID , Long> {

    boolean existsFIIDSByHostId(Long hostId);
    List<FIID> findFIIDSByHostId(Long hostId);

    /**
     * Returns only the ids, in the form countNonAssignedDeviceKeys takes for its FIID list. A host
     * with no FIIDs gives an empty list.
     */
    @Query("select p.id from FIID p where p.hostId = :hostID")
    List<Long> findFiidIdsByHostID(@Param("hostID") Long hostId);
}
