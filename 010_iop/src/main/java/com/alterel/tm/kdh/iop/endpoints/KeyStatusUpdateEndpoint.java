/*
 * Processes a device's key status report. It walks the request's KDH tags, keeps the device
 * authentication check value, and builds one status record for each key data tag. It then passes
 * the serial number, the device check value and the records to the KDH service. On success it
 * replies with an empty KDH field and writes a success log entry; a response-code failure is
 * logged as an error entry and rethrown.
 */
package com.alterel.tm.kdh.iop.endpoints;

import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.kdh.KDHKeyDataField;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.kdh.core.services.KdhService;
import com.alterel.tm.kdh.core.services.RequestType;

import java.util.ArrayList;

import org.apache.mina.core.session.IoSession;

/**
 * Implementation of the ISO-message processor code
 * handling key status reports from devices.
 */

public class KeyStatusUpdateEndpoint extends BaseKDHEndpoint {

	@Override
	public int getProcessingCode() {
		return 997400;
	}

	public int getMessageType() {
		return 0;
	}

	@Override
	protected RequestType getRequestType() {
		return RequestType.keyStatus;
	}

	public void handleResponseProcess(IoSession session, int status, int num) {
		return;
	}

	@Override
	protected void handleClientRequest(IoSession session, KDHDataField kdhField) throws ProtocolException.ResponseCodeException {
		String serialNumber = getSerialNumber(session);
		KdhService.KeyStatusInfo ks;
		byte[] deviceKCV = null;
		
		try {
			logger.info("Device {}/{} (S/N {}) reports about key loading", getDeviceModel(session), getDeviceVendor(session), serialNumber);
			// A missing KDH field is rejected with response code "30" before any tag is read.
			if (kdhField == null) throw new ProtocolException.ResponseCodeException("30", "No KDH tag or ISO field #61 in request");
			short keyIndex, keyLevel;
			byte[] keyKCV;
			ArrayList<KdhService.KeyStatusInfo> infoList = new ArrayList<>();
			
			for (Object o : kdhField.tags) {
				if (o instanceof KDHDataField.DeviceAuthKCV) {
					// If several of these tags appear, the last one wins; the value stays null
					// when none is sent.
					deviceKCV = ((KDHDataField.DeviceAuthKCV)o).kcv;
				} else if (o instanceof KDHKeyDataField){
					// Reset for each key tag so values from an earlier key never carry over; -1
					// and null mark fields the tag left out.
					keyKCV = null;
					keyIndex = keyLevel = -1;
					for (Object k : ((KDHKeyDataField) o).tags){
						if (k instanceof KDHKeyDataField.KeyDestIndex) {
							keyIndex = ((KDHKeyDataField.KeyDestIndex) k).index;
						} else if (k instanceof KDHKeyDataField.KeyDestLevel) {
							keyLevel = ((KDHKeyDataField.KeyDestLevel) k).level;
						} else if (k instanceof KDHKeyDataField.TMKKeyKCV) {
							keyKCV = ((KDHKeyDataField.TMKKeyKCV) k).kcv;
						}
					}
					ks = new KdhService.KeyStatusInfo(keyIndex, keyLevel, keyKCV);
					infoList.add(ks);
				}
			}
			// This is reached even when the list is empty.
			kdhService.performKeyStatusNotification(serialNumber, deviceKCV, infoList);
			sendResponse(session, new KDHDataField());
			addSuccessLogEntry(session, null);
		} catch (ProtocolException.ResponseCodeException e) {
			logger.info("Key status update request is unsuccessful", e);
			addErrorLogEntry(session, e.getMessage());
			throw e;
		}
	}
}
