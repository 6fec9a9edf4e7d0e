package com.alterel.tm.common.stat;

import com.alterel.tm.common.net.NetworkProtocol;

/**
 * Collects network counters per protocol.
 */
public interface StatisticsCollector {

    /**
     * Reports network counter value.
     *
     * @param type protocol type to report;
     * @param subject counter to change;
     * @param value value to change counter; if counter in {@link StatSubject#isAccumulative accumulative} mode
     *    value will add to counter, else value will set as new counter value
     */
    void reportNetworkValue(NetworkProtocol type, StatSubject subject, long value);

    /**
     * Resets the values of a subject and its parents for the specified protocol type.
     *
     * @param type protocol type to reset;
     * @param subject subject to reset
     */
    void resetValues(NetworkProtocol type, StatSubject subject);
}
