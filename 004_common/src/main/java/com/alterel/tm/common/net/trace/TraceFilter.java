package com.alterel.tm.common.net.trace;

import org.apache.mina.core.filterchain.IoFilterAdapter;

/**
 * First filter of the server chains. It passes every event through unchanged; no TraceLogger is
 * set on a session anywhere in the tree, so there is nothing for it to record.
 */
public class TraceFilter extends IoFilterAdapter {
}
