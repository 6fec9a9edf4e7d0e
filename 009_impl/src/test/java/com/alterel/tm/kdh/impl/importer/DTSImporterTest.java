/*
 * Drives the device-status importer with in-memory text of one "serial|STATUS" record per line,
 * run as the admin user, and then checks the devices, device_keys, tmks and status_log_devices
 * tables through JdbcTemplate. Each test makes its serial numbers with KdhTestData.unique, so rows
 * left by earlier runs on the same database cannot match them. importLines turns the text into a
 * UTF-8 stream for the importer, and status reads back a device's status code.
 */
package com.alterel.tm.kdh.impl.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.exceptions.DTSImportException;
import com.alterel.tm.kdh.core.mc.OnlineFileImportResult;
import com.alterel.tm.kdh.core.mc.TMKStatus;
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
class DTSImporterTest {

    @Autowired
    @Qualifier("dtsImporter")
    private OnlineFileImporter dtsImporter;
    @Autowired
    private KDHDatabaseManager kdhDatabase;
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Its login "admin" is the value the status log's changed_by column is checked against.
     */
    private final User admin = new User("admin", null, "Admin", "Admin", 1, null);

    @Test
    void addsDevicesAndChangesTheirStatus() throws Exception {
        String sn1 = "DTS" + KdhTestData.unique();
        String sn2 = "DTS" + KdhTestData.unique();

        // The empty line between the two records adds no device, since exactly 2 are reported as
        // added.
        OnlineFileImportResult result = importLines(sn1 + "|NEW\n\n" + sn2 + "|READY\n");
        assertEquals(2, result.getAdded());
        assertEquals(DeviceStatus.NEW.getCode(), status(sn1));
        assertEquals(DeviceStatus.READY.getCode(), status(sn2));

        // The same serials a second time update the existing devices rather than adding new ones,
        // and the DELETE token ends in the DELETED status code.
        result = importLines(sn1 + "|READY\n" + sn2 + "|DELETE\n");
        assertEquals(0, result.getAdded());
        assertEquals(2, result.getUpdated());
        assertEquals(DeviceStatus.READY.getCode(), status(sn1));
        assertEquals(DeviceStatus.DELETED.getCode(), status(sn2));
        // Exactly one log row records sn2 going from READY to DELETED by admin; the join maps the
        // device id in the log back to its serial.
        assertEquals(1, jdbc.queryForObject("select count(*) from status_log_devices l join devices d on d.__id__ = l.device_id"
                + " where d.serial_number = ? and l.old_status = ? and l.new_status = ? and l.changed_by = ?", Integer.class, sn2,
                DeviceStatus.READY.getCode(), DeviceStatus.DELETED.getCode(), "admin"));
    }

    @Test
    void readyExpiresAndUnbindsTheKeysAndNewDropsTheKeyLayout() throws Exception {
        String sn = "DTS" + KdhTestData.unique();
        // The device has to exist before a key layout row can point at it.
        importLines(sn + "|READY\n");
        long deviceId = jdbc.queryForObject("select __id__ from devices where serial_number = ?", Long.class, sn);
        long tmkId;
        try (DatabaseAdapter adapter = kdhDatabase.openConnection()) {
            // A TMK in the LOADED_IN_POS state, under a fresh ZMK with no expiry time, which the
            // device_keys row below binds to the device.
            tmkId = KdhTestData.addTmk(adapter, KdhTestData.keyId(), KdhTestData.addZmk(adapter, null), TMKStatus.LOADED_IN_POS, null);
            // Any existing key type will do; the smallest id is simply one that the schema holds.
            long keyTypeId = jdbc.queryForObject("select min(__id__) from key_types", Long.class);
            adapter.insert("device_keys", new ColumnValues("device_id", deviceId, "key_type_id", keyTypeId, "tid", "T0000001",
                    "cell_index", 1, "tmk_id", tmkId));
            // The rows must be committed so that the importer, working on its own connection, can
            // see them.
            adapter.commit();
        }

        // Importing READY again for a device that is already READY is expected to expire its bound
        // TMK and unbind it.
        importLines(sn + "|READY\n");
        assertEquals(TMKStatus.EXPIRED.getCode(), jdbc.queryForObject("select status from tmks where __id__ = ?", Integer.class, tmkId));
        // The row is still there with a NULL tmk_id: queryForObject returns null for a NULL column
        // but throws when there is no row.
        assertNull(jdbc.queryForObject("select tmk_id from device_keys where device_id = ?", Long.class, deviceId));

        // NEW is expected to delete the device's key layout rows outright, not just unbind them.
        importLines(sn + "|NEW\n");
        assertEquals(0, jdbc.queryForObject("select count(*) from device_keys where device_id = ?", Integer.class, deviceId));
        assertEquals(DeviceStatus.NEW.getCode(), status(sn));
    }

    @Test
    void anUnknownStatusSkipsTheLineAndAShortLineFailsTheFile() throws Exception {
        String sn = "DTS" + KdhTestData.unique();
        // An unknown status word only skips its line and leaves a log entry; the file as a whole
        // still succeeds.
        OnlineFileImportResult result = importLines(sn + "|BROKEN\n");
        assertEquals(0, result.getAdded());
        assertTrue(result.getLog().contains("Incorrect device status"));

        // The second line has a serial but no status field, which makes the whole file fail.
        assertThrows(DTSImportException.class, () -> importLines(sn + "|NEW\n" + sn + "\n"));
        // Not even the valid first line of the failed file is kept, so the import is all or
        // nothing.
        assertEquals(0, jdbc.queryForObject("select count(*) from devices where serial_number = ?", Integer.class, sn));
    }

    private OnlineFileImportResult importLines(String text) throws Exception {
        // The importer reads the file from this stream and records the user as the one making the
        // changes.
        return dtsImporter.importFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), admin);
    }

    private int status(String serialNumber) {
        // queryForObject throws when no device has the serial, so this is only called for serials
        // that were imported.
        return jdbc.queryForObject("select status from devices where serial_number = ?", Integer.class, serialNumber);
    }
}
