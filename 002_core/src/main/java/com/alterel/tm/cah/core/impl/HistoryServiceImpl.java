/*
 * Records device events in issues_history and resolves device serial numbers to row ids in the
 * devices table, creating the device row the first time a serial is seen. Each method opens its
 * own connection and commits only after an insert. setDbManager allows the manager to be supplied
 * without Spring injection.
 */
package com.alterel.tm.cah.core.impl;

import com.alterel.tm.cah.core.interfaces.HistoryService;
import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.Restriction;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("historyService")
public class HistoryServiceImpl implements HistoryService {
    @Autowired
    private AppDatabaseManager dbManager;

    @Override
    public void addHistoryRecord(Long samId, Long deviceId, String deviceVendor, String deviceModel, String clientIp,
                                 int status, String error, Long cadID) throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // event_time comes from the server clock at insert time, not from the caller; nullable
            // Long arguments such as cadID are stored as given.
            ColumnValues cv = new ColumnValues("sam_id", samId, "device_id", deviceId,
                    "vendor", deviceVendor, "model", deviceModel, "client_ip", clientIp,
                    "status", status, "event_time", new Timestamp(new Date().getTime()), "error", error, "CAD_ID",cadID);
            adapter.insert("issues_history", cv);
            adapter.commit();
        }//try-with-resource
    }


    @Override
    public long getDeviceId(String serialNumber, int deviceType) throws SQLException {
        try (DatabaseAdapter adapter = dbManager.openConnection()) {
            // Serial numbers are upper-cased for both the lookup and the insert, so "ab12" and
            // "AB12" resolve to the same device row.
            List<ColumnValues> cvList = adapter.search("devices", new Restriction(new ColumnRef("device_sn"),
                    serialNumber.toUpperCase(), Restriction.Type.eq), null, null, ColumnRef.asList("__id__"));

            if (cvList.isEmpty()) {
                // deviceType is stored only when the row is created; an existing device keeps its
                // stored type even if a different one is passed.
                long id = adapter.insert("devices", new ColumnValues("device_sn", serialNumber.toUpperCase(), "device_type", deviceType));
                adapter.commit();
                return id;
            } else {
                // If several rows share the serial, the first row returned by the search supplies
                // the id.
                return cvList.get(0).getId();
            }

        } //try-with-resource

    }

    public void setDbManager(AppDatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

}
