/*
 * Reads and writes devices, their key cells, terminal master keys, zone master keys and the device
 * status log, all through a DatabaseAdapter the caller passes into each call. Lookup methods
 * return the id of the first matching row, or null when nothing matches. Status changes go through
 * updateDeviceStatus, which writes a status_log_devices row before changing the device;
 * getStatusLog reads those rows back. countDevices builds its optional filters with
 * generateGetCountDevicesRestriction and adds a join to fiids only when a host filter is given.
 */
package com.alterel.tm.kdh.impl.dao;

import com.alterel.tm.dba.core.AggregateColumn;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.JoinCondition;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Order;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.keys.Algorithm;
import com.alterel.tm.kdh.core.keys.DeviceDAO;
import com.alterel.tm.kdh.core.keys.LMKKeyFormat;
import com.alterel.tm.kdh.core.mc.DeviceStatusLogEntry;
import com.alterel.tm.kdh.core.user.User;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Declares no instance fields, so each call depends only on its arguments and on the adapter it is
 * given.
 */
public abstract class BaseDeviceDaoImpl implements DeviceDAO, DbConstants {

    /**
     * Matches the fiid name exactly, with no ordering or limit, so if names repeat, the first row
     * the adapter returns decides the id. All columns are fetched although only the id is used.
     */
    @Override
    public Long lookupFiidId(DatabaseAdapter adapter, String fiidName) throws SQLException {
        List<ColumnValues> list = adapter.search(
                "fiids", new Restriction(new ColumnRef("name"), fiidName, Restriction.Type.eq), null, null
        );
        if (!list.isEmpty()) {
            return list.get(0).getId();
        }
        return null;
    }

