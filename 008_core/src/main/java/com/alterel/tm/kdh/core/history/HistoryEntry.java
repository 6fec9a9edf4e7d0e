/*
 * Holds one history row as an immutable value. The constructor takes the request type as its
 * stored byte and converts it to a RequestType once, so readers get the enum.
 */
package com.alterel.tm.kdh.core.history;

import com.alterel.tm.kdh.core.services.RequestType;

import java.util.Date;

/**
 * One row of table "history": a device request with its result.
 */
public class HistoryEntry {

	private final long id;
	private final String serialNumber;
	private final String vendor;
	private final String model;
	private final RequestType requestType;
	/**
	 * The result of the request recorded in the row.
	 */
	private final boolean status;
	private final String ip;
	private final String description;
	private final Date time;

	/**
	 * The byte argument is the numeric request type as stored in the row, not an ordinal of
	 * RequestType.
	 */
	public HistoryEntry(long id, String serialNumber, String vendor, String model, byte requestType, boolean status,
			String ip, String description, Date time) {
		this.id = id;
		this.serialNumber = serialNumber;
		this.vendor = vendor;
		this.model = model;
		// Converted here so each getter returns the enum without a lookup.
		this.requestType = RequestType.getByNumber(requestType);
		this.status = status;
		this.ip = ip;
		this.description = description;
		this.time = time;
	}

	public long getId() {
		return id;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getVendor() {
		return vendor;
	}

	public String getModel() {
		return model;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public boolean isStatus() {
		return status;
	}

	public String getIp() {
		return ip;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the stored Date object itself, so a caller who changes it changes this entry.
	 */
	public Date getTime() {
		return time;
	}
}
