/*
 * Manages FIID records: reads, create or update, and guarded deletion, with a Spring "fiids" cache
 * kept in step with writes. Reads by id go through the cache, and any save clears the whole cache.
 * A delete clears only that id's entry. A delete is refused while devices or ZMKs still point at
 * the FIID, so those links must be removed first. Database uniqueness failures are turned into
 * KdhRuntimeException messages.
 */
package com.alterel.tm.kdh.impl.services;

import com.google.common.base.Preconditions;
import com.alterel.tm.kdh.core.entity.device.DeviceRepository;
import com.alterel.tm.kdh.core.entity.host.FIID;
import com.alterel.tm.kdh.core.entity.host.FIIDRepository;
import com.alterel.tm.kdh.core.entity.zmk.ZMKRepository;
import com.alterel.tm.kdh.core.exceptions.ConstraintViolationException;
import com.alterel.tm.kdh.core.exceptions.KdhRuntimeException;
import com.alterel.tm.kdh.core.services.FIIDService;
import com.alterel.tm.kdh.impl.dao.DbConstants;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service("fiidService")
public class FIIDServiceImpl implements FIIDService, DbConstants {

    private final FIIDRepository fiidRepository;
    private final ZMKRepository zmkRepository;
    private final DeviceRepository deviceRepository;


    @Autowired
    public FIIDServiceImpl(FIIDRepository fiidRepository, ZMKRepository zmkRepository, DeviceRepository deviceRepository) {
        this.zmkRepository = zmkRepository;
        this.fiidRepository = fiidRepository;
        this.deviceRepository = deviceRepository;
    }

    @Override
    @NonNull
    public List<Long> findFiidIdsByHostId(@NonNull Long hostID) {
        Preconditions.checkNotNull(hostID);
        return fiidRepository.findFiidIdsByHostID(hostID);
    }

    @NonNull
    public List<FIID> findFIIDs() {
        // The cast assumes the repository's findAll returns a List and not just an Iterable.
        return (List<FIID>) fiidRepository.findAll();
    }

    /**
     * Every entry is cleared because the saved FIID may be any of the cached ones, and the key of
     * its new state is not tracked separately.
     */
    @CacheEvict(value = "fiids", allEntries = true)
    public void saveOrUpdateFIID(@NonNull FIID fiid, boolean update) {
        Preconditions.checkNotNull(fiid);
        // Only updates require the row to exist already. Inserts go straight to save.
        if (update) {
            Optional<FIID> fiidByID = fiidRepository.findById(fiid.getId());
            if (!fiidByID.isPresent()) {
                throw new KdhRuntimeException(String.format("Updatable FIID with id %s not found", fiid.getId()));
            }
        }
        try {
            fiidRepository.save(fiid);
        } catch (DataIntegrityViolationException e) {
            throw new KdhRuntimeException(String.format("FIID with name [%s] already exists", fiid.getName()));
        }
    }

    /**
     * With no key given, the evicted key is the single argument fiidId. The boxed long matches the
     * Long key under which findFiidById caches.
     */
    @CacheEvict("fiids")
    public void deleteFIID(final long fiidId) throws ConstraintViolationException {
        // Devices are checked before ZMKs. If both exist, only the device message is raised, and
        // nothing is deleted in either case.
        if (deviceRepository.existsDevicesByFiidId(fiidId)) {
            throw new ConstraintViolationException(String.format("Can't remove it. There're devices linked with FIID id = %s.", fiidId));
        } else if (zmkRepository.existsZMKSByFiidId(fiidId)) {
            throw new ConstraintViolationException(String.format("Can't remove it. There're zmks linked with FIID id = %s.", fiidId));
        } else {
            fiidRepository.deleteById(fiidId);
        }
    }

    @Override
    @Nullable
    @Cacheable(value = "fiids")
    public FIID findFiidById(@NonNull Long fiidID) {
        Preconditions.checkNotNull(fiidID);
        // A missing FIID yields null here. Callers that need a value should use loadFiidById.
        return fiidRepository.findById(fiidID).orElse(null);
    }

    @NonNull
    @Override
    public FIID loadFiidById(@NonNull Long fiidID) {
        Preconditions.checkNotNull(fiidID);
        // The lookup is not cached, and a missing id throws IllegalArgumentException instead of
        // returning null.
        return fiidRepository.findById(fiidID).orElseThrow(() -> new IllegalArgumentException(String.format("No such fiid with id %s", fiidID)));
    }

}
