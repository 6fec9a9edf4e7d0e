package com.alterel.tm.kdh.core.services;

import com.alterel.tm.kdh.core.entity.host.FIID;
import com.alterel.tm.kdh.core.exceptions.ConstraintViolationException;

import java.sql.SQLException;
import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

public interface FIIDService {

    @NonNull
    List<Long> findFiidIdsByHostId(@NonNull Long hostId);

    @NonNull
    List<FIID> findFIIDs();
    
    /**
     * The newFIID flag tells the implementation whether to insert or update.
     */
    void saveOrUpdateFIID(@NonNull FIID fiid, boolean newFIID);

    void deleteFIID(final long fiidId) throws SQLException, ConstraintViolationException;

    /**
     * This lookup is nullable, while loadFiidById, for the same Long id, is annotated non-null, so
     * callers pick between a null check and a guaranteed result.
     */
    @Nullable
    FIID findFiidById(@NonNull final Long fiidId);

    @NonNull
    FIID loadFiidById(@NonNull final Long fiidId);
}
