/*
 * Spring Data access to Host rows by name, or as a bare list of ids.
 */
package com.alterel.tm.kdh.core.entity.host;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Repository;

@Repository
public interface HostRepository extends CrudRepository<Host, Long> {
    /**
     * Returns null rather than throwing when no host has that name.
     */
    @Nullable
    Host findHostByHostName(@NonNull String hostName);

    @Query("select p.id from Host p")
    List<Long> getAllIds();
}
