/*
 * Handles keys in LOADED_IN_POS. For each key it finds the terminals the key is bound to, resolves
 * the key's TWO type name to a UCMS code, and assigns the key to each terminal through the
 * logged-on broker. It then records LOADED_IN_TWO and TWO status LOADED, and BaseFIMIDaemon
 * commits the change for that key.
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
import java.util.Map;

/**
 * Assigns keys in LOADED_IN_POS to their terminals in TWO, then moves each key to
 * LOADED_IN_TWO / TWOKeyStatus.LOADED.
 */
public class TwoAssignKeyDaemon extends BaseFIMIDaemon {

    /**
     * The only TMK status this daemon selects keys by.
     */
    private static final List<TMKStatus> loadStatuses = Arrays.asList(TMKStatus.LOADED_IN_POS);

    @Override
    protected Collection<TMKStatus> getProcessedStatuses() {
        return loadStatuses;
    }

    @Override
    protected boolean processKey(DatabaseAdapter adapter, FIMIBroker broker, TMKKey key) throws SQLException, IOException, TWOException {
        // A key with no terminals returns false, so the base class commits nothing and the key
        // stays in LOADED_IN_POS.
        List<String> tids = keyDao.getTerminalIdsByTmkId(adapter, key.getId());
        if (tids.isEmpty()) {
            logger.warn("No terminal ID assigned for key {} ({})", key.getKeyId(), key.getId());
            return false;
        }

        // The TWO key type is sent as the UCMS code of the key type row with that TWO name.
        Integer keyType = null;
        // Compared case-insensitively. When several UCMS codes map to the same TWO name, the
        // smallest wins: with {3:"TMK", 7:"tmk"} and the type "TMK", keyType ends as 3.
        for (Map.Entry<Integer, String> e : keyDao.getTWOKeyTypes(adapter).entrySet()) {
            if (e.getValue().equalsIgnoreCase(key.getExternalKeyType()) && (keyType == null || e.getKey() < keyType)) {
                keyType = e.getKey();
            }
        }
        // Thrown as TWOException, so the base class passes the key to handleKeyProcessingError as
        // a TWO error, not an I/O error.
        if (keyType == null) {
            throw new TWOException("Unknown TWO key type " + key.getExternalKeyType());
        }

        // A failure partway through leaves the earlier terminals assigned in TWO while the
        // statuses below are not written.
        for (String tid : tids) {
            broker.assignKey(key.getKeyId(), broker.getTerminalId(tid), keyType);
        }
        logger.info("Key {} assigned in TWO to terminal(s) {}", key.getKeyId(), tids);

        // Both statuses are written only after every assignment succeeded, and the base class
        // commits them together.
        keyDao.updateTMKStatus(adapter, key.getId(), TMKStatus.LOADED_IN_TWO, null);
        keyDao.updateTWOStatus(adapter, key.getId(), TWOKeyStatus.LOADED);
        return true;
    }
}
