/*
 * Accepts every report and reset and discards them, keeping no values at all.
 */
package com.alterel.tm.common.stat;

import com.alterel.tm.common.net.NetworkProtocol;

public class NullStatCollector implements StatisticsCollector {
    @Override
    public void reportNetworkValue(NetworkProtocol protocol, StatSubject subject, long value) {
        // do nothing
    }

    @Override
    public void resetValues(NetworkProtocol protocol, StatSubject subject) {
        // do nothing
    }
}