    /**
     * Fetches only the id column; returns null for an unknown serial number.
     */
    @Override
    public Long lookupDeviceId(DatabaseAdapter adapter, String serialNumber) throws SQLException {
        List<ColumnValues> list = adapter.search("devices", new Restriction(new ColumnRef("serial_number"), serialNumber, Restriction.Type.eq), null, null, ColumnRef.onlyId());
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0).getId();
    }

    /**
     * Sets time_added to the current time. deviceStatus must not be null because its code is read;
     * a null fiidId is passed through to the insert as is. Returns the value that adapter.insert
     * returns.
     */
    @Override
    public long addNewDevice(DatabaseAdapter adapter, String serialNumber, Long fiidId, DeviceStatus deviceStatus) throws SQLException {
        return adapter.insert("devices",
                new ColumnValues(
                        "serial_number", serialNumber,
                        "fiid_id", fiidId,
                        "status", deviceStatus.getCode(),
                        "time_added", new java.sql.Timestamp(new Date().getTime())
                )
        );
    }

    /**
     * Turns a numeric UCMS type into the id of the key_types row whose ucms column equals it.
     */
    @Override
    public Long lookupUCMSKeyType(DatabaseAdapter adapter, int typeId) throws SQLException {


        List<ColumnValues> list = adapter.search("key_types", new Restriction(new ColumnRef("ucms"), typeId, Restriction.Type.eq), null, null, ColumnRef.onlyId());
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0).getId();
    }


    /**
     * A row is found only when device, tid and key type all match.
     */
    @Override
    public Long lookupDeviceKey(DatabaseAdapter adapter, long deviceId, String tid, long keyTypeId) throws SQLException {
        List<ColumnValues> list = adapter.search("device_keys",
                Condition.and(
                    new Restriction(new ColumnRef("device_id"), deviceId, Restriction.Type.eq),
                    new Restriction(new ColumnRef("tid"), tid, Restriction.Type.eq),
                    new Restriction(new ColumnRef("key_type_id"), keyTypeId, Restriction.Type.eq)
                ), null, null, ColumnRef.onlyId());
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0).getId();
    }

    /**
     * Makes no check for an existing row; lookupDeviceKey finds one by device, tid and key type.
     * cellId is stored in the cell_index column.
     */
    @Override
    public long addNewDeviceKey(DatabaseAdapter adapter, long deviceId, String tid, long keyTypeId, int cellId) throws SQLException {
        return adapter.insert("device_keys",
                new ColumnValues(
                        "device_id", deviceId,
                        "key_type_id", keyTypeId,
                        "tid", tid,
                        "cell_index", cellId
                )
        );
    }

    /**
     * Overwrites both the certificate and the KDH key identifier of the device.
     */
    @Override
    public void updateDeviceCertificate(DatabaseAdapter adapter, Long deviceId, byte[] encoded, String kdhSubjectKeyIdentifier) throws SQLException {
        adapter.update("devices", deviceId,
                new ColumnValues(
                        "certificate", encoded,
                        "kdh_key_id", kdhSubjectKeyIdentifier
                )
        );
    }

    /**
     * reqTime must not be null, since it is turned into a Timestamp.
     */
    @Override
    public void updateDeviceInfo(DatabaseAdapter adapter, Long deviceId, String vendor, String model, Date reqTime) throws SQLException {
        adapter.update("devices", deviceId,
                new ColumnValues(
                        "vendor", vendor,
                        "model", model,
                        "last_request_time", new Timestamp(reqTime.getTime())
                )
        );
    }

    /**
     * Aggregates this device's device_keys rows over the tid column and collects each tid into a
     * set, so any repeats collapse. A device with no keys gives an empty set.
     */
    @Override
    public Set<String> getDeviceTIDs(DatabaseAdapter adapter, long deviceId) throws SQLException {
        Set<String> result = new HashSet<>();

        List<ColumnValues> cvList = adapter.aggregate("device_keys",
                Restriction.equal("device_id", deviceId),
                null, Arrays.asList(new AggregateColumn(new ColumnRef("tid"))), ColumnRef.asList("tid"));

        for ( ColumnValues cv : cvList ) {
            result.add((String)cv.getColumnValue("tid"));
        }

        return result;
    }


    /**
     * Returns the cell indexes used by one tid of a device, or an empty set. Each value is cast to
     * Integer.
     */
    @Override
    public Set<Integer> getDeviceTIDCellIndexes(DatabaseAdapter adapter, long deviceId, String tid) throws SQLException {
        Set<Integer> result = new HashSet<>();

        List<ColumnValues> cvList = adapter.search("device_keys",
                Condition.and(
                    Restriction.equal("device_id", deviceId),
                    Restriction.equal("tid", tid)
                    ), null, null, ColumnRef.asList("cell_index"));

        for ( ColumnValues cv : cvList ) {
            result.add((Integer)cv.getColumnValue("cell_index"));
        }

        return result;
    }
    
    /**
     * Removes only the row that matches device, tid and cell index together; nothing happens if no
     * row matches.
     */
    @Override
    public void removeDeviceTIDCellIndex(DatabaseAdapter adapter, long deviceId, String tid, int cellId) throws SQLException {
        adapter.delete("device_keys",
                Condition.and(
                        Restriction.equal("device_id", deviceId),
                        Restriction.equal("tid", tid),
                        Restriction.equal("cell_index", cellId)
                ));
    }

    /**
     * Removes every key row of the device, across all of its tids.
     */
    @Override
    public void deleteAllKeys(DatabaseAdapter adapter, long deviceId) throws SQLException {
        adapter.delete("device_keys", Restriction.equal("device_id", deviceId));
    }

    /**
     * Clears tmk_id on every key row of the device. The rows, with their tids and cell indexes,
     * are kept.
     */
    @Override
    public void unbindAllTMKs(DatabaseAdapter adapter, long deviceId) throws SQLException {
        adapter.update("device_keys",
                Restriction.equal("device_id", deviceId),
                new ColumnValues("tmk_id", null));

    }

    /**
     * Inner-joins device_keys to key_types on key_type_id equal to key_types.__id__ and reads the
     * "two" column of the first row for this device and cell. A cell whose key type row is missing
     * is dropped by the inner join. With no ordering, if the same cell index exists under several
     * tids, which row wins is not fixed. Returns null when nothing matches.
     */
    @Override
    public String getKeyCellTWOKeyType(DatabaseAdapter adapter, long deviceId, int cellIndex) throws SQLException {
        List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins("device_keys",
                Arrays.asList(
                        new JoinCondition(JoinCondition.Type.inner, "key_types",
                                Restriction.equal(
                                    new ColumnRef("device_keys", "key_type_id"),
                                    new ColumnRef("key_types", "__id__")
                                )
                        )), ColumnRef.asTableList("key_types", "two"),
                Condition.and(
                    Restriction.equal(new ColumnRef("device_keys", "device_id"), deviceId),
                    Restriction.equal(new ColumnRef("device_keys", "cell_index"), cellIndex)
                ), null, new Limit(1));
        
        if ( cvList.isEmpty() ) {
            return null;
        }
        return (String)cvList.get(0).getColumnValue("key_types", "two");        
    }


    /**
     * Same join and limit as getKeyCellTWOKeyType, but reads the dla column.
     */
    @Override
    public String getKeyCellDLAKeyType(DatabaseAdapter adapter, Long deviceId, int cellIndex) throws SQLException{
        List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins("device_keys",
                Arrays.asList(
                        new JoinCondition(JoinCondition.Type.inner, "key_types",
                                Restriction.equal(
                                        new ColumnRef("device_keys", "key_type_id"),
                                        new ColumnRef("key_types", "__id__")
                                )
                        )), ColumnRef.asTableList("key_types", "dla"),
                Condition.and(
                        Restriction.equal(new ColumnRef("device_keys", "device_id"), deviceId),
                        Restriction.equal(new ColumnRef("device_keys", "cell_index"), cellIndex)
                ), null, new Limit(1));

        if ( cvList.isEmpty() ) {
            return null;
        }
        return (String)cvList.get(0).getColumnValue("key_types", "dla");
    }

    /**
     * Same join as the other key-cell methods, reading the ucms column. Because of Limit(1), the
     * list holds at most one element, and it is empty rather than null when nothing matches. A
     * null ucms value is added as null.
     */
    @Override
    public List<Integer> getKeyCellUCMSKeyType(DatabaseAdapter adapter, Long deviceId, int cellIndex) throws SQLException{
        List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins("device_keys",
                Arrays.asList(
                        new JoinCondition(JoinCondition.Type.inner, "key_types",
                                Restriction.equal(
                                        new ColumnRef("device_keys", "key_type_id"),
                                        new ColumnRef("key_types", "__id__")
                                )
                        )), ColumnRef.asTableList("key_types", "ucms"),
                Condition.and(
                        Restriction.equal(new ColumnRef("device_keys", "device_id"), deviceId),
                        Restriction.equal(new ColumnRef("device_keys", "cell_index"), cellIndex)
                ), null, new Limit(1));
        List<Integer> keyTypes = new ArrayList<>();
        for (MultiTablesColumnValues cv : cvList) {
            keyTypes.add((Integer) cv.getColumnValue("key_types", "ucms"));
        }
        return keyTypes;
    }

    @Override
    public Short getKeyTypeLevel(DatabaseAdapter adapter, String dlaKeyType) throws SQLException{
        // The DLA type is upper-cased before matching, so "abc" finds a row stored as "ABC".
        // dlaKeyType must not be null.
        List<ColumnValues> cv = adapter.search("key_types", Restriction.equal("dla", dlaKeyType.toUpperCase()), null, null, ColumnRef.asList("level"));

        if (cv.isEmpty()) {
            return null;
        }
        // The integer level is narrowed to short. A value outside the short range wraps, for
        // example 40000 becomes 40000 - 65536 = -25536.
        return (short) ((Integer) cv.get(0).getColumnValue("level")).intValue();
    }

    /**
     * Throws IllegalArgumentException for an unknown device, while updateDeviceStatus quietly
     * returns in that case.
     */
    @Override
    public DeviceStatus getDeviceStatus(DatabaseAdapter adapter, long deviceId) throws SQLException {
        ColumnValues cv = adapter.getById("devices", deviceId, ColumnRef.asList("status"));
        if (cv == null) {
            throw new IllegalArgumentException("Device " + deviceId + " not found");
        }

        return DeviceStatus.fromCode((Integer)cv.getColumnValue("status"));
    }

    @Override
    public void updateDeviceStatus(DatabaseAdapter adapter, long deviceId, DeviceStatus newStatus, User user) throws SQLException {
        // Reads the current status first so that the log row can record it as old_status.
        ColumnValues cv = adapter.getById("devices", deviceId, ColumnRef.asList("status"));

        if (cv == null) {
            // An unknown device is ignored: nothing is logged and nothing is updated.
            return;
        }

        DeviceStatus oldStatus = DeviceStatus.fromCode((Integer)cv.getColumnValue("status"));
        // Setting the same status again writes nothing, so the log holds only real changes.
        if (oldStatus == newStatus) {
            return;
        }

        // The log row is written before the status itself, with the current time and the user's
        // login, or null when no user is given.
        adapter.insert("status_log_devices",
                new ColumnValues(
                        "device_id", deviceId,
                        "old_status", oldStatus.getCode(),
                        "new_status", newStatus.getCode(),
                        "change_time", new Timestamp(new Date().getTime()),
                        "changed_by", user == null ? null : user.getLogin()
                )
        );

        adapter.update("devices", deviceId, new ColumnValues("status", newStatus.getCode()));
    }


    /**
     * The fiids join is added only when hostId is set, because only the host filter refers to
     * fiids.host_id. Without any filters, the condition is null and all devices are counted.
     */
    public int countDevices(DatabaseAdapter adapter, Long hostId, Long fiidId, String serialNumber, DeviceStatus deviceStatus, Date timeAddedFrom, Date timeAddedTo, String vendor, String model) throws SQLException{
        List<JoinCondition> joins = null;
        if ( hostId != null ) {
            joins = Arrays.asList(
                    new JoinCondition(JoinCondition.Type.inner, "fiids",
                            Restriction.equal(
                                    new ColumnRef("devices", "fiid_id"),
                                    new ColumnRef("fiids", "__id__")
                            )
                    ));
        }

        List<MultiTablesColumnValues> cvList = adapter.aggregate("devices",
                joins, generateGetCountDevicesRestriction(hostId, fiidId, serialNumber, deviceStatus, timeAddedFrom, timeAddedTo, vendor, model),
                null, Arrays.asList(AggregateColumn.count("devices", "cnt")), null);

        // An empty aggregate result counts as zero. Otherwise the count is read as a Number, so
        // any numeric type the adapter returns is accepted.
        if (cvList.isEmpty()) {
            return 0;
        }
        return ((Number)cvList.get(0).getColumnValue("devices", "cnt")).intValue();
    }

    /**
     * Each non-null argument adds one condition, and the conditions are joined with AND. Returns
     * null when every argument is null. It is protected, so subclasses can call or override it.
     */
    protected Condition generateGetCountDevicesRestriction(Long hostId, Long fiidId, String serialNumber,
                                                           DeviceStatus deviceStatus, Date timeAddedFrom, Date timeAddedTo, String vendor, String model){
        List<Condition> conditions = new ArrayList<>();
        if (hostId != null) {
            conditions.add(Restriction.equal(new ColumnRef("fiids", "host_id"), hostId));
        }
        if (fiidId != null) {
            conditions.add(Restriction.equal(new ColumnRef("devices", "fiid_id"), fiidId));
        }
        if (serialNumber != null) {
            // A value that already contains % is used as the pattern as is. Otherwise % is
            // appended for a prefix match, so "AB12" becomes "AB12%". Vendor and model below
            // follow the same rule.
            conditions.add(Restriction.like(new ColumnRef("devices", "serial_number"), serialNumber.contains("%") ? serialNumber : serialNumber + "%"));
        }
        if (deviceStatus != null) {
            conditions.add(Restriction.equal(new ColumnRef("devices", "status"), deviceStatus.getCode()));
        }
        if (timeAddedFrom != null) {
            conditions.add(Restriction.greaterOrEqual(new ColumnRef("devices", "time_added"), timeAddedFrom));
        }
        if (timeAddedTo != null) {
            // Adds 24 hours and compares with less-or-equal, so a value at midnight covers that
            // whole day. This also includes rows stamped exactly at the next midnight.
            Date timeAddedToEndDay = DateUtils.addHours(timeAddedTo, 24);
            conditions.add(Restriction.lessOrEqual(new ColumnRef("devices", "time_added"), timeAddedToEndDay));
        }
        if (vendor != null) {
            conditions.add(Restriction.like(new ColumnRef("devices", "vendor"), vendor.contains("%") ? vendor : vendor + "%"));
        }
        if (model != null) {
            conditions.add(Restriction.like(new ColumnRef("devices", "model"), model.contains("%") ? model : model + "%"));
        }

        if (conditions.isEmpty()) {
            return null;
        }
        return Restriction.and(conditions.toArray(new Condition[conditions.size()]));
    }

    @Override
    public byte[] getDeviceCertificateBytes(DatabaseAdapter adapter, Long deviceId) throws SQLException{
        // Returns null both for an unknown device and for a device that has no stored certificate.
        ColumnValues cv = adapter.getById("devices", deviceId, ColumnRef.asList("certificate"));
        if (cv == null) {
            return null;
        }
        return (byte[])cv.getColumnValue("certificate");
    }

    /**
     * Stores the LMK format and the algorithm by their enum names, so neither may be null.
     * createTime is passed to the insert unconverted.
     */
    @Override
    public long addNewTMK(DatabaseAdapter adapter, long hostId, String keyId, byte[] keyCryptogram, String kcv,
                          String keyType, Long zmkId, Date createTime, LMKKeyFormat lmkKeyFormat, Algorithm algorithm) throws SQLException{
        return adapter.insert("tmks",
                new ColumnValues(
                        "host_id", hostId,
                        "key_id", keyId,
                        "cryptogramm", keyCryptogram,
                        "kcv", kcv,
                        "key_type", keyType,
                        "zmk_id", zmkId,
                        "create_time", createTime,
                        "lmk_format", lmkKeyFormat.name(),
                        "algorithm", algorithm.name()
                )
        );
    }

    /**
     * Matches key_id exactly; the first row found gives the id.
     */
    @Override
    public Long lookupTMK(DatabaseAdapter adapter, String keyId) throws IllegalArgumentException, SQLException {
        List<ColumnValues> list = adapter.search("tmks", new Restriction(new ColumnRef("key_id"), keyId, Restriction.Type.eq), null, null);
        if (!list.isEmpty()) {
            return list.get(0).getId();
        }
        return null;
    }

    @Override
    public Long lookupTMKByKCV(DatabaseAdapter adapter, String kcv) throws SQLException {
        // The KCV is upper-cased before an exact match, so a lowercase argument finds a row stored
        // in uppercase. kcv must not be null.
        List<ColumnValues> list = adapter.search("tmks", new Restriction(new ColumnRef("kcv"), kcv.toUpperCase(), Restriction.Type.eq), null, null);
        if (!list.isEmpty()) {
            return list.get(0).getId();
        }
        return null;
    }

    @Override
    public Long lookupZMKId(DatabaseAdapter adapter, long hostId, Date earlierThan, LMKKeyFormat lmkKeyFormat) throws SQLException {
        Restriction restriction;
        // VARIANT and X9_17 formats require the cryptogramm column to be filled; any other format
        // requires cryptogramm_keyblock.
        if (LMKKeyFormat.VARIANT == lmkKeyFormat || LMKKeyFormat.X9_17 == lmkKeyFormat) {
            restriction = Restriction.isNotNull("cryptogramm");
        } else {
            restriction = Restriction.isNotNull("cryptogramm_keyblock");
        }
        // Keeps the host's LOADED ZMKs created no later than earlierThan, sorts them newest first
        // and takes one row. The result is the most recent usable ZMK, or null when none is found.
        List<ColumnValues> list = adapter.search("zmks", Condition.and(
                Restriction.equal("ref_host_id", hostId),
                Restriction.lessOrEqual("create_time", new Timestamp(earlierThan.getTime())),
                Restriction.equal("status", ZMKStatus.LOADED.getCode()),
                restriction
        ),
        Order.asList(new Order("create_time", Order.Type.desc)),
        new Limit(1));

        if (!list.isEmpty()) {
            return list.get(0).getId();
        }
        return null;
    }

    /**
     * Returns the device's log entries in descending __id__ order. Numeric columns are read as
     * Number before conversion, and status codes are mapped back through DeviceStatus.fromCode.
     */
    public List<DeviceStatusLogEntry> getStatusLog(DatabaseAdapter adapter, long id) throws SQLException {
        List<ColumnValues> cvList = adapter.search("status_log_devices", Restriction.equal("device_id", id),
                Order.asList(new Order("__id__", Order.Type.desc)), null);

        List<DeviceStatusLogEntry> entries = new ArrayList<>();
        for (ColumnValues cv : cvList) {
            entries.add(new DeviceStatusLogEntry(cv.getId(), ((Number)cv.getColumnValue("device_id")).longValue(),
                    DeviceStatus.fromCode(((Number)cv.getColumnValue("old_status")).intValue()),
                    DeviceStatus.fromCode(((Number)cv.getColumnValue("new_status")).intValue()),
                    (Date) cv.getColumnValue("change_time"),
                    (String) cv.getColumnValue("changed_by")));
        }

        return entries;
    }

    /**
     * Filters zmks only on status LOADED and returns the ids of all such rows. It returns null,
     * not an empty collection, when there are none.
     */
    @Override
    public Collection<Long> getDeviceZMKIds(DatabaseAdapter adapter, long deviceId) throws SQLException {
        List<ColumnValues> cvList = adapter.search("zmks",
                Condition.and(Restriction.equal("status", ZMKStatus.LOADED.getCode())),
                null, null, ColumnRef.asList("__id__"));
        if (cvList.isEmpty()) {
            return null;
        }

        return cvList.stream().map(ColumnValues::getId).collect(Collectors.toList());
    }


    /**
     * Overwrites the session_key column of the device with keyData.
     */
    @Override
    public void updateDeviceSessionKey(DatabaseAdapter adapter, long deviceId, byte[] keyData) throws SQLException {
        adapter.update("devices", deviceId, new ColumnValues("session_key", keyData));
    }


    /**
     * Returns null both for an unknown device and for a device with no stored session key.
     */
    @Override
    public byte[] getDeviceSessionKey(DatabaseAdapter adapter, long deviceId) throws SQLException {
        ColumnValues cv = adapter.getById("devices", deviceId, ColumnRef.asList("session_key"));
        if( cv == null ) {
            return null;
        }
        return (byte[])cv.getColumnValue("session_key");
    }

}
