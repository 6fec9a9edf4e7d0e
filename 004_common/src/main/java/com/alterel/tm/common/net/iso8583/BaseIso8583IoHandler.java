/*
 * Base for ISO 8583 MINA handlers, with helpers to split an outbound payload into packets and join
 * inbound parts back together. It keeps per-session dialog state, an outbound packet counter and
 * the STAN as session attributes, reading them with defaults when they are absent. The maximum
 * packet size defaults to 997 unless a subclass passes another value.
 */
package com.alterel.tm.common.net.iso8583;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseIso8583IoHandler extends IoHandlerAdapter {

	/**
	 * Stored under ATTRIBUTE_STATE; a session with no stored state reads as idle.
	 */
	protected enum State {

		idle, waitForReceiveConfirm, waitForPacket, serverProcessing
	}
	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	protected final static String ATTRIBUTE_LISTENER = "com.alterel.tm.listener";
	protected final static String ATTRIBUTE_OUTBOUND_DATA = "com.alterel.tm.outbound.data";
	public final static String ATTRIBUTE_DATAFIELD_SIZE = "com.alterel.tm.outbound.data.size";
	protected final static String ATTRIBUTE_OUTBOUND_DIALOG = "com.alterel.tm.outbound.dialog";
	protected final static String ATTRIBUTE_INBOUND_DATA = "com.alterel.tm.inbound.data";
	protected final static String ATTRIBUTE_OUTBOUND_COUNTER = "com.alterel.tm.outbound.counter";
	protected final static String ATTRIBUTE_OUTBOUND_STAN = "com.alterel.tm.outbound.stan";
	protected final static String ATTRIBUTE_STATE = "com.alterel.tm.state";
	protected int defaultPacketSize;

	protected BaseIso8583IoHandler(int defaultPacketSize) {
		this.defaultPacketSize = defaultPacketSize;
	}

	protected BaseIso8583IoHandler() {
		this(997);
	}

	/**
	 * Null gives null. Data shorter than maxPacketSize is returned as the same array, not copied.
	 * Otherwise it is cut into copied chunks of maxPacketSize plus a shorter remainder. Example
	 * with 997: 2000 bytes give 997, 997 and 6, and exactly 997 gives one copied chunk.
	 */
	protected List<byte[]> splitData(byte[] totalData, int maxPacketSize) {
		if (totalData == null) {
			return null;
		}
		List<byte[]> result = new ArrayList<byte[]>();
		if (totalData.length < maxPacketSize) {
			result.add(totalData);
			return result;
		}
		int pos = 0;
		byte[] packet;
		do {
			packet = new byte[Math.min(maxPacketSize, totalData.length - pos)];
			System.arraycopy(totalData, pos, packet, 0, packet.length);
			pos += packet.length;
			result.add(packet);
		} while (pos < totalData.length);
		return result;
	}

	/**
	 * Concatenates the parts in list order; an empty list yields a zero-length array.
	 */
	protected byte[] glueData(List<byte[]> glueParts) {
		int totalLength = 0;
		for (byte[] part : glueParts) {
			totalLength += part.length;
		}
		byte[] result = new byte[totalLength];
		int pos = 0;
		for (byte[] part : glueParts) {
			System.arraycopy(part, 0, result, pos, part.length);
			pos += part.length;
		}
		return result;
	}

	protected State getDialogState(IoSession session) {
		// Falls back to idle, so a fresh session needs no setup before its first state check.
		return (State) session.getAttribute(ATTRIBUTE_STATE, State.idle);
	}

	protected void setDialogState(IoSession session, State newState) {
		session.setAttribute(ATTRIBUTE_STATE, newState);
	}

	protected int getOutboundPacketCounter(IoSession session) {
		// A session that never stored a counter reads 0; getStan below defaults the same way.
		return (Integer) session.getAttribute(ATTRIBUTE_OUTBOUND_COUNTER, 0);
	}

	protected void setOutboundPacketCounter(IoSession session, int newCounter) {
		session.setAttribute(ATTRIBUTE_OUTBOUND_COUNTER, newCounter);
	}

	protected void setStan(IoSession session, int stan) {
		session.setAttribute(ATTRIBUTE_OUTBOUND_STAN, stan);
	}

	protected int getStan(IoSession session) {
		return (Integer) session.getAttribute(ATTRIBUTE_OUTBOUND_STAN, 0);
	}

	// STAN stays within six digits and never becomes zero
	protected int getNextStan(int currentStan) {
		// Example: 999999 + 1 = 1000000, which is 0 mod 1000000 and so becomes 1; 41 becomes 42.
		int newStan = (currentStan + 1) % 1000000;
		return newStan == 0 ? 1 : newStan;
	}
}
