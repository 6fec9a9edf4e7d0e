// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.protocol;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.slf4j.Logger;

import ru.evdebex.jump.buffer.HexUtils;

/** Pass-through filter that logs received and written messages (bytes in hex) at debug level. */
public class JumpLogger extends IoFilterAdapter {

    private final Logger logger;

    public JumpLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("{} received: {}", session.getRemoteAddress(), describe(message));
        }
        nextFilter.messageReceived(session, message);
    }

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("{} sent: {}", session.getRemoteAddress(), describe(writeRequest.getMessage()));
        }
        nextFilter.filterWrite(session, writeRequest);
    }

    private static String describe(Object message) {
        if (message instanceof IoBuffer) {
            IoBuffer b = (IoBuffer) message;
            byte[] bytes = new byte[b.remaining()];
            b.duplicate().get(bytes);
            return HexUtils.toHex(bytes, " ");
        }
        if (message instanceof byte[]) {
            return HexUtils.toHex((byte[]) message, " ");
        }
        return String.valueOf(message);
    }
}
