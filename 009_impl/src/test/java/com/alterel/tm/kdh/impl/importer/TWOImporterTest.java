/*
 * Drives the TWO status importer with lines of the form "timestamp|keyId|TWO id|status", run as
 * the admin user, and checks the tmks and status_log tables afterwards. Each test first creates a
 * ZMK and TMKs directly through a DatabaseAdapter and commits them, so the importer's own
 * connection can find them by key id. The first test covers allowed changes, a refused change and
 * an unknown key within one file; the second shows that a malformed line rejects the whole file.
 */
package com.alterel.tm.kdh.impl.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.exceptions.TWOImportException;
import com.alterel.tm.kdh.core.mc.OnlineFileImportResult;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.impl.dao.KDHDatabaseManager;
import com.alterel.tm.kdh.impl.testapp.KdhTestApplication;
import com.alterel.tm.kdh.impl.testapp.KdhTestData;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = KdhTestApplication.class)
class TWOImporterTest {

    @Autowired
    @Qualifier("twoImporter")
    private OnlineFileImporter twoImporter;
    @Autowired
    private KDHDatabaseManager kdhDatabase;
    @Autowired
    private JdbcTemplate jdbc;

    private final User admin = new User("admin", null, "Admin", "Admin", 1, null);

    @Test
    void changesTmkStatesFromTheStatusFile() throws Exception {
        // Nine-digit key ids that are unique per run, so keys from earlier runs are never matched.
        String expiring = KdhTestData.keyId();
        String compromised = KdhTestData.keyId();
        String cancelled = KdhTestData.keyId();
        long expiringId;
        long compromisedId;
        long cancelledId;
        try (DatabaseAdapter adapter = kdhDatabase.openConnection()) {
            long zmkId = KdhTestData.addZmk(adapter, null);
            // Three keys in three different starting states, all under the same ZMK.
            expiringId = KdhTestData.addTmk(adapter, expiring, zmkId, TMKStatus.LOADED_IN_POS, null);
            compromisedId = KdhTestData.addTmk(adapter, compromised, zmkId, TMKStatus.READY, null);
            cancelledId = KdhTestData.addTmk(adapter, cancelled, zmkId, TMKStatus.CANCELLED, null);
            adapter.commit();
        }

        // Every line carries the same 14-digit timestamp. The expected results are LOADED_IN_POS
        // to EXPIRED, READY to COMPROMISED (the lower-case status word is still accepted),
        // CANCELLED refused, and the key id 999999999X matching no key.
        OnlineFileImportResult result = importLines("20261218101500|" + expiring + "|TWO1|EXPIRED\n"
                + "20261218101500|" + compromised + "|TWO2|compromised\n"
                + "20261218101500|" + cancelled + "|TWO3|EXPIRED\n"
                + "20261218101500|999999999X|TWO4|EXPIRED\n");

        // Only the two accepted changes are counted; the refused line and the unknown key only go
        // to the log and do not fail the file.
        assertEquals(2, result.getUpdated());
        assertEquals(TMKStatus.EXPIRED.getCode(), status(expiringId));
        // Expiring a key clears its stored cryptogram, while compromising one (checked below)
        // keeps it.
        assertNull(jdbc.queryForObject("select cryptogramm from tmks where __id__ = ?", byte[].class, expiringId));
        // two_status stays at the LOADED value that addTmk gave the key, so the status line did
        // not change it.
        assertEquals(TWOKeyStatus.LOADED.getCode(), jdbc.queryForObject("select two_status from tmks where __id__ = ?", Integer.class, expiringId));
        assertEquals(TMKStatus.COMPROMISED.getCode(), status(compromisedId));
        assertNotNull(jdbc.queryForObject("select cryptogramm from tmks where __id__ = ?", byte[].class, compromisedId));
        // a key that has left the life cycle keeps its state
        assertEquals(TMKStatus.CANCELLED.getCode(), status(cancelledId));
        assertTrue(result.getLog().contains("cannot be changed from CANCELLED to EXPIRED"));
        assertTrue(result.getLog().contains("999999999X not found"));
        // The expiring key gets exactly one status_log row, attributed to admin.
        assertEquals(1, jdbc.queryForObject("select count(*) from status_log where key_id = ? and changed_by = ?", Integer.class, expiringId, "admin"));
    }

    @Test
    void aBadLineFailsTheWholeFile() throws Exception {
        String keyId = KdhTestData.keyId();
        long id;
        try (DatabaseAdapter adapter = kdhDatabase.openConnection()) {
            id = KdhTestData.addTmk(adapter, keyId, KdhTestData.addZmk(adapter, null), TMKStatus.READY, null);
            adapter.commit();
        }

        // The second line's timestamp is in a dotted form rather than 14 digits, so the file fails
        // even though its first line is valid.
        assertThrows(TWOImportException.class, () -> importLines("20261218101500|" + keyId + "|TWO1|EXPIRED\n18.12.2026|" + keyId + "|TWO1|EXPIRED\n"));
        // A line with only three fields also fails the file.
        assertThrows(TWOImportException.class, () -> importLines("20261218101500|" + keyId + "|EXPIRED\n"));
        // The key is still READY, so neither failed file applied its valid first line.
        assertEquals(TMKStatus.READY.getCode(), status(id));
    }

    private OnlineFileImportResult importLines(String text) throws Exception {
        return twoImporter.importFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), admin);
    }

    private int status(long tmkId) {
        // Throws if no key has this id; the tests only pass ids returned by addTmk.
        return jdbc.queryForObject("select status from tmks where __id__ = ?", Integer.class, tmkId);
    }
}
