/*
 * Exposes a single read of the current security device status.
 */
package com.alterel.tm.cah.core.interfaces;

import com.alterel.tm.common.devicequeue.SecurityDeviceStatus;

public interface CADStatusInformator {
    SecurityDeviceStatus getStatus();
}
