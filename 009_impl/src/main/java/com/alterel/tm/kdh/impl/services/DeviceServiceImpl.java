/*
 * Serves device and device-key queries by passing each call straight to one of two repositories,
 * with no checks, caching or conversion of its own. Counts come back as the repository's int
 * unchanged.
 */
package com.alterel.tm.kdh.impl.services;

import com.alterel.tm.kdh.core.entity.device.DeviceKeys;
import com.alterel.tm.kdh.core.entity.device.DeviceKeysRepository;
import com.alterel.tm.kdh.core.entity.device.DeviceRepository;
import com.alterel.tm.kdh.core.entity.device.DeviceStatus;
import com.alterel.tm.kdh.core.services.DeviceService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service("deviceService")
public class DeviceServiceImpl implements DeviceService {

    private final DeviceRepository deviceRepository;
    private final DeviceKeysRepository deviceKeysRepository;

    @Autowired
    public DeviceServiceImpl(final DeviceRepository deviceRepository,
                             final DeviceKeysRepository deviceKeysRepository) {
        this.deviceRepository = deviceRepository;
        this.deviceKeysRepository = deviceKeysRepository;
    }

    @Override
    public int countNonAssignedDeviceKeys(@NonNull List<Long> fiids, @NonNull Long keyTypeId) {
        return deviceKeysRepository.countNonAssignedDeviceKeys(fiids, keyTypeId);
    }

    @Override
    public int countDevices(@NonNull DeviceStatus deviceStatus, @NonNull Long hostId) {
        // The status goes first and the host id second, in the order the repository method's
        // parameters take them.
        return deviceRepository.countDevicesByHostIdAndDeviceStatus(deviceStatus, hostId);
    }

    @Override
    public List<DeviceKeys> findDeviceKeysByTmkId(@NonNull final Long tmkId) {
        // Any empty-result handling is left to the repository query, because the list is returned
        // as is.
        return deviceKeysRepository.findDeviceKeysByTmkID(tmkId);
    }

}
