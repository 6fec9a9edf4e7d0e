/*
 * Wraps a single SecurityDeviceStatus so it can be returned as a response object; the status is
 * fixed at construction.
 */
package com.alterel.tm.cah.web.model;

import com.alterel.tm.common.devicequeue.SecurityDeviceStatus;

public class SecurityDeviceStatusResponse {

    private SecurityDeviceStatus status;

    public SecurityDeviceStatusResponse(SecurityDeviceStatus status) {
        this.status = status;
    }

    public SecurityDeviceStatus getStatus() {
        return status;
    }
}
