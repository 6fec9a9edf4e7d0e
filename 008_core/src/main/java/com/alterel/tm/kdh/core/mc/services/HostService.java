/*
 * Looks up, lists, saves and deletes Host entities. The nullability annotations mark the lookups
 * by name and by id as possibly null, and the list results as non-null.
 */
package com.alterel.tm.kdh.core.mc.services;

import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.exceptions.ConstraintViolationException;

import java.sql.SQLException;
import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * interface which covers Host logic operations
 *
 */
public interface HostService {

    @Nullable
    Host findHostByName(@NonNull String name);

    /**
     * find All Hosts
     */
    @NonNull
    List<Host> findAllHosts();
    
    @NonNull
    List<Long> findAllHostIds();
    
    /**
     * Takes a primitive long, while deleteHost takes a boxed Long.
     */
    @Nullable
    Host findHostByID(final long hostId);

    /**
     * updated or save new Host
     */
    @NonNull
    void saveOrUpdateHost(@NonNull Host host, boolean isNewHost) throws ConstraintViolationException;
    
    /**
     * Deletion can fail on database access or with ConstraintViolationException.
     */
    void deleteHost(final Long Id) throws SQLException, ConstraintViolationException;

}
