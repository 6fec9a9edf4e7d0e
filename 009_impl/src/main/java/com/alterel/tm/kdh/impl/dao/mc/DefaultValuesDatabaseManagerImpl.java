/*
 * Seeds the key types with ucms codes 2, 4, 6 and 8 for the mc variant, inserting each one only
 * when no key_types row with that code exists. Unlike the gpb seeder, it creates no host or FIID
 * rows and no code 10, and it uses different values in the two column. It returns true when at
 * least one row was inserted and leaves the commit to the caller.
 */
package com.alterel.tm.kdh.impl.dao.mc;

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
     * Holds no state, so one instance can be reused across calls and adapters.
     */
    public DefaultValuesDatabaseManagerImpl() {}

    @Override
    public boolean checkDefaultValues(final DatabaseAdapter adapter) throws SQLException {
        boolean needCommit = false;
        // The match is on ucms alone; an existing row with this code is kept as it is, even if its
        // dla, two or description differ.
        List<ColumnValues> keyTypeCVList = adapter.search("key_types", Restriction.equal("ucms", 2), null, null);
        if (keyTypeCVList.isEmpty()) {
            long keyTypeId = adapter.insert("key_types", new ColumnValues("ucms", 2, "dla", "TMMK", "two", "MAC", "description", "TAMK \u2013 Terminal Authentication Master Key", "level", 2));
            logger.info("Key type[ucms=2] was created with id=" + keyTypeId);
            needCommit = true;
        }
        // Each code is checked on its own, so a partly seeded table only gets the codes it lacks.
        keyTypeCVList = adapter.search("key_types", Restriction.equal("ucms", 4), null, null);
        if (keyTypeCVList.isEmpty()) {
            long keyTypeId = adapter.insert("key_types", new ColumnValues("ucms", 4, "dla", "TPMK", "two", "PIN", "description", "TPMK \u2013 Terminal PIN Master Key", "level", 2));
            logger.info("Key type[ucms=4] was created with id=" + keyTypeId);
            needCommit = true;
        }
        keyTypeCVList = adapter.search("key_types", Restriction.equal("ucms", 6), null, null);
        if (keyTypeCVList.isEmpty()) {
            long keyTypeId = adapter.insert("key_types", new ColumnValues("ucms", 6, "dla", "TPMK", "two", "PIN", "description", "TOPMK \u2013 Terminal Offline PIN Master Key", "level", 2));
            logger.info("Key type[ucms=6] was created with id=" + keyTypeId);
            needCommit = true;
        }
        keyTypeCVList = adapter.search("key_types", Restriction.equal("ucms", 8), null, null);
        if (keyTypeCVList.isEmpty()) {
            long keyTypeId = adapter.insert("key_types", new ColumnValues("ucms", 8, "dla", "TDMK", "two", "EMK", "description", "TEMK \u2013 Terminal Encryption Master Key", "level", 2));
            logger.info("Key type[ucms=8] was created with id=" + keyTypeId);
            needCommit = true;
        }
        // Example: if the table holds only codes 2 and 4, codes 6 and 8 are inserted and true is
        // returned; with all four present, false is returned.
        return needCommit;
    }

}
