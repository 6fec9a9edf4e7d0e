/*
 * Serves the web layer's device operations: a paged device list with key and certificate details,
 * status changes that clean up a device's keys, Excel exports of filtered devices and of a
 * device's status log, and uploads of import files. Each database-backed method opens its own
 * DatabaseAdapter in try-with-resources and passes it to every DAO call it makes. Only
 * updateDeviceStatus commits explicitly. Exports build a header list and matching row lists for
 * the ExcelExporter. Uploads capture the user and file bytes, start a long operation and return
 * its id.
 */
package com.alterel.tm.kdh.web.service.impl;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.entity.host.FIID;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.keys.Device;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.keys.DeviceKey;
import com.alterel.tm.kdh.core.keys.KeyDAO;
import com.alterel.tm.kdh.core.mc.DeviceStatusLogEntry;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.mc.services.HostService;
import com.alterel.tm.kdh.core.mc.services.TMKService;
import com.alterel.tm.kdh.core.services.AppFeatureService;
import com.alterel.tm.kdh.core.services.FIIDService;
import com.alterel.tm.kdh.core.services.LongOperationService;
import com.alterel.tm.kdh.core.services.OnlineFileImporter;
import com.alterel.tm.kdh.core.user.User;
import com.alterel.tm.kdh.web.model.DeviceColumn;
import com.alterel.tm.kdh.web.model.DeviceStatusLogEntryJSON;
import com.alterel.tm.kdh.web.model.GetDeviceResponse;
import com.alterel.tm.kdh.web.model.NewDevice;
import com.alterel.tm.kdh.web.model.OperationIdResponse;
import com.alterel.tm.kdh.web.service.DeviceService;
import com.alterel.tm.kdh.web.service.ExcelExporter;
import com.alterel.tm.kdh.web.service.UserService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DeviceServiceImpl implements DeviceService {

    /**
     * Holds the DeviceDAO even though it is named like a service; each of its calls below takes
     * the adapter opened by the calling method.
     */
    private final DeviceDAO deviceService;
    private final KeyDAO keyDAO;
    private final ExcelExporter excelExporter;
    private final AppDatabaseManager databaseManager;
    private final HostService hostService;
    private final FIIDService fiidService;
    private final UserService userService;
    private final TMKService tmkService;
    /**
     * Three importers picked by bean qualifier. The dts importer serves device uploads, the ucms
     * importer serves both key uploads, and the two importer serves status uploads.
     */
    private final OnlineFileImporter dtsImporter;
    private final OnlineFileImporter ucmsImporter;
    private final OnlineFileImporter twoImporter;
    private final LongOperationService longOperationService;
    /**
     * Its host/FIID flag decides whether host and fiid columns can appear in the device export.
     */
    private final AppFeatureService appFeatureService;

    @Autowired
    public DeviceServiceImpl(DeviceDAO deviceService, KeyDAO keyDAO, TMKService tmkService, ExcelExporter excelExporter, AppDatabaseManager databaseManager, HostService hostService, FIIDService fiidService, UserService userService, @Qualifier("dtsImporter") OnlineFileImporter dtsImporter, @Qualifier("ucmsImporter") OnlineFileImporter ucmsImporter, @Qualifier("twoImporter") OnlineFileImporter twoImporter, LongOperationService longOperationService, @Qualifier("WebAppFeatures") AppFeatureService appFeatureService) {
        this.deviceService = deviceService;
        this.keyDAO = keyDAO;
        this.excelExporter = excelExporter;
        this.databaseManager = databaseManager;
        this.hostService = hostService;
        this.fiidService = fiidService;
        this.userService = userService;
        this.dtsImporter = dtsImporter;
        this.ucmsImporter = ucmsImporter;
        this.twoImporter = twoImporter;
        this.longOperationService = longOperationService;
        this.tmkService = tmkService;
        this.appFeatureService = appFeatureService;
    }

    @Override
    public GetDeviceResponse getDevices(Long hostId, Long fiidId, String serialNumber, DeviceStatus deviceStatus, Date timeAddedFrom, Date timeAddedTo, String vendor, String model, int page, int perPage) throws SQLException {
        // SimpleDateFormat is not thread-safe, so each call builds its own. Every date in the
        // response is rendered as text in this pattern.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        // Row offset of the first device on the page. For example, page 3 with perPage 20 gives
        // offset 40, so the page holds the 41st to 60th matches. Page 0 would give a negative
        // offset.
        int from = (page - 1) * perPage;

        List<NewDevice> response = new ArrayList<>();

        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            // Only this query is limited; the two counts below ignore paging.
            List<Device> devices = deviceService.getDevices(adapter, hostId, fiidId, serialNumber, deviceStatus, timeAddedFrom, timeAddedTo, vendor, model, new Limit(perPage, from));
            // filtered applies the same filters without the limit, so the client can compute the
            // page count. total passes all nulls and counts every device regardless of filters.
            int filtered = deviceService.countDevices(adapter, hostId, fiidId, serialNumber, deviceStatus, timeAddedFrom, timeAddedTo, vendor, model);
            int total = deviceService.countDevices(adapter, null, null, null, null, null, null, null, null);

            for (Device device : devices) {
                List<DeviceKey> deviceKeys = keyDAO.getDeviceKeys(adapter, device.getId());
                Device.Certificate certificate = device.getCertificateObject();

                List<NewDevice.Key> keys = new ArrayList<>();
                // Keeps at most one key per key index: the first one the DAO returns for an index
                // wins and later ones are skipped. For example, keys at indexes 1, 1, 2 give two
                // entries, the first index-1 key and the index-2 key.
                Set<Short> cells = new HashSet<Short>();
                for (DeviceKey deviceKey : deviceKeys) {
                    if (cells.contains(deviceKey.getKeyIndex())) {
                        continue;
                    }
                    keys.add(new NewDevice.Key(deviceKey.getKcvAsHex(), deviceKey.getKeyType(), deviceKey.getKeyIndex(), TMKStatus.fromCode(deviceKey.getKeyStatus()), deviceKey.getExternalId()));
                    cells.add(deviceKey.getKeyIndex());
                }

                NewDevice.Certificate certificateJSON = null;

                // A device without a certificate gets a null certificate in the response instead
                // of empty fields.
                if (certificate != null) {
                    certificateJSON = new NewDevice.Certificate(certificate.getSubject(), certificate.getIssuer(), certificate.getSerialNumber(), df.format(certificate.getValidFrom()), df.format(certificate.getValidTo()), certificate.getPublicKey(), certificate.getPublicKeyAlgorithm());
                }

                // timeAdded is formatted unconditionally; lastRequestTime may be null and then
                // stays null in the response.
                response.add(new NewDevice(device.getId(), device.getSerialNumber(), device.getVendor(), device.getModel(), certificateJSON, keys, df.format(device.getTimeAdded()), device.getLastRequestTime() == null ? null : df.format(device.getLastRequestTime()), device.getStatus(), device.getHostId(), device.getFiidId()));
            }

            return new GetDeviceResponse(response, filtered, total);
        }
    }

    @Override
    public void updateDeviceStatus(long deviceId, DeviceStatus deviceStatus) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            deviceService.updateDeviceStatus(adapter, deviceId, deviceStatus, userService.getCurrentUser());
            // Moving to READY or NEW retires every key the device has: each is set to EXPIRED /
            // LOADED through TMKService, which is not passed the adapter. Then all TMK bindings
            // are removed. Keys are listed before the unbind and delete steps, so each key is
            // marked first.
            if (deviceStatus == DeviceStatus.READY || deviceStatus == DeviceStatus.NEW) {
                List<DeviceKey> tmks = keyDAO.getDeviceKeys(adapter, deviceId);
                for (DeviceKey key: tmks) {
                    tmkService.updateTMK(key.getId(), TMKStatus.EXPIRED, TWOKeyStatus.LOADED, userService.getCurrentUser());
                }
                deviceService.unbindAllTMKs(adapter, deviceId);
            }
            // NEW goes one step further than READY and removes the device's keys entirely, after
            // they were marked and unbound above.
            if (deviceStatus == DeviceStatus.NEW) {
                deviceService.deleteAllKeys(adapter, deviceId);
            }
            // Nothing done through the adapter above is committed until here, so an exception in
            // an earlier step skips the commit.
            adapter.commit();
        }
    }

    @Override
    public byte[] exportToExcel(List<DeviceColumn> columns, Long hostId, Long fiidId, String serialNumber, DeviceStatus deviceStatus, Date timeAddedFrom, Date timeAddedTo, String vendor, String model) throws IOException, SQLException {
        ResourceBundle i18n = ResourceBundle.getBundle("messages/messages", LocaleContextHolder.getLocale());

        // A null or empty column list means the default set: every column except certificate, with
        // host and fiid added only when the host/FIID feature is on.
        List<DeviceColumn> columnsToExport = CollectionUtils.isEmpty(columns) ? null : columns;
        if (columnsToExport == null) {
            columnsToExport = new ArrayList<>();
            for (DeviceColumn column : DeviceColumn.values()) {
                if (column != DeviceColumn.certificate && (appFeatureService.isHostFiidSupported() || (column != DeviceColumn.host && column != DeviceColumn.fiid))) {
                    columnsToExport.add(column);
                }
            }
        }

        List<String> columnHeaders = new ArrayList<>();
        for (DeviceColumn column : DeviceColumn.values()) {
            // Headers follow enum order, the same fixed order as the row cells below. The
            // certificate never gets a header here, and no row cell is written for it either, so
            // asking for it changes nothing in the file.
            if (column != DeviceColumn.certificate && columnsToExport.contains(column) && (appFeatureService.isHostFiidSupported() || (column != DeviceColumn.host && column != DeviceColumn.fiid))) {
                columnHeaders.add(column.getLabel());
            }
        }

        // Host and FIID names are resolved from these id maps, so each device row costs no extra
        // lookup. The maps are filled from all hosts and FIIDs, not only those of the exported
        // devices.
        Map<Long, Host> hostMap = new HashMap<>();
        for (Host host : hostService.findAllHosts()) {
            hostMap.put(host.getId(), host);
        }

        Map<Long, FIID> fiidMap = new HashMap<>();
        for (FIID fiid : fiidService.findFIIDs()) {
            fiidMap.put(fiid.getId(), fiid);
        }

        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        List<NewDevice> devicesToExport = new ArrayList<>();
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            // A null limit returns every matching device.
            List<Device> devices = deviceService.getDevices(adapter, hostId, fiidId, serialNumber, deviceStatus, timeAddedFrom, timeAddedTo, vendor, model, null);

            for (Device device : devices) {
                List<DeviceKey> deviceKeys = keyDAO.getDeviceKeys(adapter, device.getId());

                List<NewDevice.Key> keys = new ArrayList<>();
                Set<Short> cells = new HashSet<Short>();
                for (DeviceKey deviceKey : deviceKeys) {
                    if (cells.contains(deviceKey.getKeyIndex())) {
                        continue;
                    }
                    keys.add(new NewDevice.Key(deviceKey.getKcvAsHex(), deviceKey.getKeyType(), deviceKey.getKeyIndex(), TMKStatus.fromCode(deviceKey.getKeyStatus()), deviceKey.getExternalId()));
                    cells.add(deviceKey.getKeyIndex());
                }


                // The certificate is passed as null because no export cell uses it; keys are
                // deduplicated by index exactly as in getDevices.
                devicesToExport.add(new NewDevice(device.getId(), device.getSerialNumber(), device.getVendor(), device.getModel(), null, keys, df.format(device.getTimeAdded()), device.getLastRequestTime() == null ? null : df.format(device.getLastRequestTime()), device.getStatus(), device.getHostId(), device.getFiidId()));
            }
        }

        // Row cells are appended in a fixed order: host, fiid, sn, status, keys, timeAdded,
        // lastRequest, vendor, model. The order of the caller's column list is not used; the
        // headers above are built in this same order.
        List<List<Object>> values = new ArrayList<>(devicesToExport.size());
        for (NewDevice device : devicesToExport) {
            List<Object> list = new ArrayList<>();
            // Host and fiid cells are added only when the feature is on. A caller that asks for
            // host or fiid while it is off gets neither those headers nor cells for them.
            if (appFeatureService.isHostFiidSupported() && columnsToExport.contains(DeviceColumn.host)) {
                if (device.getHostId() != null) {
                    // Assumes every host id on a device is present in hostMap; a device without a
                    // host gets an empty cell so the columns stay aligned.
                    list.add(hostMap.get(device.getHostId()).getHostName());
                } else {
                    list.add("");
                }
            }
            if (appFeatureService.isHostFiidSupported() && columnsToExport.contains(DeviceColumn.fiid)) {
                if (device.getFiidId() != null) {
                    list.add(fiidMap.get(device.getFiidId()).getName());
                } else {
                    list.add("");
                }
            }
            if (columnsToExport.contains(DeviceColumn.sn)) {
                list.add(device.getSerialNumber());
            }
            if (columnsToExport.contains(DeviceColumn.status)) {
                // The status label comes from the messages bundle under devices.statuses plus the
                // enum name, e.g. devices.statuses.READY. A missing key makes
                // ResourceBundle.getString throw MissingResourceException.
                list.add(i18n.getString("devices.statuses." + device.getStatus().name()));
            }
            if (columnsToExport.contains(DeviceColumn.keys)) {
                List<String> keys = new ArrayList<>();
                for (NewDevice.Key key : device.getKeys()) {
                    // Each key becomes text such as TYPE(Status: EXPIRED, Key id: -, KCV: ABC123),
                    // where a blank id or KCV shows as a dash. All of a device's keys are joined
                    // with comma and space into one cell.
                    StringBuilder keyStringBuilder = new StringBuilder(key.getKeyType());
                    keyStringBuilder.append("(");
                    keyStringBuilder.append("Status: ");
                    keyStringBuilder.append(key.getStatus().name());
                    keyStringBuilder.append(", ");
                    keyStringBuilder.append("Key id: ");
                    if (StringUtils.isNotBlank(key.getKeyId())) {
                        keyStringBuilder.append(key.getKeyId());
                    } else {
                        keyStringBuilder.append("-");
                    }
                    keyStringBuilder.append(", ");
                    keyStringBuilder.append("KCV: ");
                    if (StringUtils.isNotBlank(key.getKcv())) {
                        keyStringBuilder.append(key.getKcv());
                    } else {
                        keyStringBuilder.append("-");
                    }
                    keyStringBuilder.append(")");

                    keys.add(keyStringBuilder.toString());
                }
                list.add(StringUtils.join(keys, ", "));
            }
            if (columnsToExport.contains(DeviceColumn.timeAdded)) {
                // Both time cells hold text already formatted above. A null last-request value
                // becomes an empty cell in the exporter.
                list.add(device.getTimeAdded());
            }
            if (columnsToExport.contains(DeviceColumn.lastRequest)) {
                list.add(device.getLastRequest());
            }
            if (columnsToExport.contains(DeviceColumn.vendor)) {
                list.add(device.getVendor());
            }
            if (columnsToExport.contains(DeviceColumn.model)) {
                list.add(device.getModel());
            }
            values.add(list);
        }

        return excelExporter.export(columnHeaders, values);
    }

    @Override
    public List<DeviceStatusLogEntryJSON> getStatusLog(long id) throws SQLException {
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            List<DeviceStatusLogEntry> entries = deviceService.getStatusLog(adapter, id);
            List<DeviceStatusLogEntryJSON> response = new ArrayList<>(entries.size());
            ResourceBundle i18n = ResourceBundle.getBundle("messages/messages", LocaleContextHolder.getLocale());
            for (DeviceStatusLogEntry entry : entries) {
                response.add(new DeviceStatusLogEntryJSON(entry.getId(), entry.getDeviceId(), i18n.getString("devices.statuses." + entry.getOldStatus().name()), i18n.getString("devices.statuses." + entry.getNewStatus().name()), entry.getChangeTime(), entry.getChangedBy()));
            }
            return response;
        }
    }

    @Override
    public byte[] exportStatusLog(long id) throws SQLException, IOException {
        List<DeviceStatusLogEntry> entries;
        try (DatabaseAdapter adapter = databaseManager.openConnection()) {
            // The connection is closed as soon as the entries are read; the spreadsheet is built
            // without holding it.
            entries = deviceService.getStatusLog(adapter, id);
        }

        ResourceBundle i18n = ResourceBundle.getBundle("messages/messages", LocaleContextHolder.getLocale());
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        List<String> columnHeaders = Arrays.asList("Old status", "New status", "Change time", "Changed by");

        List<List<Object>> values = new ArrayList<>();
        for (DeviceStatusLogEntry entry : entries) {
            List<Object> list = new ArrayList<>();
            list.add(i18n.getString("devices.statuses." + entry.getOldStatus().name()));
            list.add(i18n.getString("devices.statuses." + entry.getNewStatus().name()));
            list.add(df.format(entry.getChangeTime()));
            // A blank or missing changedBy shows as three dashes.
            list.add(StringUtils.defaultIfBlank(entry.getChangedBy(), "---"));

            values.add(list);
        }

        return excelExporter.export(columnHeaders, values);
    }

    @Override
    public OperationIdResponse uploadDevices(final MultipartFile multipartFile) {
        try {
            final User user = userService.getCurrentUser();
            // The import runs later in a background operation, so the user is captured now, while
            // the request context still exists. The upload's content is read now as well, since
            // the multipart file may be gone when the task runs.
            final byte[] content = multipartFile.getBytes();
            int opertationId = longOperationService.startOperation(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    try (InputStream is = new ByteArrayInputStream(content)) {
                        return dtsImporter.importFile(is, user);
                    }
                }
            });
            return new OperationIdResponse(opertationId);
        } catch (SQLException | IOException e) {
            throw new IllegalArgumentException("Internal server error", e);
        }
    }

    @Override
    public OperationIdResponse uploadDeviceKeys(final MultipartFile multipartFile) {
        try {
            final User user = userService.getCurrentUser();
            final byte[] content = multipartFile.getBytes();
            int operationId = longOperationService.startOperation(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    try (InputStream is = new ByteArrayInputStream(content)){
                        return ucmsImporter.importFile(is, user);
                    }
                }
            });
            return new OperationIdResponse(operationId);
        } catch (SQLException | IOException e) {
            throw new IllegalArgumentException("Internal server error", e);
        }
    }

    @Override
    public OperationIdResponse uploadDeviceStatuses(final MultipartFile multipartFile) {
        try {
            final User user = userService.getCurrentUser();
            final byte[] content = multipartFile.getBytes();
            int operationId = longOperationService.startOperation(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    try (InputStream is = new ByteArrayInputStream(content)){
                        return twoImporter.importFile(is, user);
                    }
                }
            });
            return new OperationIdResponse(operationId);
        } catch (SQLException | IOException e) {
            throw new IllegalArgumentException("Internal server error", e);
        }
    }

    @Override
    public void uploadDeviceKeysFromUCMS(byte[] deviceKeys, User user) throws Exception {
        try (InputStream is = new ByteArrayInputStream(deviceKeys)){
            ucmsImporter.importFile(is, user);
        } catch (SQLException e) {
            throw new IllegalArgumentException("Internal server error", e);
        }
    }

}
