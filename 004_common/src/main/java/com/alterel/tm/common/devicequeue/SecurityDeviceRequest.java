package com.alterel.tm.common.devicequeue;

import com.alterel.tm.common.iso.Field48;
import com.alterel.tm.common.kdh.KDHDataField;

/**
 * класс, описывающий запрос к устройству
 */
public abstract class SecurityDeviceRequest {
	protected SecurityDeviceResponseListener listener;
	/**
	 * Set once at construction in epoch milliseconds, so it measures time since the request object
	 * was created.
	 */
	protected long requestTime;
	
	private String sourceId; // может быть null, если не захотим задавать
	/**
	 * sourceId may be null when the request is not tied to a particular point.
	 */
	protected SecurityDeviceRequest(SecurityDeviceResponseListener listener, String sourceId) {
		this.listener = listener;
		this.sourceId = sourceId;
		this.requestTime = System.currentTimeMillis();
	}
	public abstract KDHDataField getRequestData();
	/**
	 * Defaults to null; subclasses override when the request carries a serial number.
	 */
	public String getSerialNumber() { return null;};
	public Field48 getDeviceInfoField() { return null;}
	public abstract int getProcessingCode();
	public SecurityDeviceResponseListener getListener() {
		return listener;
	}
	public long getRequestTime() {
		return requestTime;
	}
	/**
	 * Идентификатор точки, для которой предназначен запрос.
	 * В случае, если запрос не предназначен для конкретной точки, метод должен вернуть null.
	 * @return Идентификатор точки, для которой предназначен запрос.
	 */
	public String getSourceId() {
		return sourceId;
	}
}
