/*
 * Spring Data access to DeviceKeys rows: a JPQL count of slots that have no TMK and a derived
 * lookup by TMK id.
 */
package com.alterel.tm.kdh.core.entity.device;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;

@Repository
public interface DeviceKeysRepository extends CrudRepository<DeviceKeys , Long> {
    /**
     * Counts keys of one type whose device belongs to any FIID in the list and whose tmkID is
     * still null.
     */
    @Query("select count(dk) from DeviceKeys dk join dk.deviceID dev where dev.fiid.id in (?1) and dk.keyTypeID = ?2 and dk.tmkID is null ")
    Integer countNonAssignedDeviceKeys(@NonNull List<Long> fiidIds, @NonNull Long keyTypeId);

    List<DeviceKeys> findDeviceKeysByTmkID(@NonNull Long tmkID);
}
