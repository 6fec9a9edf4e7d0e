/*
 * Reports keys that were cancelled, expired or compromised: for each host group it writes one
 * STATUSES file, named from the current time in milliseconds, that lists each key's id, type and
 * host-side status text. Every key in the group is included, and afterwards only its TWO status is
 * updated, to LOADED on success or LOAD_ERROR on failure, before one commit for the group.
 */
package com.alterel.tm.kdh.impl.daemons.gpb;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.impl.dao.TMKKey;
import com.alterel.tm.kdh.impl.importer.jaxb.gpb.HostKeyStatus;
import com.alterel.tm.kdh.impl.importer.jaxb.gpb.HostKeyStatuses;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class TwoExpirationDaemon extends BaseTWODaemon {

    /**
     * These are the key statuses the base loop selects for this daemon.
     */
    private static final List<TMKStatus> expireStatuses = Arrays.asList(TMKStatus.CANCELLED, TMKStatus.EXPIRED, TMKStatus.COMPROMISED);

    @Override
    protected Collection<TMKStatus> getProcessedStatuses() {
        return expireStatuses;
    }

    @Override
    protected void processKeys(DatabaseAdapter adapter, Host host, List<TMKKey> keys) throws SQLException {
        final Date now = new Date();
        final File outFile = new File(outputFolderName, String.format("STATUSES_%d.xml", now.getTime()));

        Set<Long> processedKeys = new HashSet<>();
        List<HostKeyStatus> statusChanges = new ArrayList<>();
        for (final TMKKey key : keys)  {
            // With the default hook, EXPIRED is written as "EXPIRED".
            final String hostStatusType = getFIMIKeyStatus(key.getStatus());
            statusChanges.add(new HostKeyStatus(key.getKeyId(), key.getType(), hostStatusType));
            processedKeys.add(key.getId());
        }

        HostKeyStatuses xml = new HostKeyStatuses();
        xml.setKeys(statusChanges);
        xml.setDate(dateTimeFormat.format(now));

        boolean success = false;
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            JAXBContext jaxbContext = JAXBContext.newInstance(HostKeyStatuses.class);
            Marshaller m = jaxbContext.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(xml, out);
            success = true;
            logger.info("Exported new {} keys status changes into {}", keys.size(), outFile);
        } catch (IOException| JAXBException e) {
            logger.warn("Error saving keys status changes into file " + outFile.getAbsolutePath(), e);
        }

        for (final Long keyId : processedKeys) {
            // The key's own status is left as it is; only the TWO export status records the
            // outcome.
            if(success) keyDao.updateTWOStatus(adapter, keyId, TWOKeyStatus.LOADED);
            else keyDao.updateTWOStatus(adapter, keyId, TWOKeyStatus.LOAD_ERROR);
        }
        // Commits the status updates for this host group only.
        adapter.commit();
    }
}
