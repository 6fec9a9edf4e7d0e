package com.alterel.tm.kdh.impl.hsm.io;

import org.apache.mina.core.session.IoSession;

/**
 * Notified from HsmHandler.sessionClosed before any pending response is failed.
 */
public interface HsmSessionListener {
	/** Called after HSM session was closed */
	void hsmSessionClosed(IoSession session);
}
