/*
 * Holds one read-only sample, made of a protocol, the subject it measures and its value.
 * StatisticsCollectorImpl builds these samples and DatabaseStatStorage writes them.
 */
package com.alterel.tm.common.stat;

import com.alterel.tm.common.net.NetworkProtocol;

public class StatEntry {
    private NetworkProtocol protocol;
    private StatSubject subject;
    private double value;

    public StatEntry(NetworkProtocol protocol, StatSubject subject, double value) {
        this.protocol = protocol;
        this.subject = subject;
        this.value = value;
    }

    public NetworkProtocol getProtocol() {
        return protocol;
    }

    public StatSubject getSubject() {
        return subject;
    }

    public double getValue() {
        return value;
    }
}
