/*
 * A MINA filter that adds a five-byte header to each outgoing IoBuffer and removes five bytes from
 * each incoming one. The header is one byte of message type, then the destination short, then the
 * source short, all fixed at construction. A framed write keeps the original request as its
 * parent, so messageSent reports the caller's own request upstream.
 */
package com.alterel.tm.common.net.hycsupport;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestWrapper;

import ru.evdebex.jump.JumpException;

public class TPDUWrapperFilter extends IoFilterAdapter {

	private short src;
	private short dst;
	private short msgType;
	
	public TPDUWrapperFilter(short msgType, short src, short dst) {
		super();
		this.src = src;
		this.dst = dst;
		this.msgType = msgType;
	}

	@Override
	public void filterWrite(IoFilter.NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
		if (!(writeRequest.getMessage() instanceof IoBuffer)) {
			throw new IllegalArgumentException("Message is not a MarshalledObjectWrapper.");
		}
		IoBuffer buf = (IoBuffer) writeRequest.getMessage();
		// Example: a 20-byte payload gives a 25-byte frame, 5 header bytes plus the payload.
		IoBuffer frame = IoBuffer.allocate(buf.limit() + 5);
		// The cast keeps only the low 8 bits of msgType.
		frame.put((byte) msgType); // Message type
		frame.putShort(dst); // Destination address
		frame.putShort(src); // Source address
		frame.put(buf);
		frame.flip();
		super.filterWrite(nextFilter, session, new TPDUFrameWriteRequest(frame, writeRequest));
	}

	@Override
	public void messageReceived(IoFilter.NextFilter nextFilter, IoSession session, Object message) throws Exception {
		if (!(message instanceof IoBuffer)) {
			throw new JumpException("Message is not an IoBuffer instance");
		}
		IoBuffer buf = (IoBuffer) message;
		// A message shorter than five bytes gives a negative size, and allocate throws.
		IoBuffer subBuf = IoBuffer.allocate(buf.limit() - 5);
		buf.skip(5); // Jump the TPDU frame away
		subBuf.put(buf);
		// When the copy fills subBuf exactly, compact leaves position 0 and limit at capacity, so
		// the next filter reads it as if after flip.
		subBuf.compact();
		nextFilter.messageReceived(session, subBuf);
	}

	@Override
	public void messageSent(IoFilter.NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
		// The cast holds only because filterWrite wraps every write that passes down through this
		// filter.
		nextFilter.messageSent(session, ((TPDUFrameWriteRequest) writeRequest).getParentRequest());
	}

	/**
	 * Swaps in the framed buffer as the message while delegating everything else to the caller's
	 * request.
	 */
	static class TPDUFrameWriteRequest extends WriteRequestWrapper {

		private IoBuffer buf;

		public TPDUFrameWriteRequest(IoBuffer buf, WriteRequest parentRequest) {
			super(parentRequest);
			this.buf = buf;
		}

		@Override
		public IoBuffer getMessage() {
			return buf;
		}
	}
}
