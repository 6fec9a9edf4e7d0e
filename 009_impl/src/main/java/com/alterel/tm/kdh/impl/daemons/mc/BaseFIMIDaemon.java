package com.alterel.tm.kdh.impl.daemons.mc;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.impl.daemons.AbstractBaseTWODaemon;
import com.alterel.tm.kdh.impl.dao.TMKKey;
import com.alterel.tm.kdh.impl.mc.fimi.FIMIBroker;
import com.alterel.tm.kdh.impl.mc.fimi.TWOException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Sends the keys of one host to its TWO over FIMI, in one session per batch. Each key is
 * committed on its own: a refused or failed key is marked LOAD_ERROR, the others go on.
 */
public abstract class BaseFIMIDaemon extends AbstractBaseTWODaemon {

    @Override
    protected void processKeys(DatabaseAdapter adapter, Host host, List<TMKKey> keys) throws SQLException {
        // An incompletely configured host is skipped without marking any key as failed.
        if (host.getUrl() == null || host.getClerk() == null || host.getPassword() == null) {
            logger.warn("Host {} not configured", host.getHostName());
            return;
        }

        FIMIBroker broker = new FIMIBroker(host.getUrl(), host.getClerk(), host.getPassword());
        try {
            broker.logon();
        } catch (IOException | TWOException e) {
            logger.warn("Error logging on to TWO " + host.getUrl(), e);
            for (TMKKey key : keys) {
                handleKeyProcessingError(adapter, key, e instanceof IOException, e.getMessage());
            }
            return;
        }

        try {
            for (TMKKey key : keys) {
                try {
                    if (processKey(adapter, broker, key)) {
                        adapter.commit();
                    }
                } catch (IOException | TWOException e) {
                    logger.warn("Error sending key " + key.getKeyId() + " to TWO " + host.getUrl(), e);
                    handleKeyProcessingError(adapter, key, e instanceof IOException, e.getMessage());
                }
            }
        } finally {
            broker.logoff();
        }
    }

    /**
     * Sends one key and records the new states.
     *
     * @return false if the key was skipped and nothing was changed
     */
    protected abstract boolean processKey(DatabaseAdapter adapter, FIMIBroker broker, TMKKey key)
            throws SQLException, IOException, TWOException;
}
