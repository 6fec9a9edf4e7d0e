/*
 * Imports a device list in which each non-blank line holds a FIID name, a serial number and a
 * status separated by a pipe. For each line it validates the status and FIID, then either creates
 * the device or, for an existing device on the same host, updates its status. READY and NEW also
 * expire and unbind the device's keys, and NEW additionally deletes its key configuration. All
 * database work shares one connection that is committed only after the last line, and the result
 * carries the added and updated counts plus the accumulated log text.
 */
package com.alterel.tm.kdh.impl.importer.mc;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.entity.host.FIID;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.exceptions.DTSImportException;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.keys.DeviceKey;
import com.alterel.tm.kdh.core.keys.KeyDAO;
import com.alterel.tm.kdh.core.mc.OnlineFileImportResult;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.mc.services.HostService;
import com.alterel.tm.kdh.core.mc.services.TMKService;
import com.alterel.tm.kdh.core.services.FIIDService;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.core.user.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * An implementation of {@link OnlineFileImporter} for DTS device list files
 */
public class DTSImporter implements OnlineFileImporter {

    private Logger logger = LoggerFactory.getLogger(DTSImporter.class);

    /**
     * String.split takes a regex, so the pipe is escaped; an unescaped pipe matches the empty
     * string and would split between every character.
     */
    private static final String DATA_DELIMITER = "\\|";

    /**
     * These fields are injected by Spring, so the importer must come from the application context;
     * an instance created with new keeps them null.
     */
    @Autowired
    private AppDatabaseManager databaseManager;

    @Autowired
    private DeviceDAO deviceDao;

    @Autowired
    private HostService hostService;

    @Autowired
    private FIIDService fiidService;

    @Autowired
    private KeyDAO keyDAO;

    @Autowired
    private TMKService tmkService;

    /**
     * {@inheritDoc}
     */
    @Override
    public OnlineFileImportResult importFile(final InputStream fileInputStream, final User user) throws DTSImportException {
        // Collects one newline-terminated message per event, which becomes the report text of the
        // result.
        StringBuilder sb = new StringBuilder();
        int added = 0;
        int updated = 0;
        try (final DatabaseAdapter adapter = databaseManager.openConnection()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream,
                    Charset.forName("utf8")));
            String line;
            while ((line = reader.readLine()) != null) {
                // Empty and whitespace-only lines are skipped without being counted.
                if (!StringUtils.hasText(line)) {
                    continue;
                }

                logger.debug("Processing DTS line: '{}'", line);

                // split drops trailing empty strings: "BANK1|SN1|READY|" gives 3 parts and passes,
                // "BANK1|SN1|" gives 2 and fails, and "BANK1||READY" passes with an empty serial
                // number.
                String[] parameters = line.split(DATA_DELIMITER);
                // A malformed line aborts the whole import before the commit, whereas a bad status
                // or FIID only skips that line.
                if (parameters.length != 3) {
                    throw new DTSImportException(String.format("Can't read data from file. Expected 3 parameters but actually were %d.", parameters.length));
                }
                String fiidName = parameters[0];
                String serialNumber = parameters[1];
                DeviceStatus deviceStatus;
                try {
                    // Unrecognized status text surfaces as IllegalArgumentException, and the
                    // device is skipped before any database lookup.
                    deviceStatus = DeviceStatus.fromString(parameters[2]);
                } catch (IllegalArgumentException e) {
                    String message = String.format("Incorrect device status: %s. Device %s skipped.\n", parameters[2], serialNumber);
                    logger.warn(message);
                    sb.append(message);
                    // skip this device
                    continue;
                }

                // A null id means no FIID has that name, so the line is reported and skipped.
                Long fiidId = deviceDao.lookupFiidId(adapter, fiidName);
                if (fiidId == null) {
                    String message = String.format("Incorrect device FIID: %s. Device %s skipped.\n", fiidName, serialNumber);
                    logger.warn(message);
                    sb.append(message);
                    // skip this device
                    continue;
                }

                Long deviceId = deviceDao.lookupDeviceId(adapter, serialNumber);
                if (deviceId == null) {
                    // Device not found - create new one
                    String message = String.format("Creating new device with S/N %s\n", serialNumber);
                    logger.info(message);
                    sb.append(message);
                    // New devices take the FIID and status from the line and bypass the host check
                    // and key handling.
                    deviceId = deviceDao.addNewDevice(adapter, serialNumber, fiidId, deviceStatus);
                    added++;
                } else {
                    // The device's current host is compared with the host owning the line's FIID;
                    // a FIID that findFiidById cannot resolve gives host 0.
                    long existingHostId = deviceDao.getDeviceHostId(adapter, deviceId);
                    FIID fiid = fiidService.findFiidById(fiidId);
                    long newHostId;
                    if (fiid == null) {
                        newHostId = 0;
                    } else {
                        newHostId = fiid.getHostId();
                    }

                    // Device found - update
                    if (existingHostId != newHostId) {
                        // If findHostByID returns null for either id, requireNonNull throws
                        // NullPointerException, which is not caught here and ends the import. A
                        // skipped device counts as neither added nor updated.
                        String message = String.format("Cannot update %s device becase hosts are not the same (existing: %s, new: %s)\n", serialNumber,
                                Objects.requireNonNull(hostService.findHostByID(existingHostId)).getHostName(),
                                Objects.requireNonNull(hostService.findHostByID(newHostId)).getHostName());
                        logger.warn(message);
                        sb.append(message);
                        continue;
                    }
                    deviceDao.updateDeviceStatus(adapter, deviceId, deviceStatus, user);
                    String message = String.format("Status of device %s updated to %s\n", serialNumber, parameters[2]);
                    logger.info(message);
                    sb.append(message);

                    // Keys are listed before unbinding, so each one can be marked EXPIRED/LOADED
                    // and the count in the message reflects them.
                    if (deviceStatus == DeviceStatus.READY ||
                            deviceStatus == DeviceStatus.NEW) {
                        // unbind all keys
                        List<DeviceKey> tmks = keyDAO.getDeviceKeys(adapter, deviceId);
                        for (DeviceKey key : tmks) {
                            tmkService.updateTMK(key.getId(), TMKStatus.EXPIRED, TWOKeyStatus.LOADED, user);
                        }
                        deviceDao.unbindAllTMKs(adapter, deviceId);

                        message = String.format("Unbinded %d keys from device %s\n", tmks.size(), serialNumber);
                        logger.info(message);
                        sb.append(message);
                        // NEW goes one step further than READY by removing the device's key
                        // configuration.
                        if (deviceStatus == DeviceStatus.NEW) {
                            // --- delete key schemes
                            deviceDao.deleteAllKeys(adapter, deviceId);
                            message = String.format("Key configuration for device %s was deleted\n", serialNumber);
                            logger.info(message);
                            sb.append(message);
                        }
                    }
                    // A status-only change with no key work still counts as an update.
                    updated++;
                }
            }
            // The commit is reached only after every line, so any exception before it leaves the
            // batch uncommitted.
            adapter.commit();
        } catch (IOException | SQLException e) {
            // Only IOException and SQLException are wrapped; DTSImportException and runtime
            // exceptions pass through unchanged.
            throw new DTSImportException("Can't read data from file.", e);
        }
        return new OnlineFileImportResult(added, updated, sb.toString());
    }
}
