/*
 * Subclass of AbstractBaseTWODaemon whose getProcessedStatuses reports CANCELLED, EXPIRED and
 * COMPROMISED as the TMK statuses it handles, returning the same fixed-size list on every call.
 */
package com.alterel.tm.kdh.impl.daemons.psp;

import com.alterel.tm.dba.core.DatabaseAdapter;
import com.alterel.tm.kdh.core.entity.host.Host;
import com.alterel.tm.kdh.core.mc.TMKStatus;
import com.alterel.tm.kdh.impl.daemons.AbstractBaseTWODaemon;
import com.alterel.tm.kdh.impl.dao.TMKKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TwoExpirationDaemon extends AbstractBaseTWODaemon {

	private static final List<TMKStatus> expireStatuses = Arrays.asList(new TMKStatus[] { TMKStatus.CANCELLED, TMKStatus.EXPIRED,
			TMKStatus.COMPROMISED });

	@Override
	protected Collection<TMKStatus> getProcessedStatuses() {

		return expireStatuses;
	}

	@Override
	protected void processKeys(DatabaseAdapter adapter, Host host, List<TMKKey> keys) {

	}

}
