// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.protocol.impl;

import ru.evdebex.jump.protocol.spi.ProtocolUnit;

public class ProtocolMessageImpl implements ProtocolUnit {

    private final int channel;
    private final int priority;
    private final byte[] body;

    public ProtocolMessageImpl(int channel, int priority, byte[] body) {
        this.channel = channel;
        this.priority = priority;
        this.body = body;
    }

    @Override
    public int getChannel() {
        return channel;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public byte[] getBody() {
        return body;
    }
}
