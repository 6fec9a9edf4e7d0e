/*
 * Handles keys that are CANCELLED, EXPIRED or COMPROMISED. It sends each key's status code to TWO
 * through the logged-on broker and then sets the key's TWO status to LOADED. The TMK status itself
 * is left unchanged.
 */
package com.alterel.tm.kdh.impl.daemons.mc;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.impl.dao.TMKKey;
import com.alterel.tm.kdh.impl.mc.fimi.FIMIBroker;
import com.alterel.tm.kdh.impl.mc.fimi.TWOException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Reports keys that are CANCELLED, EXPIRED or COMPROMISED to TWO, with the TMK status code, and
 * marks them TWOKeyStatus.LOADED.
 */
public class TwoExpirationDaemon extends BaseFIMIDaemon {

    /**
     * All three statuses are reported the same way; the code sent tells TWO which one applies.
     */
    private static final List<TMKStatus> expireStatuses = Arrays.asList(TMKStatus.CANCELLED, TMKStatus.EXPIRED,
            TMKStatus.COMPROMISED);

    @Override
    protected Collection<TMKStatus> getProcessedStatuses() {
        return expireStatuses;
    }

    @Override
    protected boolean processKey(DatabaseAdapter adapter, FIMIBroker broker, TMKKey key) throws SQLException, IOException, TWOException {
        // Sends the numeric code of the key's own TMK status, so TWO gets 'expired' or
        // 'compromised' as the key's actual state.
        broker.changeKeyStatus(key.getKeyId(), key.getStatus().getCode());
        logger.info("Key {} reported to TWO as {}", key.getKeyId(), key.getStatus());
        keyDao.updateTWOStatus(adapter, key.getId(), TWOKeyStatus.LOADED);
        // Always returns true, so the base class commits each key that reached this point.
        return true;
    }
}
