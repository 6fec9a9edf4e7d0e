/*
 * Counts unassigned device keys for a set of hosts and a TMK, counts devices by status per host,
 * and lists device keys of a TMK.
 */
package com.alterel.tm.kdh.core.services;

import com.alterel.tm.kdh.core.entity.device.DeviceKeys;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;

import java.util.List;

import org.springframework.lang.NonNull;

public interface DeviceService {

    int countNonAssignedDeviceKeys(List<Long> hostIds, Long tmkId);

    int countDevices(@NonNull DeviceStatus status, @NonNull Long hostId);

    List<DeviceKeys> findDeviceKeysByTmkId(Long tmkId);
}
