/*
 * Seeds the database with the baseline rows the gpb variant works with: a host with the fixed id
 * 1, one FIID attached to that host, and key types with ucms codes 2, 4, 6, 8 and 10. Each row is
 * looked up first and inserted only when it is absent, so calling the method again on a seeded
 * database inserts nothing. The method never commits; it returns whether any insert happened, so
 * the caller knows a commit is due on the same adapter.
 */
package com.alterel.tm.kdh.impl.dao.gpb;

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
     * Written into the host row when it is created; if host 1 already exists, this value is not
     * used.
     */
    private final String hostName;
    /**
     * Name given to the FIID row when one has to be created; if host 1 already has an FIID, this
     * value is not used.
     */
    private final String fiidName;

    public DefaultValuesDatabaseManagerImpl(String hostName, String fiidName) {
        this.hostName = hostName;
        this.fiidName = fiidName;
    }

    @Override
    public boolean checkDefaultValues(final DatabaseAdapter adapter) throws SQLException {
        // Set to true by any insert below and stays false when every row is already present.
        boolean needCommit = false;
        // A fixed id, so every call finds the same host through getById, and the FIID lookup below
        // is tied to that host.
        long hostId = 1;
        ColumnValues hostCV = adapter.getById("hosts", hostId);
        if (hostCV == null) {
            // The __id__ column is passed explicitly so the new host gets id 1 and is found by the
            // getById call on later runs.
            adapter.insert("hosts", new ColumnValues("__id__", hostId, "name", hostName, "url", "127.0.0.1", "clerk", "clerk", "password", "<password>"));
            logger.info("Host with id 1 was created.");
            needCommit = true;
        }

        //1 host 1 FIID logics!
        List<ColumnValues> fiidCVList = adapter.search("fiids", Restriction.equal("host_id", hostId), null, null);
        // Any FIID already attached to host 1 counts as present, whatever its name; only when none
        // exists is one inserted, and its id comes from the value the adapter returns.
        if (fiidCVList.isEmpty()) {
            long fiidId = adapter.insert("fiids", new ColumnValues("name", fiidName, "host_id", hostId));
            logger.info(String.format("FIID with id %d was created.", fiidId));
            needCommit = true;
        }
        // Key types are matched by ucms code alone, so an existing row with that code is kept
        // unchanged even if its other columns differ from the values below.
        List<ColumnValues> keyTypeCVList = adapter.search("key_types", Restriction.equal("ucms", 2), null, null);
        if (keyTypeCVList.isEmpty()) {
            long keyTypeId = adapter.insert("key_types", new ColumnValues("ucms", 2, "dla", "TMMK", "two", "TMK", "description", "TAMK -\u0080\u0093 Terminal Authentication Master Key", "level", 2));
            logger.info("Key type[ucms=2] was created with id=" + keyTypeId);
            needCommit = true;
        }
        // The list variable is reused for each code, and each block runs on its own, so a missing
        // code 4 is inserted whether or not code 2 existed.
        keyTypeCVList = adapter.search("key_types", Restriction.equal("ucms", 4), null, null);
        if (keyTypeCVList.isEmpty()) {
            long keyTypeId = adapter.insert("key_types", new ColumnValues("ucms", 4, "dla", "TPMK", "two", "TMK", "description", "TPMK -\u0080\u0093 Terminal PIN Master Key", "level", 2));
            logger.info("Key type[ucms=4] was created with id=" + keyTypeId);
            needCommit = true;
        }
        keyTypeCVList = adapter.search("key_types", Restriction.equal("ucms", 6), null, null);
        if (keyTypeCVList.isEmpty()) {
            long keyTypeId = adapter.insert("key_types", new ColumnValues("ucms", 6, "dla", "TPMK", "two", "TMK", "description", "TOPMK -\u0080\u0093 Terminal Offline PIN Master Key", "level", 2));
            logger.info("Key type[ucms=6] was created with id=" + keyTypeId);
            needCommit = true;
        }
        keyTypeCVList = adapter.search("key_types", Restriction.equal("ucms", 8), null, null);
        if (keyTypeCVList.isEmpty()) {
            long keyTypeId = adapter.insert("key_types", new ColumnValues("ucms", 8, "dla", "TDMK", "two", "TMK", "description", "TEMK \u0080- Terminal Encryption Master Key", "level", 2));
            logger.info("Key type[ucms=8] was created with id=" + keyTypeId);
            needCommit = true;
        }
        keyTypeCVList = adapter.search("key_types", Restriction.equal("ucms", 10), null, null);
        if (keyTypeCVList.isEmpty()) {
            // Code 10 is seeded only by this variant; the mc seeder stops at code 8.
            long keyTypeId = adapter.insert("key_types", new ColumnValues("ucms", 10, "dla", "SSLMK", "two", "SSL", "description", "SSLMK - SSL Password Master Key", "level", 2));
            logger.info("Key type[ucms=10] was created with id=" + keyTypeId);
            needCommit = true;
        }
        // Example: on an empty database, seven rows are inserted (host, FIID and five key types)
        // and true is returned; a second call finds them all and returns false.
        return needCommit;
    }
}
