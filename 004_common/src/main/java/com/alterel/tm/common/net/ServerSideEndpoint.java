package com.alterel.tm.common.net;

import com.alterel.tm.common.stat.StatSubject;
import com.alterel.tm.common.stat.StatisticsCollector;

/**
 * An endpoint that is reached by terminal creating outgoing TCP/IP connections or incoming RS232 connections
 */
public interface ServerSideEndpoint {

    /** Attribute name for storing session port preset as {@link PortPreset} instance */
    public static final String ATTR_PORT_PRESET="net.port.preset";

    /**
     * Shared statistics subjects, so every endpoint reports under the same names.
     */
    public static final StatSubject
            statConnections=new StatSubject("net.connections", true, false, false),
            statRPS=new StatSubject("net.rps", true, true, true),
            statDialogsSuccess=new StatSubject("dialogs.success", true, false, false),
            statDialogsFailed=new StatSubject("dialogs.error", true, false, false),
            statSessionTime=new StatSubject("dialogs.time", true, false, true)
    ;

    /**
     * Tells which application protocol this endpoint serves.
     */
    public ApplicationProtocol getEndpointProtocol();

    /**
     * @return Human-readable name of connection endpoint
     */
    public String getName();

    /** Should return non-null value */
    public StatisticsCollector getStatisticsCollector();

    /**
     * Called by protocol stack when this endpoint is registered in {@link ProtocolHandler}
     */
    public void endpointRegistered();

    /**
     * Called by protocol stack when this endpoint is unregistered in {@link ProtocolHandler}
     */
    public void endpointUnregistered();

}
