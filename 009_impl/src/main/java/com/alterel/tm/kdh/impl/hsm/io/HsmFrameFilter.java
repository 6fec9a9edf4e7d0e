/*
 * Adds a two-byte length prefix to each outgoing buffer and rebuilds incoming bytes into
 * length-delimited messages. Received chunks are appended to a per-session accumulation buffer,
 * which sessionCreated must set up before any data arrives. Each complete frame is passed on as
 * its own buffer, and any partial frame stays buffered until the next chunk arrives.
 */
package com.alterel.tm.kdh.impl.hsm.io;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;

public class HsmFrameFilter extends IoFilterAdapter {
	private final static String ATTR_BUFFER = "com.alterel.tm.kdh.impl.com.alterel.tm.kdh.impl.hsm.hsm.com.alterel.tm.kdh.impl.hsm.io.buffer";
	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
		IoBuffer buf = (IoBuffer) writeRequest.getMessage();
		IoBuffer frame = IoBuffer.allocate(buf.limit() + 2);
		// The length goes into the first two bytes. The reader treats them as unsigned, so
		// payloads up to 65535 bytes round-trip.
		frame.putShort((short) buf.limit());
		frame.put(buf);
		frame.flip();

		super.filterWrite(nextFilter, session, new DefaultWriteRequest(frame));
	}
	
	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
		IoBuffer buffer = (IoBuffer) session.getAttribute(ATTR_BUFFER);
		buffer.put((IoBuffer) message);
		
		buffer.flip();
		// At least two bytes must be present to read a length header.
		while(buffer.limit() - buffer.position() >= 2) {
			buffer.mark();
			int len = buffer.getUnsignedShort();
			
			// If the payload is incomplete, position is rewound to the mark so the header is read
			// again next time. For example, a header of 5 followed by 3 bytes leaves all 5 bytes
			// buffered.
			if (buffer.limit() - buffer.position() < len) {
				buffer.reset();
				break;
			}
			IoBuffer subBuffer = IoBuffer.allocate(len);
			subBuffer.put(buffer.array(), buffer.position(), len);
			// Compact brings the copy's position back to zero so the next filter reads from the
			// start.
			subBuffer.compact();
			nextFilter.messageReceived(session, subBuffer);
			// Copying from the backing array does not move the accumulation buffer, so the payload
			// is skipped explicitly.
			buffer.skip(len);
		}
		// Moves any leftover partial frame to the front and leaves the buffer ready for the next
		// put.
		buffer.compact();
	}
	

	@Override
	public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception {
		session.setAttribute(ATTR_BUFFER, IoBuffer.allocate(4096).setAutoExpand(true));
		super.sessionCreated(nextFilter, session);
	}
}
