// Stand-in for the absent ru.evdebex.jump library (written from its callers in this project).
package ru.evdebex.jump.protocol.spi;

/** One message body as carried by the protocol filters, with its channel and priority. */
public interface ProtocolUnit {

    int getChannel();

    int getPriority();

    byte[] getBody();
}
