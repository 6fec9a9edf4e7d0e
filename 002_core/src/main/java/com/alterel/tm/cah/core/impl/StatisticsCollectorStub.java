/*
 * Tracks the CAD device status from statistics reports and exposes it to status readers, ignoring
 * every other statistic. reportNetworkValue updates the status field, getStatus returns it, and
 * resetValues is unsupported.
 */
package com.alterel.tm.cah.core.impl;

import com.alterel.tm.cah.core.cad.integration.devicequeue.DeviceType;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.cah.core.interfaces.CADStatusInformator;
import com.alterel.tm.common.devicequeue.SecurityDeviceStatus;
import com.alterel.tm.common.net.NetworkProtocol;
import com.alterel.tm.common.stat.StatSubject;
import com.alterel.tm.common.stat.StatisticsCollector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Заглушка для StatisticsCollectorService.
 */
@Component("statisticsCollector")
public class StatisticsCollectorStub implements StatisticsCollector, CADStatusInformator {
    /**
     * Stays idle until the first CAD state report arrives.
     */
    private SecurityDeviceStatus status = SecurityDeviceStatus.idle;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void reportNetworkValue(NetworkProtocol protocol, StatSubject subject, long value) {
        // Only the subject named "state.cad" is handled; reports for any other subject have no
        // effect.
        if (subject.getName().equals("state." + DeviceType.cad.name())) {

            SecurityDeviceStatus newStatus;

            // Example: a value equal to ok.getValue() sets ok, while a value matching neither ok
            // nor error falls back to idle.
            if (value == SecurityDeviceStatus.ok.getValue())
                newStatus = SecurityDeviceStatus.ok;
            else if (value == SecurityDeviceStatus.error.getValue())
                newStatus = SecurityDeviceStatus.error;
            else
                newStatus = SecurityDeviceStatus.idle;

            // Logging only on a change keeps repeated identical reports out of the log.
            if (newStatus != status) {
                logger.info("CAD status changed from {} to {}", status, newStatus);
                status = newStatus;
            }
        }
    }

    @Override
    public SecurityDeviceStatus getStatus() {
        return status;
    }

    @Override
    public void resetValues(NetworkProtocol protocol, StatSubject subject) {
        // This always throws, so statistics cannot be reset through this collector.
        throw new CahRuntimeException("resetValues in CAH project not supported");
    }

}
