/*
 * Builds dashboard data from two sources: named statistics rows read through StatisticsRepository,
 * and recent entries from the core history service. Each repository-backed method opens its own
 * connection from AppDatabaseManager in try-with-resources, so the connection is closed before the
 * rows are mapped into web beans. Times are formatted in the request locale taken from
 * LocaleContextHolder. The time-series and log methods take the client's last request time, when
 * given, as the start time for their queries.
 */
package com.alterel.tm.kdh.web.service.impl;

import com.alterel.tm.dba.core.AppDatabaseManager;
import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.history.HistoryEntry;
import com.alterel.tm.kdh.core.services.HistoryService;
import com.alterel.tm.kdh.web.beans.statistics.KEDState;
import com.alterel.tm.kdh.web.beans.statistics.Log;
import com.alterel.tm.kdh.web.beans.statistics.Requests;
import com.alterel.tm.kdh.web.beans.statistics.StatByTimeEntry;
import com.alterel.tm.kdh.web.model.Statistics;
import com.alterel.tm.kdh.web.repository.StatisticsRepository;
import com.alterel.tm.kdh.web.service.StatisticsService;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.stereotype.Service;

@Service
public class StatisticsServiceImpl implements StatisticsService {

	/**
	 * Names passed to StatisticsRepository to pick which statistics series a method reads.
	 */
	private static final String STAT_NET_CONNECTIONS = "net.connections";
	private static final String STAT_NET_RPS = "net.rps";
	private static final String STAT_STATE_KED = "state.ked";
	private static final String STAT_STATE_CAD = "state.cad";
	private static final String STAT_DIALOGS_SUCCESS = "dialogs.success";
	private static final String STAT_DIALOGS_ERROR = "dialogs.error";

	private final StatisticsRepository statisticsRepository;
	private final ReloadableResourceBundleMessageSource i18n;
	private final HistoryService historyService;
	private final AppDatabaseManager databaseManager;

	@Autowired
	public StatisticsServiceImpl(StatisticsRepository statisticsRepository, ReloadableResourceBundleMessageSource i18n,
								 @Qualifier("kdhService") HistoryService historyService, AppDatabaseManager databaseManager) {
		this.statisticsRepository = statisticsRepository;
		this.i18n = i18n;
		this.historyService = historyService;
		this.databaseManager = databaseManager;
	}

	@Override
	public Requests getRequests() throws SQLException {
		// Both counters are read over one connection. A missing row counts as 0, and each stored
		// value is rounded to the nearest int, so 12.6 becomes 13.
		try (DatabaseAdapter adapter = databaseManager.openConnection()) {
			Statistics statError = statisticsRepository.getLast(adapter, STAT_DIALOGS_ERROR);
			Statistics statSuccess = statisticsRepository.getLast(adapter, STAT_DIALOGS_SUCCESS);
			return new Requests((int) Math.round(statSuccess == null ? 0 : statSuccess.getValue()),
					(int) Math.round(statError == null ? 0 : statError.getValue()));
		}
	}

	@Override
	public KEDState getKEDState() throws SQLException {
		Statistics stat;
		try (DatabaseAdapter adapter = databaseManager.openConnection()) {
			stat = statisticsRepository.getLast(adapter, STAT_STATE_KED);
		}
		// With no state row yet, the state is reported as idle.
		if (stat == null) {
			return new KEDState(KEDState.State.idle);
		}
		// The stored value is rounded and mapped as 0 to idle, 1 to ok and 2 to error. Any other
		// number, such as 3 or -1, also yields idle.
		int state = (int) Math.round(stat.getValue());
		KEDState.State kedState;
		switch (state) {
			case 0:
				kedState = KEDState.State.idle;
				break;
			case 1:
				kedState = KEDState.State.ok;
				break;
			case 2:
				kedState = KEDState.State.error;
				break;
			default:
				return new KEDState(KEDState.State.idle);
		}
		return new KEDState(kedState);
	}

	@Override
	public KEDState getCADState() throws SQLException {
		Statistics stat;
		try (DatabaseAdapter adapter = databaseManager.openConnection()) {
			stat = statisticsRepository.getLast(adapter, STAT_STATE_CAD);
		}
		if (stat == null) {
			return new KEDState(KEDState.State.idle);
		}
		// Same mapping as the KED state but read from the CAD series. For example, 1.4 rounds to 1
		// and gives ok.
		int state = (int) Math.round(stat.getValue());
		KEDState.State kedState;
		switch (state) {
			case 0:
				kedState = KEDState.State.idle;
				break;
			case 1:
				kedState = KEDState.State.ok;
				break;
			case 2:
				kedState = KEDState.State.error;
				break;
			default:
				return new KEDState(KEDState.State.idle);
		}
		return new KEDState(kedState);
	}

