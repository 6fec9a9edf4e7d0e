/*
 * Spring Data queries over Device rows: checks whether a FIID has devices and counts devices per
 * host and status.
 */
package com.alterel.tm.kdh.core.entity.device;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;

@Repository
public interface DeviceRepository extends CrudRepository<Device , Long> {

    boolean existsDevicesByFiidId(Long fiidId);

    /**
     * Parameters bind by position, with the status first and the host id second. The host is
     * matched on the device's FIID, not on the device.
     */
    @Query("select count(dev) from Device dev join dev.fiid fiid where dev.status = (?1) and fiid.hostId = ?2")
    Integer countDevicesByHostIdAndDeviceStatus(@NonNull DeviceStatus deviceStatus, @NonNull Long hostId);

}
