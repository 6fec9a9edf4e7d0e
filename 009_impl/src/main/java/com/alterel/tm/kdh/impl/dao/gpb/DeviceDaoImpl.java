/*
 * Lists devices for the gpb variant by joining each devices row to its fiids row and mapping the
 * joined columns into Device objects. Filtering comes from the inherited
 * generateGetCountDevicesRestriction, so the list honours the same filters that method builds.
 * Looking up a single device's host id is not supported here.
 */
package com.alterel.tm.kdh.impl.dao.gpb;

import com.alterel.tm.dba.core.ColumnRef;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.dba.core.JoinCondition;
import com.alterel.tm.dba.core.Limit;
import com.alterel.tm.dba.core.MultiTablesColumnValues;
import com.alterel.tm.dba.core.Restriction;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.keys.Device;
import com.alterel.tm.kdh.impl.dao.BaseDeviceDaoImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DeviceDaoImpl extends BaseDeviceDaoImpl {
    public List<Device> getDevices(DatabaseAdapter adapter, Long hostId, Long fiidId, String serialNumber, DeviceStatus deviceStatus, Date timeAddedFrom, Date timeAddedTo, String vendor, String model, Limit limit) throws SQLException {
        // A left outer join keeps devices whose fiid_id matches no FIID row; for those rows the
        // fiids columns come back null.
        List<MultiTablesColumnValues> cvList = adapter.searchWithOneToManyJoins("devices",
                Arrays.asList(new JoinCondition(JoinCondition.Type.left_outer, "fiids", Restriction.equal(new ColumnRef("devices", "fiid_id"), new ColumnRef("fiids", "__id__")))),
                ColumnRef.allColumns("devices", "fiids"),
                generateGetCountDevicesRestriction(hostId, fiidId, serialNumber, deviceStatus, timeAddedFrom, timeAddedTo, vendor, model),
                null,
                limit);
        List<Device> devices = new ArrayList<>(cvList.size());
        for (MultiTablesColumnValues cv : cvList) {
            // Both ids are read as Number and converted, with null kept as null, so a device with
            // no FIID gets null fiid and host ids instead of failing on unboxing.
            Number fiid = (Number) cv.getColumnValue("devices", "fiid_id");
            Number host = (Number) cv.getColumnValue("fiids", "host_id");
            // Every other column is cast straight to its Java type, and the numeric status code is
            // mapped through DeviceStatus.fromCode.
            devices.add(new Device(cv.getId("devices"), (String) cv.getColumnValue("devices", "serial_number"),
                    fiid == null ? null : Long.valueOf(fiid.longValue()), host == null ? null : Long.valueOf(host.longValue()),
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

    @Override
    public long getDeviceHostId(DatabaseAdapter adapter, long deviceId) throws SQLException {
        // Always throws for any device id; in this variant a host id is available only through the
        // Device objects built by getDevices.
        throw new UnsupportedOperationException("Method doesn't support in gpb impl.");
    }
}
