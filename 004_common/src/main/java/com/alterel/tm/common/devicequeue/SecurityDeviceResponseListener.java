/*
 * Callback for the outcome of a SecurityDeviceRequest: either the device's KDH data field on
 * success, or an error message.
 */
package com.alterel.tm.common.devicequeue;

import com.alterel.tm.common.kdh.KDHDataField;

public interface SecurityDeviceResponseListener {
	public void handleSuccessResponse( SecurityDeviceRequest request, KDHDataField response);
	public void handleErrorResponse( SecurityDeviceRequest request, String errorMessage);
}
