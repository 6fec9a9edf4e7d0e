/*
 * Exports key-to-terminal assignments for keys loaded in POS: for each host group it looks up the
 * terminal IDs of each key, optionally with serial numbers, and builds a deduplicated list of
 * assignments. The list is marshalled with JAXB into one ASSIGNMENTS file per group, named from
 * the current time in milliseconds, in the output folder. The database statuses of the keys that
 * received at least one assignment are then set according to whether the write succeeded, and the
 * group is committed.
 */
package com.alterel.tm.kdh.impl.daemons.gpb;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.impl.dao.BaseKeyDAOImpl;
import com.alterel.tm.kdh.impl.dao.TMKKey;
import com.alterel.tm.kdh.impl.importer.jaxb.gpb.HostKeyAssignment;
import com.alterel.tm.kdh.impl.importer.jaxb.gpb.HostKeyAssignments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class TwoAssignKeyDaemon extends BaseTWODaemon {

    /**
     * Only keys loaded in POS are selected by the base polling loop.
     */
    private static final List<TMKStatus> loadStatuses = Arrays.asList(TMKStatus.LOADED_IN_POS);

    /**
     * Picks both the lookup query and the assignment constructor used below.
     */
    private final boolean loadSNInfo;

    public TwoAssignKeyDaemon(final boolean loadSNInfo) {
        this.loadSNInfo = loadSNInfo;
    }

    @Override
    protected void processKeys(DatabaseAdapter adapter, Host host, List<TMKKey> keys) throws SQLException {
        final Map<Long, List<BaseKeyDAOImpl.TidSnPair>> terminalIds = new HashMap<>();
        for (final TMKKey key : keys)  {
            // Without serial-number info, each terminal ID is paired with a null serial number.
            List<BaseKeyDAOImpl.TidSnPair> ids = new ArrayList<>();
            if (loadSNInfo) {
                ids = keyDao.getTerminalIdsAndSNByTmkId(adapter, key.getId());
            } else {
                List<String> tids = keyDao.getTerminalIdsByTmkId(adapter, key.getId());
                for (final String tid : tids) {
                    ids.add(new BaseKeyDAOImpl.TidSnPair(tid, null));
                }
            }
            // Keys with no terminal IDs are left out of the map; later they are only logged, and
            // their statuses are not updated here.
            if (!ids.isEmpty()) terminalIds.put(key.getId(), ids);
        }

        processTerminalKeys(adapter, host, keys, terminalIds);
    }

    @Override
    protected Collection<TMKStatus> getProcessedStatuses() {
        return loadStatuses;
    }

    private void processTerminalKeys(DatabaseAdapter adapter, Host host, List<TMKKey> keys, final Map<Long, List<BaseKeyDAOImpl.TidSnPair>> terminalIds) throws SQLException {
        final Date now = new Date();
        final File outFile = new File(outputFolderName, String.format("ASSIGNMENTS_%d.xml", now.getTime()));

        List<HostKeyAssignment> assigments = new ArrayList<>();
        Set<Long> processedKeys = new HashSet<>();
        for (final TMKKey key : keys){
            final List<BaseKeyDAOImpl.TidSnPair> pairs = terminalIds.get(key.getId());
            if (pairs == null) {
                logger.warn("No terminal ID assigned for key {} ({})", key.getKeyId(), key.getId());
                continue;
            }
            for (final BaseKeyDAOImpl.TidSnPair pair : pairs) {
                if(pair == null || pair.getTid() == null) {
                    logger.warn("No terminal ID assigned for key {} ({})", key.getKeyId(), key.getId());
                    continue;
                }
                final String hostKeyType = getHostKeyType(key.getExternalKeyType());
                HostKeyAssignment hostKeyAssignment;
                if (loadSNInfo) {
                    hostKeyAssignment = new HostKeyAssignment(key.getKeyId(), pair.getTid(), pair.getSerialNumber(), hostKeyType);
                } else {
                    hostKeyAssignment = new HostKeyAssignment(key.getKeyId(), pair.getTid(), hostKeyType);
                }
                // Duplicates are dropped as HostKeyAssignment's equals judges them, using a linear
                // scan of the list.
                if (!assigments.contains(hostKeyAssignment)) assigments.add(hostKeyAssignment);
                // A key counts as processed once it has at least one assignment with a terminal
                // ID.
                processedKeys.add(key.getId());
            }
        }

        // If every key was skipped, a file with an empty list is still written.
        HostKeyAssignments xml = new HostKeyAssignments();
        xml.setKeys(assigments);
        xml.setDate(dateTimeFormat.format(now));

        boolean success = false;
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            JAXBContext jaxbContext = JAXBContext.newInstance(HostKeyAssignments.class);
            Marshaller m = jaxbContext.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(xml, out);
            success = true;
            // The logged count is the number of keys in the group, not the number of assignments
            // written.
            logger.info("Exported new {} assignments into {}", keys.size(), outFile);
        } catch (IOException| JAXBException e) {
            logger.warn("Error saving assignments keys list to file " + outFile.getAbsolutePath(), e);
        }

        // On success the key status moves to LOADED_IN_TWO and the TWO status to LOADED; on
        // failure only the TWO status changes, to LOAD_ERROR.
        for (final Long keyId : processedKeys) {
            if(success) {
                keyDao.updateTMKStatus(adapter, keyId, TMKStatus.LOADED_IN_TWO, null);
                keyDao.updateTWOStatus(adapter, keyId, TWOKeyStatus.LOADED);
            } else {
                keyDao.updateTWOStatus(adapter, keyId, TWOKeyStatus.LOAD_ERROR);
            }
        }
        // One commit per host group; if an update throws, nothing is committed here even though
        // the file may already exist.
        adapter.commit();
    }
}
