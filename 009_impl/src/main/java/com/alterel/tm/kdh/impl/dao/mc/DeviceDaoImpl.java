/*
 * Resolves device data for the mc variant: the host id of a device through its FIID, the ids of
 * loaded ZMKs that apply to a device, and a filtered device list joined to FIIDs. Each lookup goes
 * from devices to fiids, and to zmks where needed, fetching only the columns it reads. ZMK
 * resolution prefers ZMKs on the device's own FIID and falls back to those on the FIID's host.
 */
package com.alterel.tm.kdh.impl.dao.mc;

import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.ColumnValues;
import com.alterel.tm.dba.core.Condition;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.JoinCondition;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.entity.zmk.ZMKStatus;
import com.alterel.tm.kdh.core.keys.Device;
import com.alterel.tm.kdh.impl.dao.BaseDeviceDaoImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class DeviceDaoImpl extends BaseDeviceDaoImpl {

    @Override
    public long getDeviceHostId(DatabaseAdapter adapter, long deviceId) throws SQLException {
        // Only fiid_id is fetched. An unknown device id raises IllegalArgumentException instead of
        // returning a value.
        ColumnValues cv = adapter.getById("devices", deviceId, ColumnRef.asList("fiid_id"));
        if (cv == null) {
            throw new IllegalArgumentException("No such device id " + deviceId);
        }
        long fiid = (Long) cv.getColumnValue("fiid_id");
        // The host id is read from the FIID row that the device points to, not from the devices
        // row.
        cv = adapter.getById("fiids", fiid, ColumnRef.asList("host_id"));
        return (Long) cv.getColumnValue("host_id");
    }

    @Override
    public Collection<Long> getDeviceZMKIds(DatabaseAdapter adapter, long deviceId) throws SQLException {
        ColumnValues cv = adapter.getById("devices", deviceId, ColumnRef.asList("fiid_id"));
        if (cv == null) {
            throw new IllegalArgumentException("No such device id " + deviceId);
        }
        long fiid = (Long) cv.getColumnValue("fiid_id");
        // Only ZMKs with status LOADED on the device's FIID count, and only their ids are fetched.
        List<ColumnValues> cvList = adapter.search(
                "zmks",
                Condition.and(Restriction.equal("fiid_id", fiid),
                        Restriction.equal("status", ZMKStatus.LOADED.getCode())),
                null,
                null,
                ColumnRef.asList("__id__"));
        // If the FIID has any loaded ZMK, the host-level ZMKs are not consulted at all.
        if (!cvList.isEmpty()) {
            return cvList.stream().map(ColumnValues::getId).collect(Collectors.toList());
        }

        // no loaded ZMKs on the FIID, fall back to the host's ones
        cv = adapter.getById("fiids", fiid, ColumnRef.asList("host_id"));
        long hostId = (Long) cv.getColumnValue("host_id");
        cvList = adapter.search(
                "zmks",
                Condition.and(Restriction.equal("host_id", hostId),
                        Restriction.equal("status", ZMKStatus.LOADED.getCode())),
                null,
                null,
                ColumnRef.asList("__id__"));
        // Returns null, not an empty collection, when neither level has a loaded ZMK. Example: the
        // FIID has none and the host has ZMKs 5 and 7 loaded, so the result is [5, 7].
        if (cvList.isEmpty()) {
            return null;
        }
        return cvList.stream().map(ColumnValues::getId).collect(Collectors.toList());
    }

    public List<Device> getDevices(DatabaseAdapter adapter, Long hostId, Long fiidId, String serialNumber,
                                      DeviceStatus deviceStatus, Date timeAddedFrom, Date timeAddedTo, String vendor, String model, Limit limit) throws SQLException {
        // An inner join leaves out devices whose fiid_id matches no FIID row, unlike the gpb list.
        // The ids below are unboxed directly to long.
        List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins("devices",
                Arrays.asList(new JoinCondition(JoinCondition.Type.inner, "fiids", Restriction.equal(new ColumnRef("devices", "fiid_id"), new ColumnRef("fiids", "__id__")))),
                ColumnRef.allColumns("devices", "fiids"),
                generateGetCountDevicesRestriction(hostId, fiidId, serialNumber, deviceStatus, timeAddedFrom, timeAddedTo, vendor, model),
                null,
                limit);
        List<Device> devices = new ArrayList<>(cvList.size());
        for (MultiTablesColumnValues cv : cvList) {
            devices.add(new Device(cv.getId("devices"), (String) cv.getColumnValue("devices", "serial_number"), ((Number) cv.getColumnValue("devices", "fiid_id")).longValue(), ((Number) cv.getColumnValue("fiids", "host_id")).longValue(),
                    (String) cv.getColumnValue("devices", "vendor"),
                    (String) cv.getColumnValue("devices", "model"),
                    (byte[]) cv.getColumnValue("devices", "certificate"),
                    (Date) cv.getColumnValue("devices", "time_added"),
                    (Date) cv.getColumnValue("devices", "last_request_time"),
                    DeviceStatus.fromCode(((Number) cv.getColumnValue("devices", "status")).intValue())
            ));
        }
        return devices;
    }
}
