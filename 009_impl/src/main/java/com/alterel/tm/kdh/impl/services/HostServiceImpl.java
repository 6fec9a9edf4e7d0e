/*
 * Manages host records behind two Spring caches: "hosts" keyed by id and "host_name" keyed by
 * name. Any save or delete clears both caches completely. Passwords are masked with a fixed stub
 * when hosts are listed. When an update comes back with that same stub, it is taken to mean
 * "unchanged" and the stored password is restored before saving. Deletion is refused while FIIDs
 * or TMKs refer to the host. Insert and update take different existence checks before the shared
 * save.
 */
package com.alterel.tm.kdh.impl.services;

import com.google.common.base.Preconditions;
import com.alterel.tm.kdh.core.entity.host.FIIDRepository;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.entity.host.HostRepository;
import com.alterel.tm.kdh.core.entity.tmk.TMKRepository;
import com.alterel.tm.kdh.core.exceptions.ConstraintViolationException;
import com.alterel.tm.kdh.core.exceptions.KdhRuntimeException;
import com.alterel.tm.kdh.core.mc.services.HostService;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service("hostService")
public class HostServiceImpl implements HostService {

    private final HostRepository hostRepository;
    private final FIIDRepository fiidRepository;
    private final TMKRepository tmkRepository;
    /**
     * The mask placed on listed hosts, which saveOrUpdateHost also recognises as "keep the stored
     * password".
     */
    private static final String PASSWORD_STUB = "********";

    @Autowired
    public HostServiceImpl(@NonNull final HostRepository hostRepository,
                           @NonNull final FIIDRepository fiidRepository,
                           @NonNull final TMKRepository tmkRepository
    ) {
        this.hostRepository = hostRepository;
        this.fiidRepository = fiidRepository;
        this.tmkRepository = tmkRepository;
    }

    @Override
    @Nullable
    @Cacheable(value = "host_name")
    public Host findHostByName(@NonNull final String hostName) {
        Preconditions.checkNotNull(hostName);
        // A null result means no host has that name. Results are cached by the name string.
        return hostRepository.findHostByHostName(hostName);
    }

    @NonNull
    public List<Host> findAllHosts() {
        List<Host> hosts = (List<Host>) hostRepository.findAll();
        // The password is overwritten on each returned entity, so callers of this method never see
        // the real passwords. findHostByID and findHostByName return hosts without this masking.
        hosts.forEach(host -> host.setPassword(PASSWORD_STUB));
        return hosts;
    }

    @Override
    @NonNull
    public List<Long> findAllHostIds() {
        return hostRepository.getAllIds();
    }

    /**
     * Evicts all "hosts" and "host_name" entries.
     */
    @CacheEvict(value = {"hosts", "host_name"}, allEntries = true)
    public void deleteHost(@NonNull final Long hostID) throws ConstraintViolationException {
        if (fiidRepository.existsFIIDSByHostId(hostID)) {
            throw new ConstraintViolationException("Can't remove it. There're fiids linked with this host.");
        } else if (tmkRepository.existsTMKSByHostId(hostID)) {
            throw new ConstraintViolationException("Can't remove it. There're tmks linked with this host.");
        } else {
            hostRepository.deleteById(hostID);
        }
    }

    @Override
    @Nullable
    @Cacheable(value = "hosts")
    public Host findHostByID(long hostID) {
        // The result is cached under the primitive id, so a missing host shows up as null.
        return hostRepository.findById(hostID).orElse(null);
    }

    @CacheEvict(value = {"hosts", "host_name"}, allEntries = true)
    public void saveOrUpdateHost(@NonNull final Host host, boolean update) throws ConstraintViolationException {
        Preconditions.checkNotNull(host);
        // The lookup serves both paths. An update needs the stored password, and an insert needs a
        // check that the id is not already taken.
        Optional<Host> hostByID = hostRepository.findById(host.getId());
        if (update) {
            if (!hostByID.isPresent()) {
                throw new KdhRuntimeException(String.format("Updatable host with id %s not found", host.getId()));
            }
            // For example, if a host listed as "********" is sent back unedited, the stored
            // password is copied in. Any other value, including an empty string, replaces it.
            if (PASSWORD_STUB.equals(host.getPassword())) {
                host.setPassword(hostByID.get().getPassword());
            }
        } else if (hostByID.isPresent()) {
            // On insert, an existing id raises the checked ConstraintViolationException. A missing
            // row on update raises the unchecked KdhRuntimeException instead.
            throw new ConstraintViolationException(String.format("Host with id[%s] must be unique.", host.getId()));
        }
        try {
            hostRepository.save(host);
        } catch (DataIntegrityViolationException e) {
            // Any integrity violation here is reported as a duplicate host name.
            throw new KdhRuntimeException(String.format("Host with name [%s] already exists", host.getHostName()));
        }
    }

}
