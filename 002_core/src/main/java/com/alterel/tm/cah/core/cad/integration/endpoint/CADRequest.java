/*
 * Wraps a KDH data field and a Field48 as a security-device request, so a device queue can read
 * the payload, device info and a fixed processing code from it.
 */
package com.alterel.tm.cah.core.cad.integration.endpoint;

import com.alterel.tm.common.devicequeue.SecurityDeviceRequest;
import com.alterel.tm.common.devicequeue.SecurityDeviceResponseListener;
import com.alterel.tm.common.iso.Field48;
import com.alterel.tm.common.kdh.KDHDataField;

public class CADRequest extends SecurityDeviceRequest {

	private Field48 field48;
	private KDHDataField kdhField;
	
	public CADRequest(SecurityDeviceResponseListener listener, String sourceId,
			KDHDataField kdhField, Field48 field48) {
		super(listener, sourceId);
		this.field48 = field48;
		this.kdhField = kdhField;
	}

	@Override
	public KDHDataField getRequestData() {
		return this.kdhField;
	}

	@Override
	public int getProcessingCode() {
		// Fixed for every instance and independent of the constructor arguments.
		return 997700;
	}

	@Override
	public Field48 getDeviceInfoField() {
		return field48;
	}

	@Override
	public String getSerialNumber() {
		// The source id given to the constructor doubles as the device serial number.
		return getSourceId();
	}

}
