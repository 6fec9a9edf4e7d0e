// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.protocol.impl;

import ru.evdebex.jump.protocol.spi.ProtocolUnit;

/**
 * Makes one protocol unit of each frame, with channel and priority 0. The callers pass false for both flags
 * (no channel and no priority header in the frame), the only form this stand-in supports.
 */
public class SingleFrameMessagesFactory {

    public SingleFrameMessagesFactory(boolean channelHeader, boolean priorityHeader) {
        if (channelHeader || priorityHeader) {
            throw new UnsupportedOperationException("Channel and priority headers are not supported");
        }
    }

    public ProtocolUnit fromFrame(byte[] frame) {
        return new ProtocolMessageImpl(0, 0, frame);
    }

    public byte[] toFrame(ProtocolUnit unit) {
        return unit.getBody();
    }
}
