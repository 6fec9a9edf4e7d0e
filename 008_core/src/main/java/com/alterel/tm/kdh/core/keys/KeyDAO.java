/*
 * Declares persistence operations for device keys and for TMK and ZMK records. Every method takes
 * a DatabaseAdapter and may throw SQLException. The methods cover reading a device's keys,
 * resolving a key from a device TID cell, binding a TMK to a cell, updating TWO key status and
 * error text, changing ZMK or TMK status together with the acting User, and erasing stored
 * cryptograms by id.
 */
package com.alterel.tm.kdh.core.keys;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.core.user.User;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface KeyDAO {

    List<DeviceKey> getDeviceKeys(DatabaseAdapter adapter, long deviceId) throws SQLException;

    List<String> getTerminalIdsByTmkId(DatabaseAdapter adapter, long tmkId) throws SQLException;

    /**
     * Locates a key by device, terminal id and cell index, the same triple that bindTMK writes.
     */
    Long getDeviceKeyIdByCell(DatabaseAdapter jdbcAdapter, long deviceId, String tid, int cellIndex) throws SQLException;

    Map<Integer, String> getTWOKeyTypes(DatabaseAdapter jdbcAdapter) throws SQLException;

    void bindTMK(DatabaseAdapter adapter, Long deviceId, String tid, int cellId, long tmkId) throws SQLException;

    void updateTWOStatus(DatabaseAdapter adapter, long keyId, TWOKeyStatus status) throws SQLException;

    void updateTWOErrorMessage(DatabaseAdapter adapter, long keyId, String string) throws SQLException;

    void updateZMKStatus(DatabaseAdapter adapter, final long zmkId, ZMKStatus status, User user) throws SQLException;

    void updateTMKStatus(DatabaseAdapter adapter, final long tmkId, TMKStatus status, User user) throws SQLException;

    /**
     * Erasing the cryptogram is a separate call from updateZMKStatus, so the two don't change
     * together.
     */
    void eraseZMKCryptogramm(DatabaseAdapter adapter, long id) throws SQLException;

    void eraseTMKCryptogramm(DatabaseAdapter adapter, long id) throws SQLException;

    int getZmkLmk(DatabaseAdapter adapter, Long zmkId) throws SQLException;

    TMKStatus getTMKStatus(DatabaseAdapter adapter, long tmkId) throws SQLException;
}
