/*
 * Sends key-to-serial-number assignments to a PSP host through PSPBroker. processKeys looks up
 * each key's terminal id and serial number pairs through keyDao, keeping only keys with at least
 * one pair. processTerminalKeys then turns every pair that has a terminal id into a
 * PSPKeyAssignment and sends them all in one PSPAssignments request stamped with the current time.
 * On success it sets the sent keys to LOADED_IN_TWO and TWOKeyStatus LOADED, then commits. A
 * failure to build the broker or to send the request calls handleKeyProcessingError for every key
 * passed in and changes no status.
 */
package com.alterel.tm.kdh.impl.daemons.psp;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.core.mc.TWOKeyStatus;
import com.alterel.tm.kdh.impl.daemons.AbstractBaseTWODaemon;
import com.alterel.tm.kdh.impl.dao.BaseKeyDAOImpl.TidSnPair;
import com.alterel.tm.kdh.impl.dao.TMKKey;
import com.alterel.tm.kdh.impl.mc.fimi.TWOException;
import com.alterel.tm.kdh.impl.psp.PSPBroker;
import com.alterel.tm.kdh.impl.psp.jaxb.PSPAssignments;
import com.alterel.tm.kdh.impl.psp.jaxb.PSPKeyAssignment;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TwoAssignKeyDaemon extends AbstractBaseTWODaemon {

	/**
	 * Pattern for the request date: 24-hour clock with seconds and no time zone.
	 */
	private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Single-element, fixed-size list returned as-is by getProcessedStatuses.
	 */
	private static final List<TMKStatus> loadStatuses = Arrays.asList(new TMKStatus[] { TMKStatus.LOADED_IN_POS });

	@Override
	protected void processKeys(DatabaseAdapter adapter, Host host, List<TMKKey> keys) throws SQLException {
		Map<Long, List<TidSnPair>> terminalIds = new HashMap<>();

		for (TMKKey key : keys) {
			// One query per key; a key with an empty result is left out of the map, which
			// processTerminalKeys logs as having no terminal.
			List<TidSnPair> ids = keyDao.getTerminalIdsAndSNByTmkId(adapter, key.getId());
			if (!ids.isEmpty()) {
				terminalIds.put(key.getId(), ids);
			}
		}

		processTerminalKeys(adapter, host, keys, terminalIds);

	}

	@Override
	protected Collection<TMKStatus> getProcessedStatuses() {
		return loadStatuses;
	}

	private void processTerminalKeys(DatabaseAdapter adapter, Host host, List<TMKKey> keys, Map<Long, List<TidSnPair>> terminalIds)
			throws SQLException {
		Date now = new Date();

		PSPBroker broker = null;

		// Returns before any broker is built; the keys of an unconfigured host get neither error
		// handling nor a status change.
		if (host.getUrl() == null || host.getClerk() == null || host.getPassword() == null) {
			logger.warn("Host {} not configured", host.getHostName());
			return;
		}

		try {
			broker = new PSPBroker(host.getUrl(), host.getClerk(), host.getPassword());
		} catch (IOException | TWOException e) {
			logger.warn("Error marshaling to TWO " + host.getUrl(), e);

			for (TMKKey k : keys) {
				// The flag tells handleKeyProcessingError whether the failure was an IOException
				// rather than a TWOException.
				handleKeyProcessingError(adapter, k, e instanceof IOException, e.getMessage());
			}
			return;
		}

		List<PSPKeyAssignment> assigments = new ArrayList<PSPKeyAssignment>();
		Set<Long> processedKeys = new HashSet<>();

		for (TMKKey key : keys) {

			List<TidSnPair> pairs = terminalIds.get(key.getId());
			if (pairs == null) {
				logger.warn("No terminal ID assigned for key {} ({})", key.getKeyId(), key.getId());
				continue;
			}
			for (TidSnPair pair : pairs) {
				if (pair == null || pair.getTid() == null) {
					logger.warn("No terminal ID assigned for key {} ({})", key.getKeyId(), key.getId());
					continue;
				}

				// Returns the external key type unchanged here; because the method is protected, a
				// subclass can override it to translate the type.
				String hostKeyType = getHostKeyType(key.getExternalKeyType());

				PSPKeyAssignment keyAssignment = new PSPKeyAssignment(key.getKeyId(), pair.getSerialNumber(), hostKeyType, key.getStatus()
						.name());

				// A linear scan that uses PSPKeyAssignment's equality, so two pairs that produce
				// the same assignment are sent once.
				if (!assigments.contains(keyAssignment)) {
					assigments.add(keyAssignment);
				}
				// A key counts as processed as soon as one of its pairs has a terminal id; keys
				// with none keep their current status.
				processedKeys.add(key.getId());
			}
		}

		PSPAssignments xml = new PSPAssignments();
		xml.setKeys(assigments);
		xml.setDate(dateTimeFormat.format(now));

		try {
			// Every assignment goes out in this single request, which is sent even when the list
			// is empty.
			broker.request(xml);
		} catch (IOException | TWOException e) {
			logger.warn("Error send assignments keys list to psp", e);

			for (TMKKey k : keys) {
				handleKeyProcessingError(adapter, k, e instanceof IOException, e.getMessage());
			}

			return;
		}

		logger.info("Exported new {} assignments into psp", keys.size());

		// Status updates run only after the request succeeded and are followed by a single commit.
		for (Long keyId : processedKeys) {
			keyDao.updateTMKStatus(adapter, keyId, TMKStatus.LOADED_IN_TWO, null);
			keyDao.updateTWOStatus(adapter, keyId, TWOKeyStatus.LOADED);
		}

		adapter.commit();

	}

	protected String getHostKeyType(String extKeyType) {
		return extKeyType;
	}

}
