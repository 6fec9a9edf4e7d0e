/*
 * Makes sure three reference rows exist, and creates each one only when its lookup finds nothing:
 * host id 1, a FIID belonging to that host, and the key type with ucms 1. The host and FIID names
 * come from the constructor, while the host's address, clerk and password and all key type fields
 * are fixed literals. The boolean result tells the caller whether any insert was made and so
 * whether the adapter's work needs committing. A repeat run after a commit finds all three rows
 * and returns false.
 */
package com.alterel.tm.kdh.impl.dao.psp;

import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.dao.DefaultValuesDatabaseManager;
import com.alterel.tm.kdh.impl.dao.DbConstants;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultValuesDatabaseManagerImpl implements DefaultValuesDatabaseManager, DbConstants {
    private static final Logger logger = LoggerFactory.getLogger(DefaultValuesDatabaseManagerImpl.class);

    /**
     * Written only into a newly created host row; an existing host keeps its stored name.
     */
    private final String hostName;
    /**
     * Written only into a newly created FIID row.
     */
    private final String fiidName;

    public DefaultValuesDatabaseManagerImpl(String hostName, String fiidName) {
        this.hostName = hostName;
        this.fiidName = fiidName;
    }

    @Override
    public boolean checkDefaultValues(DatabaseAdapter adapter) throws SQLException {
        // Set by any of the three inserts; stays false when all rows already exist.
        boolean needCommit = false;
        // set host
        long hostId = 1;
        // The host is looked up by primary key 1, the same id the FIID search and insert use
        // below.
        ColumnValues hostCV = adapter.getById(TABLE_HOSTS, hostId);
        if(hostCV == null) {
            // The id is supplied explicitly rather than generated, so the row gets id 1 and
            // matches the FIID's host reference.
            adapter.insert(TABLE_HOSTS,new ColumnValues(
                    COL___ID__, hostId,
                    COL_NAME, hostName,
                    COL_URL, "127.0.0.1",
                    COL_CLERK, "clerk",
                    COL_PASSWORD, "123456"));
            logger.info("Host with id 1 was created.");
            needCommit = true;
        }

        // set fiid
        List<ColumnValues> fiids = adapter.search(TABLE_FIIDS,Restriction.equal(COL_HOST_ID, hostId),null, null);
        // Any existing FIID for host 1 counts as present, whatever its name, so fiidName is never
        // compared.
        if(fiids.isEmpty()) {
            // The generated id returned by insert is used only for the log line.
            long fiidId = adapter.insert(TABLE_FIIDS, new ColumnValues(
                    COL_NAME, fiidName,
                    COL_HOST_ID, hostId));
            logger.info(String.format("FIID with id %d was created.", fiidId));
            needCommit = true;
        }

        // set key types
        List<ColumnValues> keyTypeColumnValues = adapter.search(TABLE_KEY_TYPES,Restriction.equal(COL_UCMS,
                1),null,null);
        // Presence is decided by the ucms column alone, so a row with ucms 1 but other field
        // values is left as it is.
        if(keyTypeColumnValues.isEmpty()) {
            long keyTypeId = adapter.insert(TABLE_KEY_TYPES, new ColumnValues(
                    COL_UCMS, 1,
                    COL_DLA, "KLK",
                    COL_TWO, "KLK",
                    COL_DESCRIPTION, "KLK - Key Loading Key",
                    COL_LEVEL, 1
            ));
            logger.info("Key type[ucms=1] was created with id=" + keyTypeId);
            needCommit = true;
        }

        return needCommit;
    }
}
