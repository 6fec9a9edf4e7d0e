/*
 * Handles HSM connection events and completes the ResponseFuture stored on the session. The
 * reader-idle timer serves two purposes: after a send it is set to responseTimeout, and on open or
 * after a reply it is set to idleTime. When it fires, the session is closed in either case.
 * sessionClosed then notifies the listener and fails any future still waiting with an
 * HsmException. Errors and parse failures are delivered to the waiting future as its exception.
 */
package com.alterel.tm.kdh.impl.hsm.io;

import com.alterel.tm.kdh.core.exceptions.HsmException;
import com.alterel.tm.kdh.impl.hsm.responses.DefaultResponse;
import com.alterel.tm.kdh.impl.hsm.responses.ResponsesFactory;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsmHandler extends IoHandlerAdapter {
	/**
	 * ResponseFuture registers itself under this key, so a session holds at most one pending
	 * request.
	 */
	public static final String ATTR_RESPONSE_FUTURE = "com.alterel.tm.kdh.impl.com.alterel.tm.kdh.impl.hsm.hsm.com.alterel.tm.kdh.impl.hsm.io.responseFuture";
	private Logger logger = LoggerFactory.getLogger(getClass());

	private int responseTimeout;
	private int idleTime;
	private HsmSessionListener sessionListener;

	public HsmHandler(int responseTimeout, int idleTime, HsmSessionListener sessionListener) {
		this.responseTimeout = responseTimeout;
		this.idleTime = idleTime;
		this.sessionListener = sessionListener;
	}

	public HsmHandler(HsmSessionListener sessionListener) {
		// Defaults are 15 for the response timeout and 60 for idle, both in seconds since MINA
		// idle times are in seconds.
		this(15, 60, sessionListener);
	}

	/**
	 * Only takes effect the next time the idle time is reset on a session, after a send.
	 */
	public void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}

	/**
	 * Only takes effect the next time the idle time is reset, on open or after a reply.
	 */
	public void setIdleTime(int time) {
		this.idleTime = time;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		logger.warn(String.format("Error in connection to HSM %s -> %s", session.getLocalAddress(),
				session.getRemoteAddress()), cause);
		ResponseFuture responseFuture = (ResponseFuture) session.getAttribute(ATTR_RESPONSE_FUTURE);
		if (responseFuture != null) {
			// The future is detached before completion so sessionClosed, triggered by the close
			// below, does not treat it as still waiting.
			session.removeAttribute(ATTR_RESPONSE_FUTURE);
			responseFuture.setResult(cause);
		}
		session.close(true);
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		ResponseFuture responseFuture = (ResponseFuture) session.getAttribute(ATTR_RESPONSE_FUTURE);
		// A reply has arrived, so the timer goes back from the response timeout to the idle
		// timeout.
		session.getConfig().setIdleTime(IdleStatus.READER_IDLE, idleTime);
		// Removed before parsing, so the session stops counting as waiting even if parsing throws.
		session.removeAttribute(ATTR_RESPONSE_FUTURE);
		try {
			// Parses the whole backing array of the frame. A reply with no waiting future is
			// parsed and dropped.
			DefaultResponse response = ResponsesFactory.createResponse(((IoBuffer) message).array());
			if (responseFuture != null)
				responseFuture.setResult(response);
		} catch (Throwable e) {
			if (responseFuture != null)
				responseFuture.setResult(e);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		// Once the request is written, silence longer than responseTimeout makes sessionIdle close
		// the session as a timeout.
		session.getConfig().setIdleTime(IdleStatus.READER_IDLE, responseTimeout);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// The listener is told before any pending future is failed.
		if (this.sessionListener != null)
			this.sessionListener.hsmSessionClosed(session);

		if (isWaitingAnswer(session)) {
			logger.warn("Connection to HSM {} -> {} was lost without a response!", session.getLocalAddress(),
					session.getRemoteAddress());
			ResponseFuture responseFuture = (ResponseFuture) session.getAttribute(ATTR_RESPONSE_FUTURE);
			if (responseFuture != null) {
				session.removeAttribute(ATTR_RESPONSE_FUTURE);
				responseFuture.setResult(new HsmException("HSM unexpectedly closed connection"));
			}
		}
		logger.info("Connection to HSM ({} -> {}) was closed", session.getLocalAddress(), session.getRemoteAddress());
	}

	private boolean isWaitingAnswer(IoSession session) {
		return session.getAttribute(ATTR_RESPONSE_FUTURE) != null;
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		// Writer-idle events are ignored.
		if (!((status == IdleStatus.READER_IDLE) || (status == IdleStatus.BOTH_IDLE))) {
			return;
		}
		// Both branches close the session. When a request is pending, sessionClosed then fails its
		// future.
		if (isWaitingAnswer(session)) {
			logger.warn("HSM {}->{} response timed out!", session.getLocalAddress(), session.getRemoteAddress());
			session.close(true);
		} else {
			logger.info("Connection {} -> {} was not used in {} seconds. Closing connection", session.getLocalAddress(),
					session.getRemoteAddress(), idleTime);
			session.close(true);
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		logger.info("Connected to HSM ({} -> {})", session.getLocalAddress(), session.getRemoteAddress());
		// Starts the idle countdown for a fresh connection.
		session.getConfig().setIdleTime(IdleStatus.READER_IDLE, idleTime);
		super.sessionOpened(session);
	}
}
