// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.protocol.impl;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestWrapper;

import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.protocol.spi.ProtocolUnit;

/**
 * Unmarshals received protocol units into MarshalledObjectWrapper and marshals written MarshalledObjectWrapper
 * into protocol units.
 */
public class MarshallerFilter extends IoFilterAdapter {

    private final Marshaller marshaller;

    public MarshallerFilter(Marshaller marshaller) {
        this.marshaller = marshaller;
    }

    @Override
    public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
        ProtocolUnit unit = (ProtocolUnit) message;
        Object obj = marshaller.unmarshal(new FifoBuffer(unit.getBody()));
        nextFilter.messageReceived(session, new MarshalledObjectWrapper(unit.getChannel(), unit.getPriority(), obj));
    }

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        MarshalledObjectWrapper wrapper = (MarshalledObjectWrapper) writeRequest.getMessage();
        FifoBuffer out = new FifoBuffer();
        marshaller.marshall(wrapper.getObject(), out);
        nextFilter.filterWrite(session, new ObjectWriteRequest(
                new ProtocolMessageImpl(wrapper.getChannel(), wrapper.getPriority(), out.toByteArray()), writeRequest));
    }

    @Override
    public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        nextFilter.messageSent(session, ((ObjectWriteRequest) writeRequest).getParentRequest());
    }

    /** A write request carrying a transformed message; messageSent hands the parent request up again. */
    public static class ObjectWriteRequest extends WriteRequestWrapper {

        private final Object message;

        public ObjectWriteRequest(Object message, WriteRequest parentRequest) {
            super(parentRequest);
            this.message = message;
        }

        @Override
        public Object getMessage() {
            return message;
        }
    }
}
