// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.protocol.impl;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

/**
 * Frames: a 2-byte big-endian length, not counting itself, then the frame bytes. Received bytes are gathered per
 * session until a whole frame is in; each frame goes up as a byte[]. Written byte[] frames go down as IoBuffers.
 */
public class FrameEncoderFilter extends IoFilterAdapter {

    private static final AttributeKey PENDING = new AttributeKey(FrameEncoderFilter.class, "pending");

    /** @param lengthIncludesHeader callers pass false, the only form this stand-in supports */
    public FrameEncoderFilter(boolean lengthIncludesHeader) {
        if (lengthIncludesHeader) {
            throw new UnsupportedOperationException("Only lengths excluding the header are supported");
        }
    }

    @Override
    public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
        IoBuffer in = (IoBuffer) message;
        IoBuffer pending = (IoBuffer) session.getAttribute(PENDING);
        if (pending == null) {
            pending = IoBuffer.allocate(in.remaining()).setAutoExpand(true);
            session.setAttribute(PENDING, pending);
        }
        pending.put(in);
        pending.flip();
        while (pending.remaining() >= 2) {
            int len = pending.getUnsignedShort(pending.position());
            if (pending.remaining() < 2 + len) {
                break;
            }
            pending.skip(2);
            byte[] frame = new byte[len];
            pending.get(frame);
            nextFilter.messageReceived(session, frame);
        }
        pending.compact();
    }

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        byte[] frame = (byte[]) writeRequest.getMessage();
        if (frame.length > 0xFFFF) {
            throw new IllegalArgumentException("Frame too long: " + frame.length);
        }
        IoBuffer out = IoBuffer.allocate(frame.length + 2);
        out.putUnsignedShort(frame.length);
        out.put(frame);
        out.flip();
        nextFilter.filterWrite(session, new MarshallerFilter.ObjectWriteRequest(out, writeRequest));
    }

    @Override
    public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        nextFilter.messageSent(session, ((MarshallerFilter.ObjectWriteRequest) writeRequest).getParentRequest());
    }
}
