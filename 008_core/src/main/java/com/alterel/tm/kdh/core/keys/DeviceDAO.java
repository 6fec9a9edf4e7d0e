/*
 * Declares the persistence operations for devices and the data attached to them. Every method
 * takes the DatabaseAdapter to run against and may throw SQLException. The methods cover filtered
 * listing and counting of devices, status changes with a status log, key and TID-cell lookups and
 * removal, ZMK and TMK lookup and insertion, device registration, and storage of a device's
 * certificate, info and session key. Lookups return boxed values, which leaves room for null,
 * while the add methods return a primitive id.
 */
package com.alterel.tm.kdh.core.keys;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.mc.DeviceStatusLogEntry;
import com.alterel.tm.kdh.core.user.User;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface DeviceDAO {

    /**
     * Takes the same filters as countDevices, with Limit added only here; keep the two filter
     * lists in step, or page contents and totals will describe different sets.
     */
    List<Device> getDevices(DatabaseAdapter adapter, Long fiidId, Long hostId, String serialNumber, DeviceStatus status,
            Date dateFrom, Date dateTo, String vendor, String model, Limit limit) throws SQLException;

    int countDevices(DatabaseAdapter adapter, Long fiidId, Long hostId, String serialNumber, DeviceStatus status,
            Date dateFrom, Date dateTo, String vendor, String model) throws SQLException;

    /**
     * Takes the acting User together with the new status; getStatusLog and getDeviceStatus read
     * status back for the same device id.
     */
    void updateDeviceStatus(DatabaseAdapter adapter, long deviceId, DeviceStatus status, User user) throws SQLException;

    List<DeviceStatusLogEntry> getStatusLog(DatabaseAdapter adapter, long deviceId) throws SQLException;

    DeviceStatus getDeviceStatus(DatabaseAdapter adapter, long deviceId) throws SQLException;

    void deleteAllKeys(DatabaseAdapter adapter, long deviceId) throws SQLException;

    void unbindAllTMKs(DatabaseAdapter adapter, long deviceId) throws SQLException;

    /**
     * Cell indexes come back as a Set, so an index bound more than once under a tid appears only
     * once.
     */
    Set<Integer> getDeviceTIDCellIndexes(DatabaseAdapter adapter, long deviceId, String tid) throws SQLException;

    Long lookupUCMSKeyType(DatabaseAdapter adapter, int ucmsKeyTypeId) throws SQLException;

    /**
     * The key is identified by device, key name and ZMK id together; addNewDeviceKey takes the
     * same three values plus an initial status.
     */
    Long lookupDeviceKey(DatabaseAdapter adapter, long deviceId, String keyName, long zmkId) throws SQLException;

    long addNewDeviceKey(DatabaseAdapter adapter, long deviceId, final String keyName, final long zmkId,
            int keyStatus) throws SQLException;

    void removeDeviceTIDCellIndex(DatabaseAdapter adapter, long deviceId, String tid, int cellIndex) throws SQLException;

    Set<String> getDeviceTIDs(DatabaseAdapter adapter, long deviceId) throws SQLException;

    List<Integer> getKeyCellUCMSKeyType(DatabaseAdapter adapter, Long deviceKeyId, int cellIndex) throws SQLException;

    Long lookupDeviceId(DatabaseAdapter jdbcAdapter, String deviceSerialNumber) throws SQLException;

    Long lookupFiidId(DatabaseAdapter jdbcAdapter, String string) throws SQLException;

    long getDeviceHostId(DatabaseAdapter jdbcAdapter, long deviceId) throws SQLException;

    /**
     * Selects a ZMK by host, a starting date and the LMK format, so the same host can give
     * different ids for different formats.
     */
    Long lookupZMKId(DatabaseAdapter jdbcAdapter, long hostId, Date fromDate, final LMKKeyFormat lmkKeyFormat)
            throws SQLException;

    /**
     * Besides SQLException it declares IllegalArgumentException, which lookupTMKByKCV, which also
     * takes a KCV string, does not.
     */
    Long lookupTMK(DatabaseAdapter jdbcAdapter, String kcv) throws IllegalArgumentException, SQLException;

    Long lookupTMKByKCV(DatabaseAdapter jdbcAdapter, String kcvStr) throws SQLException;

    /**
     * Records the TMK's cryptogram bytes, KCV string, LMK, variant, creation time, LMKKeyFormat
     * and Algorithm under the storage host, and returns the new id.
     */
    long addNewTMK(DatabaseAdapter jdbcAdapter, long storageHostId, String tmkName, byte[] cryptogramm, String kcvStr,
            String lmk, Long variantId, Date createdTimestamp, LMKKeyFormat lmkKeyFormat, Algorithm algorithm)
            throws SQLException;

    long addNewDevice(DatabaseAdapter jdbcAdapter, String deviceSerialNumber, Long fiidId, DeviceStatus status)
            throws SQLException;

    void updateDeviceCertificate(DatabaseAdapter jdbcAdapter, Long deviceId, byte[] certificate, String vendor)
            throws SQLException;

    void updateDeviceInfo(DatabaseAdapter jdbcAdapter, Long deviceId, String vendor, String model, Date lastRequestTime)
            throws SQLException;

    /**
     * Three per-cell type lookups share the same key id and cell index arguments but return
     * different shapes: a list of UCMS type ids, a String for TWO and a String for DLA.
     */
    String getKeyCellTWOKeyType(DatabaseAdapter adapter, long deviceKeyId, int cellIndex) throws SQLException;

    String getKeyCellDLAKeyType(DatabaseAdapter jdbcAdapter, Long deviceKeyId, int cellIndex) throws SQLException;

    Short getKeyTypeLevel(DatabaseAdapter adapter, String keyType) throws SQLException;

    byte[] getDeviceCertificateBytes(DatabaseAdapter adapter, Long deviceId) throws SQLException;

    Collection<Long> getDeviceZMKIds(DatabaseAdapter jdbcAdapter, long deviceId) throws SQLException;

    /**
     * Stores and reads the session key as raw bytes, keyed by device id.
     */
    void updateDeviceSessionKey(DatabaseAdapter adapter, long id, byte[] sessionKey) throws SQLException;

    byte[] getDeviceSessionKey(DatabaseAdapter adapter, long id) throws SQLException;
}
