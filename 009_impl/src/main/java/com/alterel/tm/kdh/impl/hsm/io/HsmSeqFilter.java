/*
 * Prepends a big-endian per-session counter of headerSize bytes to each outgoing buffer and strips
 * that many bytes from each received message. The counter starts at 0 in sessionCreated and is
 * incremented before every write, so the first request carries 1. Received headers are discarded
 * without checking them against sent numbers. With headerSize 0, writes pass through unchanged but
 * the counter still advances.
 */
package com.alterel.tm.kdh.impl.hsm.io;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;

public class HsmSeqFilter extends IoFilterAdapter {
	public static final String ATTR_FILTER_HSM_SEQ = "com.alterel.tm.kdh.impl.com.alterel.tm.kdh.impl.hsm.hsm.com.alterel.tm.kdh.impl.hsm.io.seq";
	private int headerSize;
	
	public HsmSeqFilter(int headerSize) {
		this.headerSize = headerSize;
	}
	
	public HsmSeqFilter() {
		this(4);
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
		// Requires sessionCreated to have stored the initial counter.
		int seq = (Integer) session.getAttribute(ATTR_FILTER_HSM_SEQ);
		seq++;
		session.setAttribute(ATTR_FILTER_HSM_SEQ, seq);
		if (headerSize == 0) {
			super.filterWrite(nextFilter, session, writeRequest);
		} else {
			// big-endian sequence number header
			byte[] header = new byte[headerSize];
			// The low byte goes last. For example, seq 258 with a 4-byte header gives 00 00 01 02.
			// A smaller header keeps only the low bytes.
			for (int i = 0; i < headerSize; i++) {
				header[headerSize - i - 1] = (byte) (seq & 0xFF);
				seq = seq >> 8;
			}
			IoBuffer buf = (IoBuffer) writeRequest.getMessage();
			IoBuffer frame = IoBuffer.allocate(buf.limit() + headerSize);
			frame.put(header);
			frame.put(buf);
			frame.flip();
			super.filterWrite(nextFilter, session, new DefaultWriteRequest(frame));
		}
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
		IoBuffer buffer = (IoBuffer) message;
		// Assumes each message is one whole frame. Skipping the header and then compacting leaves
		// the payload at position zero.
		buffer.skip(headerSize);
		buffer.compact();
		super.messageReceived(nextFilter, session, buffer);
	}

	@Override
	public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception {
		session.setAttribute(ATTR_FILTER_HSM_SEQ, 0);
		super.sessionCreated(nextFilter, session);
	}
}
