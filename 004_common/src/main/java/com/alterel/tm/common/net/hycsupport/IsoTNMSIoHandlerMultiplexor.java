/*
 * Routes each MINA session event to one of several protocol handlers, picked by the
 * ApplicationProtocol stored on that session. A new session has no protocol yet: opening it only
 * sets the idle time and may attach a preset string chosen by the local port and address. The
 * first received message reads a protocol from a separate session attribute and copies it to the
 * dispatch attribute. It then replays sessionCreated and sessionOpened on the chosen handler
 * before passing the message on. The reply methods forward only to a handler that implements the
 * matching sender interface; otherwise they close the session. The handler and preset maps are
 * guarded by this object's monitor.
 */
package com.alterel.tm.common.net.hycsupport;

import com.alterel.tm.common.ma.BaseMultiApplicationMessage;
import com.alterel.tm.common.net.ApplicationProtocol;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.iso8583.IsoReplySender;
import com.alterel.tm.common.net.iso8583.ServerResponseData;
import com.alterel.tm.common.net.ma.MultiAppLoadReplySender;
import com.alterel.tm.common.net.tnms.TnmsReplySender;
import com.alterel.tm.common.tnms.BaseTnmsBody;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsoTNMSIoHandlerMultiplexor extends IoHandlerAdapter implements IsoReplySender, TnmsReplySender, MultiAppLoadReplySender {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Key for the chosen protocol; until it is set, getHandler returns null and every event takes
	 * the no-handler branch.
	 */
	protected final static String ATTRIBUTE_PROTOCOL_TYPE = "com.alterel.tm.multiplexor.protocol";

	private Map<ApplicationProtocol, IoHandlerAdapter> handlers;
	/**
	 * Local port to (host string, or null for any local address) to preset value; sessionOpened
	 * checks the null key before the exact host.
	 */
	private Map<Integer, Map<String, String>> portPresets;
	/**
	 * Idle time passed to MINA's setBothIdleTime, so it is in seconds; 30 unless the int
	 * constructor overrides it.
	 */
	private int idleTime;

	public IsoTNMSIoHandlerMultiplexor() {
		handlers = new HashMap<ApplicationProtocol, IoHandlerAdapter>();
		portPresets = new HashMap<>();
		idleTime = 30;
	}

	public IsoTNMSIoHandlerMultiplexor(int idle) {
		this();
		idleTime = idle;
	}

	public synchronized void addHandler(ApplicationProtocol protocol, IoHandlerAdapter handler) {
		handlers.put(protocol, handler);
	}

	public ApplicationProtocol getProtocol(IoSession session) {
		return (ApplicationProtocol) session.getAttribute(ATTRIBUTE_PROTOCOL_TYPE);
	}

	/**
	 * Returns null both when no protocol is stored and when no handler is registered for it;
	 * callers treat both cases as "protocol unknown".
	 */
	public IoHandlerAdapter getHandler(IoSession session) {
		ApplicationProtocol protocol = (ApplicationProtocol) session.getAttribute(ATTRIBUTE_PROTOCOL_TYPE);
		if (protocol == null) {
			return null;
		}
		synchronized (this) {
			return handlers.get(protocol);
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		logger.info("Client {} was connected with unknown yet protocol", session.getRemoteAddress());
		// The idle timer is set before any protocol is known, so a client that never sends
		// anything reaches sessionIdle and is closed there.
		session.getConfig().setBothIdleTime(idleTime);
		if (session.getLocalAddress() instanceof InetSocketAddress) {
			String preset = null;
			synchronized (this) {
				// The host key is InetAddress.toString(), of the form "hostname/literal", so
				// registered ip strings must use that same form to match.
				String localHost = ((InetSocketAddress) session.getLocalAddress()).getAddress().toString();
				int localPort = ((InetSocketAddress) session.getLocalAddress()).getPort();
				Map<String, String> byHost = portPresets.get(localPort);
				if (byHost != null) {
					// A preset registered with a null host applies to every local address on the
					// port and takes priority over a host-specific one.
					preset = byHost.get(null);
					if (preset == null) {
						preset = byHost.get(localHost);
					}
				}
			}
			if (preset != null) {
				// Set only when a preset matched; otherwise the attribute stays absent.
				session.setAttribute("net.port.preset", preset);
			}
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// A session that closes before its protocol is known has no handler to tell, so it is only
		// logged.
		IoHandlerAdapter handler = getHandler(session);
		if (handler == null) {
			logger.info("Client {} was disconnected without protocol knowledge", session.getRemoteAddress());
		} else {
			handler.sessionClosed(session);
		}
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		IoHandlerAdapter handler = getHandler(session);
		if (handler == null) {
			logger.info("Didn't receive from client {} anything, closing session", session.getRemoteAddress());
			// close(true) closes at once without flushing queued writes, which is enough because
			// nothing was ever exchanged.
			session.close(true);
		} else {
			handler.sessionIdle(session, status);
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		IoHandlerAdapter handler = getHandler(session);
		if (handler == null) {
			logger.info(String.format("Exception with client %s with unknown protocol, closing session", session.getRemoteAddress()), cause);
			session.close(true);
		} else {
			handler.exceptionCaught(session, cause);
		}
	}

	@Override
	public void messageReceived(IoSession session, Object wrappedMessage) throws Exception {
		IoHandlerAdapter handler = getHandler(session);
		if (handler == null) {
			// The protocol arrives under a different key than ATTRIBUTE_PROTOCOL_TYPE; copying it
			// over makes every later event dispatch directly, so this branch runs once per
			// session.
			ApplicationProtocol protocol = (ApplicationProtocol) session.getAttribute("com.alterel.tm.common.net.hycsupport.protocol");
			if (protocol == null) {
				logger.warn("Client {} protocol not determined. Closing connection.", session.getRemoteAddress());
				session.close(true);
				return;
			}
			session.setAttribute(ATTRIBUTE_PROTOCOL_TYPE, protocol);
			handler = getHandler(session);
			if (handler == null) {
				logger.warn("No handler for protocol {} to handle client {}. Closing connection.", protocol, session.getRemoteAddress());
				session.close(true);
				return;
			}
			// The protocol handler never saw the real create and open events, so they are replayed
			// here to let it set up its session state before its first message.
			handler.sessionCreated(session);
			handler.sessionOpened(session);
		}
		handler.messageReceived(session, wrappedMessage);
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		IoHandlerAdapter handler = getHandler(session);
		if (handler == null) {
			// A write finishing before a protocol is chosen is unexpected, so the session is
			// dropped.
			logger.warn("Somebody sent to client while protocol is not determined");
			session.close(true);
		} else {
			handler.messageSent(session, message);
		}
	}

	@Override
	public void sendSuccessResponse(IoSession session, ServerResponseData response) throws ProtocolException {
		IoHandlerAdapter handler = getHandler(session);
		if (handler != null) {
			if (handler instanceof IsoReplySender) {
				((IsoReplySender) handler).sendSuccessResponse(session, response);
			} else {
				logger.warn("Cannot send ISO reply since session is no in ISO protocol mode");
				session.close(true);
			}
		} else {
			session.close(true);
		}
	}

	@Override
	public void sendSuccessResponse(IoSession session, List<ServerResponseData> response) throws ProtocolException {
		IoHandlerAdapter handler = getHandler(session);
		if (handler != null) {
			if (handler instanceof IsoReplySender) {
				((IsoReplySender) handler).sendSuccessResponse(session, response);
			} else {
				logger.warn("Cannot send ISO reply since session is no in ISO protocol mode");
				session.close(true);
			}
		} else {
			session.close(true);
		}
	}

	@Override
	public void sendErrorResponse(IoSession session, String responseCode) {
		// Delegates with null extra fields, so both overloads share the dispatch and closing
		// rules.
		sendErrorResponse(session, responseCode, null);
	}

	@Override
	public void sendErrorResponse(IoSession session, String responseCode, Map<Integer, Object> extraIsoFields) {
		IoHandlerAdapter handler = getHandler(session);
		if (handler != null) {
			if (handler instanceof IsoReplySender) {
				((IsoReplySender) handler).sendErrorResponse(session, responseCode, extraIsoFields);
			} else {
				logger.warn("Cannot send ISO reply since session is no in ISO protocol mode");
				session.close(true);
			}
		} else {
			session.close(true);
		}
	}

	@Override
	public void sendResponse(IoSession session, BaseTnmsBody response) {
		IoHandlerAdapter handler = getHandler(session);
		if (handler != null) {
			if (handler instanceof TnmsReplySender) {
				((TnmsReplySender) handler).sendResponse(session, response);
			} else {
				logger.warn("Cannot send TNMS reply since session is no in TNMS protocol mode");
				session.close(true);
			}
		} else {
			session.close(true);
		}
	}

	@Override
	public void setTransponderMode(IoSession session, boolean transponder) {
		IoHandlerAdapter handler = getHandler(session);
		if (handler != null) {
			if (handler instanceof TnmsReplySender) {
				((TnmsReplySender) handler).setTransponderMode(session, transponder);
			} else {
				logger.warn("Cannot switch TMNS session into transponder mode since session is not in TNMS protocol mode");
				session.close(true);
			}
		} else {
			session.close(true);
		}
	}

	@Override
	public void sendResponse(IoSession session, BaseMultiApplicationMessage response) {
		IoHandlerAdapter handler = getHandler(session);
		if (handler != null) {
			if (handler instanceof MultiAppLoadReplySender) {
				((MultiAppLoadReplySender) handler).sendResponse(session, response);
			} else {
				logger.warn("Cannot send Turbo Load reply since session is not in Turbo Load protocol mode");
				session.close(true);
			}
		} else {
			session.close(true);
		}
	}

	/**
	 * Looks up by protocol directly and does not need a session.
	 */
	public synchronized IoHandlerAdapter getHandler(ApplicationProtocol protocol) {
		return handlers.get(protocol);
	}

	/**
	 * Registering the same port and ip again replaces the earlier value; ip may be null to cover
	 * every local address on the port.
	 */
	public synchronized void registerPresetAddress(String ip, int port, String value) {
		Map<String, String> byHost = portPresets.get(port);
		if (byHost == null) {
			byHost = new HashMap<String, String>();
			portPresets.put(port, byHost);
		}
		byHost.put(ip, value);
	}

	public synchronized void unregisterPresetAddresses() {
		// Affects only sessions opened later; sessions already opened keep their preset attribute.
		portPresets.clear();
	}
}
