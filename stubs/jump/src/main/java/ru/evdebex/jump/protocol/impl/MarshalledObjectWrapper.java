// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.protocol.impl;

/** An unmarshalled object (or one to be marshalled) with the channel and priority of its unit. */
public class MarshalledObjectWrapper {

    private final int channel;
    private final int priority;
    private final Object object;

    public MarshalledObjectWrapper(int channel, int priority, Object object) {
        this.channel = channel;
        this.priority = priority;
        this.object = object;
    }

    public int getChannel() {
        return channel;
    }

    public int getPriority() {
        return priority;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
