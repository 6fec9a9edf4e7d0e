package com.alterel.tm.kdh.core.services;

import com.alterel.tm.kdh.core.history.HistoryEntry;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Service to access the TRMS message log history.
 */
public interface HistoryService {

	/**
	 * Adds a new entry to the log history.
	 *
	 * @param customerName Name of the customer (hostname to identify certificate.)
	 * @param sourceSystem Source instance where request comes from.
	 * @param targetSystem Target instance where request goes to.
	 * @param requestType Type of request
	 * @param requestContent Original Request content
	 * @param responseSuccess If executed request was a success
	 * @param responseMessage Description which sub-request failed if any
	 * @throws SQLException thrown if access to TRMS database throws exception
	 */
public void addLogEntry(String customerName, String sourceSystem, String targetSystem, RequestType requestType, String requestContent, boolean responseSuccess, String responseMessage) throws SQLException;

	/**
	 * Counts the number of log history entries.
	 *
	 * @param filterName Optional name filter (may be null)
	 * @param startTime Optional start time (may be null)
	 * @param endTime Optional end time (may be null)
	 * @return number of log entries
	 * @throws SQLException thrown if access to TRMS database throws exception
	 */
	public int countLogEntries(String filterName, Date startTime, Date endTime) throws SQLException;

	/**
	 * Returns a number of log entries stored in the history.
	 *
	 * @param filterName Optional name filter (may be null)
	 * @param startTime Optional start time (may be null)
	 * @param endTime Optional end time (may be null)
	 * @param startIndex 0-based index of first entry to return
	 * @param number number of entries to return
	 * @return list of {@link com.alterel.tm.kdh.core.history.HistoryEntry} objects
	 * @throws SQLException thrown if access to TRMS database throws exception
	 */
	public List<HistoryEntry> getLogEntries(String filterName, Date startTime, Date endTime, int startIndex, int number) throws SQLException;


}
