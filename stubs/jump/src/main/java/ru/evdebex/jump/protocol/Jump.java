// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.protocol;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.protocol.impl.FrameEncoderFilter;
import ru.evdebex.jump.protocol.impl.MarshalledObjectWrapper;
import ru.evdebex.jump.protocol.impl.MarshallerFilter;
import ru.evdebex.jump.protocol.impl.MessageFilter;
import ru.evdebex.jump.protocol.impl.ProtocolUnitFilter;
import ru.evdebex.jump.protocol.impl.SingleFrameMessagesFactory;

/** Builds the filter chain that carries marshalled objects over length-prefixed frames. */
public final class Jump {

    private Jump() {
    }

    /** Adds framing, protocol unit, message and marshaller filters at the end of the chain. */
    public static void addFilters(DefaultIoFilterChainBuilder chain, Marshaller marshaller,
            boolean lengthIncludesHeader, boolean channelHeader, boolean priorityHeader) {
        chain.addLast("jump-encoder", new FrameEncoderFilter(lengthIncludesHeader));
        chain.addLast("jump-unit-encoder",
                new ProtocolUnitFilter(new SingleFrameMessagesFactory(channelHeader, priorityHeader)));
        chain.addLast("jump-msgwrapper", new MessageFilter());
        chain.addLast("jump-marshaller", new MarshallerFilter(marshaller));
    }

    /** Adds the logger first in the chain, where it sees the raw bytes. */
    public static void addLogger(DefaultIoFilterChainBuilder chain, JumpLogger logger) {
        chain.addFirst("jump-logger", logger);
    }

    /** Writes an object through the marshaller filter, on channel 0 with priority 0. */
    public static WriteFuture writeObject(IoSession session, Object object) {
        return session.write(new MarshalledObjectWrapper(0, 0, object));
    }
}