	@Override
	@SuppressWarnings({"unchecked", "Duplicates"})
	public List<StatByTimeEntry> getRequestsPerSecond(Long lastRequestTime) throws SQLException {
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM,
				LocaleContextHolder.getLocale());
		// Without a last request time the start time stays null and is passed to getStat as is.
		Date timeFrom = lastRequestTime == null ? null : new Date(lastRequestTime);
		List<Statistics> list;
		try (DatabaseAdapter adapter = databaseManager.openConnection()) {
			list = statisticsRepository.getStat(adapter, STAT_NET_RPS, timeFrom);
		}
		// Rows are ordered oldest first by time added, whatever order getStat returns them in. The
		// sort reorders the returned list in place.
		Collections.sort(list, new Comparator<Statistics>() {
			@Override
			public int compare(Statistics o1, Statistics o2) {
				return o1.getTimeAdded().compareTo(o2.getTimeAdded());
			}
		});
		List<StatByTimeEntry> entries = new ArrayList<>();
		for (Statistics rps : list) {
			// Each point keeps its raw double value. Only the time becomes locale text, with a
			// short date style and a medium time style.
			entries.add(new StatByTimeEntry(dateFormat.format(rps.getTimeAdded()), rps.getValue()));
		}
		return entries;
	}

	@Override
	@SuppressWarnings({"unchecked", "Duplicates"})
	public List<StatByTimeEntry> getConnections(Long lastRequestTime) throws SQLException {
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM,
				LocaleContextHolder.getLocale());
		Date timeFrom = lastRequestTime == null ? null : new Date(lastRequestTime);
		List<Statistics> list;
		try (DatabaseAdapter adapter = databaseManager.openConnection()) {
			// Same steps as getRequestsPerSecond, applied to the connections series. Here the
			// result is collected in a LinkedList.
			list = statisticsRepository.getStat(adapter, STAT_NET_CONNECTIONS, timeFrom);
		}
		Collections.sort(list, new Comparator<Statistics>() {
			@Override
			public int compare(Statistics o1, Statistics o2) {
				return o1.getTimeAdded().compareTo(o2.getTimeAdded());
			}
		});
		List<StatByTimeEntry> entries = new LinkedList<>();
		for (Statistics connection : list) {
			entries.add(new StatByTimeEntry(dateFormat.format(connection.getTimeAdded()), connection.getValue()));
		}
		return entries;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Log getLog(Long lastRequestTime) throws SQLException {
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM,
				LocaleContextHolder.getLocale());
		Date timeFrom = lastRequestTime == null ? null : new Date(lastRequestTime);
		// Asks for at most 8 entries from offset 0, for any serial number, from the start time on,
		// with no end time.
		List<HistoryEntry> history = historyService.getLogEntries(null, timeFrom, null, 0, 8);
		// Sorted newest first, because the negated compare reverses the order of getTime.
		Collections.sort(history, new Comparator<HistoryEntry>() {
			@Override
			public int compare(HistoryEntry o1, HistoryEntry o2) {
				return -o1.getTime().compareTo(o2.getTime());
			}
		});
		List<Log.Entry> entries = new LinkedList<>();
		// responseTime ends as the latest entry time seen, or keeps the client's value when no
		// entry is newer. Given 1000 and entries at 900 and 1500 it ends at 1500; with no entries
		// and no input it stays null.
		Long responseTime = lastRequestTime;
		for (HistoryEntry historyEntry : history) {
			if (responseTime == null || historyEntry.getTime().getTime() > responseTime) {
				responseTime = historyEntry.getTime().getTime();
			}
			// The request type's enum name serves as a message key and is translated for the
			// current locale.
			entries.add(new Log.Entry(dateFormat.format(historyEntry.getTime()), historyEntry.isStatus(),
					i18n.getMessage(historyEntry.getRequestType().name(), null, LocaleContextHolder.getLocale()),
					historyEntry.getSerialNumber(), historyEntry.getDescription()));
		}
		return new Log(responseTime, entries);
	}
}
