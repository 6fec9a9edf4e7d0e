/*
 * Adapts the core history service chosen by the kdhService qualifier to the web layer: counts pass
 * straight through, and page-based requests are turned into offset-based ones.
 */
package com.alterel.tm.kdh.web.service.impl;

import com.alterel.tm.kdh.core.history.HistoryEntry;
import com.alterel.tm.kdh.web.service.HistoryService;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class HistoryServiceImpl implements HistoryService {

	private final com.alterel.tm.kdh.core.services.HistoryService historyService;

	@Autowired
	public HistoryServiceImpl(@Qualifier("kdhService") com.alterel.tm.kdh.core.services.HistoryService historyService) {
		this.historyService = historyService;
	}

	@Override
	public long countEntries(String serialNumber, Date timeFrom, Date timeTo) throws SQLException {
		return historyService.countLogEntries(serialNumber, timeFrom, timeTo);
	}

	@Override
	public List<HistoryEntry> getEntries(String serialNumber, Date timeFrom, Date timeTo, int page, int perPage) throws SQLException {
		// Pages start at 1. Page 3 with perPage 20 gives offset 40, which skips the 40 entries of
		// pages 1 and 2. Page 1 gives offset 0.
		int offset = (page - 1) * perPage;
		return historyService.getLogEntries(serialNumber, timeFrom, timeTo, offset, perPage);
	}
}
