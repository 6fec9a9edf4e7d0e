package com.alterel.tm.common.net.trace;

/**
 * Receives the trace records of a session, identified by its trace session id.
 */
public interface TraceLogger {
    void traceMessage(long sessionId, TraceMessage message);
}
