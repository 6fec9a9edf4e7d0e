/*
 * Imports a device's terminal and key-cell configuration from a UCMS XML file. The file names a
 * serial number and a host. The device must exist and belong to that host. Its terminals (TIDs)
 * are then checked against the database according to device status. Every terminal must carry the
 * same cells and key types. Missing device keys are added and cells absent from the file are
 * removed. A NEW device becomes READY, and a DELETED device gets its former TMKs bound again. Work
 * runs on one connection committed at the end, and elapsed time is always logged.
 */
package com.alterel.tm.kdh.impl.importer.mc;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.exceptions.UCMSFileDataException;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.keys.KeyDAO;
import com.alterel.tm.kdh.core.log.PerformanceLog;
import com.alterel.tm.kdh.core.mc.OnlineFileImportResult;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.mc.services.HostService;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.impl.importer.jaxb.UCMSConfiguration;
import com.alterel.tm.kdh.impl.importer.jaxb.UCMSKey;
import com.alterel.tm.kdh.impl.importer.jaxb.UCMSTerminal;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UCMSImporter implements OnlineFileImporter {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private DeviceDAO deviceDao;

    @Autowired
    private KeyDAO keyDao;

    @Autowired
    private AppDatabaseManager databaseManager;

    @Autowired
    private HostService hostService;

    /**
     * Shared by all calls and locked while parsing, since JAXB unmarshallers are not thread-safe.
     */
    private Unmarshaller jaxbMarshaller;

    @PostConstruct
    public void afterPropertiesSet() throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(UCMSConfiguration.class);
        jaxbMarshaller = jaxbContext.createUnmarshaller();
    }

    @Override
    public OnlineFileImportResult importFile(InputStream is, User user) throws Exception {
        StringBuilder sb = new StringBuilder();
        int added = 0;
        int updated = 0;

        // Taken before any work so the finally block can log the duration on every exit path,
        // including early returns and exceptions.
        long start = System.currentTimeMillis();
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            final UCMSConfiguration configuration;
            synchronized (jaxbMarshaller) {
                configuration = (UCMSConfiguration) jaxbMarshaller.unmarshal(is);
            }

            // An unknown serial number is not treated as an error. The call returns 0 added and a
            // null updated count before any database change or commit.
            Long deviceId = deviceDao.lookupDeviceId(adapter, configuration.getSerialNumber());
            if (deviceId == null) {
                String message = String.format("There's no device with S/N %s. Skipped.", configuration.getSerialNumber());
                logger.info(message);
                return new OnlineFileImportResult(added, null, message);
            }

            Host host = hostService.findHostByName(configuration.getHostName());
            if(host==null) {
                throw new UCMSFileDataException(String.format("There's no host with name %s  Skipped.", configuration.getHostName()));
            }

            Long deviceHostId = deviceDao.getDeviceHostId(adapter, deviceId);
            // Calling equals on the host's id means a device with no stored host also counts as
            // belonging to another host.
            if (!host.getId().equals(deviceHostId)) {
                throw new UCMSFileDataException("Device has another host. Skipped.");
            }

            // A file with no terminals returns early without changes or commit.
            if (configuration.getTerminals() == null || configuration.getTerminals().isEmpty()) {
                return new OnlineFileImportResult(added, null, "There're no termianls.");
            }

            final DeviceStatus deviceStatus = deviceDao.getDeviceStatus(adapter, deviceId);

            // For a READY device, every stored TID must appear in the file. Each listed TID is
            // removed from the set, and anything left is reported. For example, stored {A, B} and
            // a file listing A and C leaves B, so the import fails; new TIDs are allowed.
            if(deviceStatus==DeviceStatus.READY){
                Set<String> existingTIDs = deviceDao.getDeviceTIDs(adapter, deviceId);
                if(existingTIDs.isEmpty()){
                    throw new UCMSFileDataException("Device configuration in the database is corrupted: no configuration");
                }
                for(UCMSTerminal m: configuration.getTerminals()){
                    existingTIDs.remove(m.getTid());
                }
                if(!existingTIDs.isEmpty()){
                    throw new UCMSFileDataException("File misses following TID(s): " + existingTIDs);
                }
            }

            // Maps cell index to the UCMS key types expected in that cell. It stays null until a
            // reference exists. For DELETED devices it is filled from the database; otherwise the
            // first terminal in the file seeds it.
            Map<Integer, List<Integer>> existingKeyConfiguration = null;
            // Maps cell index to the TMK row linked to it. It is filled only for DELETED devices
            // and used for rebinding at the end.
            Map<Integer, Long> existingTMKLinks = new HashMap<>();

            if(deviceStatus ==  DeviceStatus.DELETED) {
                existingKeyConfiguration = new HashMap<>();
                Set<String> existingTIDs = deviceDao.getDeviceTIDs(adapter, deviceId);
                if(existingTIDs.isEmpty()){
                    throw new UCMSFileDataException("Device configuration in the database is corrupted: no configuration");
                }
                // The first TID in the set's iteration order serves as the template. Its cells,
                // key types and linked TMKs become the reference for all terminals.
                String firstTid = existingTIDs.iterator().next();
                Set<Integer> cellIndexes = deviceDao.getDeviceTIDCellIndexes(adapter, deviceId, firstTid);
                for(int cellIdx: cellIndexes){
                    existingKeyConfiguration.put(cellIdx, deviceDao.getKeyCellUCMSKeyType(adapter, deviceId, cellIdx));
                    Long tmkId = keyDao.getDeviceKeyIdByCell(adapter, deviceId, firstTid, cellIdx);
                    // Every template cell must already have a TMK; one missing link aborts the
                    // import.
                    if(tmkId==null) {
                        throw new UCMSFileDataException("Device configuration in the database is corrupted: TMK not linked to the cell #"
                                + cellIdx + " for TID " + firstTid);
                    }
                    existingTMKLinks.put(cellIdx, tmkId);
                }
            }

            for (UCMSTerminal merchantConfig : configuration.getTerminals()) {

                if (merchantConfig.getKeys() == null || merchantConfig.getKeys().isEmpty()) {
                    throw new UCMSFileDataException("Keys list is empty in configuration file");
                } else {
                    // The first terminal seeds the reference when the database did not. Each later
                    // terminal must match it.
                    if(existingKeyConfiguration==null){
                        existingKeyConfiguration = new HashMap<>();
                        for(UCMSKey k: merchantConfig.getKeys()){
                            if(!existingKeyConfiguration.containsKey(k.getCell())){
                                existingKeyConfiguration.put(k.getCell(), new ArrayList<>());
                            }
                            existingKeyConfiguration.get(k.getCell()).add(k.getType());
                        }
                    } else {
                        // The total key count is compared first, then each key's cell and type.
                        // For example, with reference {1:[10,11], 2:[12]} (3 keys), a terminal
                        // with keys (1,10), (1,11), (2,11) has the right count but fails because
                        // type 11 is not expected in cell 2.
                        int existingSize = 0;
                        for(Map.Entry<Integer, List<Integer>> entry: existingKeyConfiguration.entrySet()){
                            existingSize += entry.getValue().size();
                        }
                        if(merchantConfig.getKeys().size()!=existingSize){
                            throw new UCMSFileDataException("Merchant configurations are not equal: different number of keys");
                        }
                        for(UCMSKey k: merchantConfig.getKeys()){
                            if(!existingKeyConfiguration.containsKey(k.getCell())){
                                throw new UCMSFileDataException("Merchant configurations are not equal: cell #" + k.getCell() + " in " + merchantConfig.getTid());
                            }
                            if(!existingKeyConfiguration.get(k.getCell()).contains(k.getType())) {
                                throw new UCMSFileDataException("Merchant configurations are not equal: key types in cell #" + k.getCell() + " are not equal in " + merchantConfig.getTid());
                            }
                        }
                    }
                }
            }

            // Maps UCMS key type numbers to strings. Two keys may share a cell only when their
            // types map to equal strings here.
            Map<Integer, String> twoKeyTypes = keyDao.getTWOKeyTypes(adapter);

            for (UCMSTerminal terminal : configuration.getTerminals()) {

                // Checking cell indexes duplication
                boolean hasConflict = false;

                for (UCMSKey key : terminal.getKeys()) {
                    for (UCMSKey anotherKey : terminal.getKeys()) {
                        // The != check compares references, so a key is never matched against
                        // itself. Objects.equals lets two unmapped types (both null) share a cell.
                        if (key != anotherKey && key.getCell() == anotherKey.getCell()) {
                            // A key type missing from the map gives null, which is compared like
                            // any other value.
                            if (!Objects.equals(twoKeyTypes.get(key.getType()), twoKeyTypes.get(anotherKey.getType()))) {
                                hasConflict = true;
                                break;
                            }
                        }
                    }
                    if (hasConflict) {
                        break;
                    }
                }

                if (hasConflict) {
                    throw new UCMSFileDataException(String.format("Terminal %s has multiple keys for one cell.\n", terminal.getTid()));
                }

                // Holds the cells currently stored for this TID. Each cell used in the file is
                // removed below, and whatever remains is deleted afterwards.
                Set<Integer> deviceOccupiedCells = deviceDao.getDeviceTIDCellIndexes(adapter, deviceId, terminal.getTid());

                for (UCMSKey key : terminal.getKeys()) {

                    // Any UCMS type without a database counterpart aborts the whole import.
                    Long keyTypeId = deviceDao.lookupUCMSKeyType(adapter, key.getType());

                    if (keyTypeId == null) {
                        throw new UCMSFileDataException("No UCMS key with id " + key.getType() + " found in the database");
                    }

                    // A key is added only when none exists for this device, TID and type; existing
                    // keys are left as they are.
                    Long keyId = deviceDao.lookupDeviceKey(adapter, deviceId, terminal.getTid(), keyTypeId);
                    if (keyId == null) {
                        String msg = String.format(
                                "Adding new device key. Device S/N: %s, Device id: %d, TID: %s, UCMS key type: %d, database key type: %d",
                                configuration.getSerialNumber(), deviceId, terminal.getTid(), key.getType(), keyTypeId);
                        logger.info("{}", msg);
                        sb.append(msg).append('\n');
                        deviceDao.addNewDeviceKey(adapter, deviceId, terminal.getTid(), keyTypeId, key.getCell());
                        added++;
                    }

                    deviceOccupiedCells.remove(key.getCell());
                }

                // For example, stored cells {1, 2, 3} and a file using cells 1 and 2 leave cell 3,
                // which is removed.
                if (!deviceOccupiedCells.isEmpty()) {
                    for (int cellId : deviceOccupiedCells) {
                        String msg = String.format("Removing key entry from cell #%d for device #%d, TID %s", cellId, deviceId, terminal.getTid());
                        logger.info("{}", msg);
                        sb.append(msg).append('\n');
                        deviceDao.removeDeviceTIDCellIndex(adapter, deviceId, terminal.getTid(), cellId);
                    }
                }
            }

            // NEW becomes READY with the importing user recorded. READY devices keep their status.
            if(deviceStatus == DeviceStatus.NEW) {
                deviceDao.updateDeviceStatus(adapter, deviceId, DeviceStatus.READY, user);
                logger.info(String.format("Changing device[id=%d] status from NEW to READY", deviceId));
            } else if (deviceStatus == DeviceStatus.DELETED) {
                // For a DELETED device, each saved cell/TMK pair is bound to every stored TID
                // whose cell has no key yet. With 2 cells and 3 TIDs where the template TID is
                // already bound, this gives 4 bindings, each counted as updated.
                boolean hadBinds = false;
                Set<String> existingTIDs = deviceDao.getDeviceTIDs(adapter, deviceId);

                for(Map.Entry<Integer, Long> e: existingTMKLinks.entrySet()){
                    for(String tid: existingTIDs) {
                        if(keyDao.getDeviceKeyIdByCell(adapter, deviceId, tid, e.getKey()) == null) {
                            long tmkId = e.getValue();
                            String msg = String.format("Binding existing TMK #%d to device #%d, TID %s into cell #%d", tmkId, deviceId, tid, e.getKey());
                            logger.info("{}", msg);
                            sb.append(msg).append('\n');
                            keyDao.bindTMK(adapter, deviceId, tid, e.getKey(), e.getValue());
                            updated++;
                            hadBinds = true;
                        }
                    }
                }

                // The TMKs are set to READY only when at least one binding was made in this call.
                if(hadBinds) {
                    for(long tmkId: existingTMKLinks.values()) {
                        keyDao.updateTWOStatus(adapter, tmkId, TWOKeyStatus.READY);
                    }
                }
            }

            // Early returns and thrown exceptions never reach this commit.
            adapter.commit();

        } catch (JAXBException e) {
            throw new UCMSFileDataException("UCMS file format error", e);
        } catch (SQLException e) {
            throw new UCMSFileDataException("Database error", e);
        } finally {
            long end = System.currentTimeMillis();
            PerformanceLog.writePerformanceLog("MC.ConfigurationImport", end - start);
        }

        // Returns the count of new device keys as added and the count of TMK bindings as updated.
        return new OnlineFileImportResult(added, updated, sb.toString());
    }
}
