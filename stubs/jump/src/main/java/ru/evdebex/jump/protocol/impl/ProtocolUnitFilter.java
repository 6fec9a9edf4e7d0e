// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.protocol.impl;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

import ru.evdebex.jump.protocol.spi.ProtocolUnit;

/** Turns received frames (byte[]) into protocol units and written protocol units into frames. */
public class ProtocolUnitFilter extends IoFilterAdapter {

    private final SingleFrameMessagesFactory factory;

    public ProtocolUnitFilter(SingleFrameMessagesFactory factory) {
        this.factory = factory;
    }

    @Override
    public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
        nextFilter.messageReceived(session, factory.fromFrame((byte[]) message));
    }

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        byte[] frame = factory.toFrame((ProtocolUnit) writeRequest.getMessage());
        nextFilter.filterWrite(session, new MarshallerFilter.ObjectWriteRequest(frame, writeRequest));
    }

    @Override
    public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        nextFilter.messageSent(session, ((MarshallerFilter.ObjectWriteRequest) writeRequest).getParentRequest());
    }
}
