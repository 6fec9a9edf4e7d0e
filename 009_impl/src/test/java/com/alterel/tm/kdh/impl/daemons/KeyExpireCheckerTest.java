/*
 * Integration tests of key expiry against the test application's database. Each test inserts ZMK
 * and TMK rows through KDHDatabaseManager and commits them. The first two tests then poll with
 * awaitStatus until the background checker changes a status, and the third calls
 * updateTMKExpireTime directly. Results are read back with JdbcTemplate, so they reflect what was
 * committed.
 */
package com.alterel.tm.kdh.impl.daemons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.impl.dao.KDHDatabaseManager;
import com.alterel.tm.kdh.impl.keyupdater.KeyExpireExecutor;
import com.alterel.tm.kdh.impl.testapp.KdhTestApplication;
import com.alterel.tm.kdh.impl.testapp.KdhTestData;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = KdhTestApplication.class)
class KeyExpireCheckerTest {

    /**
     * 24L makes the arithmetic long, giving 86,400,000 ms. That matters for 30 * DAY =
     * 2,592,000,000, which is beyond the int maximum of 2,147,483,647.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Autowired
    private KDHDatabaseManager kdhDatabase;
    @Autowired
    private KeyExpireExecutor keyExpireExecutor;
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void expiresAZmkPastItsExpiryWithItsTmks() throws Exception {
        Timestamp past = new Timestamp(System.currentTimeMillis() - DAY);
        Timestamp future = new Timestamp(System.currentTimeMillis() + DAY);
        long oldZmk;
        long validZmk;
        long tmkOfOldZmk;
        long compromisedOfOldZmk;
        long expiredTmkOfValidZmk;
        long tmkOfValidZmk;
        // The rows are committed so that the checker and the JdbcTemplate reads, which work
        // outside this adapter, can see them.
        try (DatabaseAdapter adapter = kdhDatabase.openConnection()) {
            oldZmk = KdhTestData.addZmk(adapter, past);
            validZmk = KdhTestData.addZmk(adapter, future);
            // Each TMK gets a fresh key id. The last argument is its own expiry, and null means it
            // has none.
            tmkOfOldZmk = KdhTestData.addTmk(adapter, KdhTestData.keyId(), oldZmk, TMKStatus.LOADED_IN_POS, null);
            compromisedOfOldZmk = KdhTestData.addTmk(adapter, KdhTestData.keyId(), oldZmk, TMKStatus.COMPROMISED, null);
            // Under a ZMK that is still valid, this TMK's own past expiry is what makes it expire.
            expiredTmkOfValidZmk = KdhTestData.addTmk(adapter, KdhTestData.keyId(), validZmk, TMKStatus.READY, past);
            tmkOfValidZmk = KdhTestData.addTmk(adapter, KdhTestData.keyId(), validZmk, TMKStatus.READY, null);
            adapter.commit();
        }

        // awaitStatus returns silently at its deadline. A checker that never runs shows up as a
        // failure of the assertions below.
        awaitStatus("tmks", expiredTmkOfValidZmk, TMKStatus.EXPIRED.getCode());

        assertEquals(ZMKStatus.EXPIRED.getCode(), status("zmks", oldZmk));
        // Expiry also clears the stored cryptogram.
        assertNull(jdbc.queryForObject("select cryptogramm from zmks where __id__ = ?", byte[].class, oldZmk));
        assertEquals(TMKStatus.EXPIRED.getCode(), status("tmks", tmkOfOldZmk));
        assertNull(jdbc.queryForObject("select cryptogramm from tmks where __id__ = ?", byte[].class, tmkOfOldZmk));
        assertEquals(TWOKeyStatus.READY.getCode(), jdbc.queryForObject("select two_status from tmks where __id__ = ?", Integer.class, tmkOfOldZmk));
        // a key already out of use is left as it is
        assertEquals(TMKStatus.COMPROMISED.getCode(), status("tmks", compromisedOfOldZmk));
        assertEquals(TMKStatus.EXPIRED.getCode(), status("tmks", expiredTmkOfValidZmk));
        // The valid ZMK and its unexpired TMK must stay unchanged, cryptogram included.
        assertEquals(ZMKStatus.LOADED.getCode(), status("zmks", validZmk));
        assertEquals(TMKStatus.READY.getCode(), status("tmks", tmkOfValidZmk));
        assertNotNull(jdbc.queryForObject("select cryptogramm from tmks where __id__ = ?", byte[].class, tmkOfValidZmk));
    }

    @Test
    void expiresTheTmksOfAZmkBeyondTheFirstPage() throws Exception {
        long zmk;
        long lastTmk = 0;
        try (DatabaseAdapter adapter = kdhDatabase.openConnection()) {
            zmk = KdhTestData.addZmk(adapter, new Timestamp(System.currentTimeMillis() - DAY));
            // one TMK more than the checker reads in a page
            for (int i = 0; i <= 1000; i++) {
                lastTmk = KdhTestData.addTmk(adapter, KdhTestData.keyId(), zmk, TMKStatus.READY, null);
            }
            adapter.commit();
        }

        awaitStatus("zmks", zmk, ZMKStatus.EXPIRED.getCode());

        // If the checker stopped after the first page, this last TMK would still be READY.
        assertEquals(TMKStatus.EXPIRED.getCode(), status("tmks", lastTmk));
    }

    @Test
    void aTmkWithoutExpiryGetsTheExpiryOfItsZmk() throws Exception {
        // Dividing and multiplying by 1000 drops the milliseconds, for example 12,345 ms becomes
        // 12,000 ms. The equality checks therefore do not depend on the column keeping
        // milliseconds.
        Timestamp zmkExpiry = new Timestamp((System.currentTimeMillis() + 30 * DAY) / 1000 * 1000);
        Timestamp ownExpiry = new Timestamp((System.currentTimeMillis() + DAY) / 1000 * 1000);
        long withoutExpiry;
        long withExpiry;
        try (DatabaseAdapter adapter = kdhDatabase.openConnection()) {
            long zmk = KdhTestData.addZmk(adapter, zmkExpiry);
            withoutExpiry = KdhTestData.addTmk(adapter, KdhTestData.keyId(), zmk, TMKStatus.READY, null);
            withExpiry = KdhTestData.addTmk(adapter, KdhTestData.keyId(), zmk, TMKStatus.READY, ownExpiry);
            adapter.commit();
        }

        keyExpireExecutor.updateTMKExpireTime();

        // The TMK without an expiry takes its ZMK's, and the one with its own keeps it.
        assertEquals(zmkExpiry, jdbc.queryForObject("select expire_time from tmks where __id__ = ?", Timestamp.class, withoutExpiry));
        assertEquals(ownExpiry, jdbc.queryForObject("select expire_time from tmks where __id__ = ?", Timestamp.class, withExpiry));
    }

    /** Waits up to 10 s for the checker, which looks every second (settings.properties). */
    private void awaitStatus(String table, long id, int expected) throws InterruptedException {
        // Polls every 200 ms for up to 10,000 ms, so about 50 reads.
        long deadline = System.currentTimeMillis() + 10_000;
        while (status(table, id) != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
    }

    private int status(String table, long id) {
        // The result is unboxed to int. queryForObject fails when no row has the id.
        return jdbc.queryForObject("select status from " + table + " where __id__ = ?", Integer.class, id);
    }
}
