/*
 * Builds and runs a TCP server that accepts ISO 8583, TNMS and multi-application load traffic on
 * the same listening sockets, as a Spring bean. afterPropertiesSet must run before anything else:
 * it creates the MINA acceptor, the filter chain that frames and unmarshals messages per protocol,
 * and a multiplexing handler that hands each session to one of three protocol handlers. bind and
 * unbind then open and close listening addresses and keep the multiplexor's per-address preset
 * names in step. Endpoint registration events are sent by endpoint type to the matching handler,
 * so they also depend on the handlers created in afterPropertiesSet.
 */
package com.alterel.tm.server;

import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.ma.BaseMultiApplicationMessage;
import com.alterel.tm.common.net.ApplicationProtocol;
import com.alterel.tm.common.net.ServerSideEndpoint;
import com.alterel.tm.common.net.hycsupport.AutoTpduIsoTnmsFilter;
import com.alterel.tm.common.net.hycsupport.IsoTNMSIoHandlerMultiplexor;
import com.alterel.tm.common.net.iso8583.ServerIso8583IoHandler;
import com.alterel.tm.common.net.iso8583.ServerSideIso8583Endpoint;
import com.alterel.tm.common.net.ma.ServerMultiAppLoadIoHandler;
import com.alterel.tm.common.net.ma.ServerSideMultiAppLoadEndpoint;
import com.alterel.tm.common.net.tnms.ServerSideTnmsEndpoint;
import com.alterel.tm.common.net.tnms.ServerTnmsIoHandler;
import com.alterel.tm.common.net.trace.TraceFilter;
import com.alterel.tm.common.tnms.TNMSMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.List;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.AbstractBeanFactory;

import ru.evdebex.jump.annotation.DataSize;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.protocol.Jump;
import ru.evdebex.jump.protocol.JumpLogger;
import ru.evdebex.jump.protocol.impl.FrameEncoderFilter;
import ru.evdebex.jump.protocol.impl.MessageFilter;
import ru.evdebex.jump.protocol.impl.ProtocolUnitFilter;
import ru.evdebex.jump.protocol.impl.SingleFrameMessagesFactory;

public class TcpIpIso8583AndTnmsServer implements InitializingBean, DisposableBean, EndpointListener {
    private Logger logger = LoggerFactory.getLogger(TcpIpIso8583AndTnmsServer.class);
    private NioSocketAcceptor acceptor;
    /**
     * Read only in afterPropertiesSet, where it goes to the ISO 8583 handler's constructor, so a
     * change made after startup has no effect.
     */
    private int maxDataFieldSize = 970;

    private ServerIso8583IoHandler isoHandler;
    private AbstractBeanFactory beanFactory;
    private ServerTnmsIoHandler tnmsHandler;
    private ServerMultiAppLoadIoHandler maHandler;
    /**
     * Passed to the NioSocketAcceptor constructor, so it must be set before afterPropertiesSet
     * runs.
     */
    private int threadCount;
    /**
     * Handed to the multiplexing handler at startup; setting it later does not reach the running
     * handler.
     */
    private int idleTime;

    /**
     * The null check covers the case where afterPropertiesSet never created the acceptor; unbind
     * releases the sockets before dispose releases the acceptor itself.
     */
    public void destroy() throws Exception {
        if (acceptor != null) {
            acceptor.unbind();
            acceptor.dispose();
        }
    }

    public void afterPropertiesSet() throws Exception {
        logger.debug("APACHE MINA SESSION IDLE TIME = "+idleTime);
        logger.debug("APACHE MINA SESSION THREAD COUNT = "+threadCount);
        acceptor = new NioSocketAcceptor(threadCount);
        final DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
        AutoTpduIsoTnmsFilter tpduFilter = new AutoTpduIsoTnmsFilter();
        // Each protocol gets its own marshaller; ISO and TNMS decode into a single message class,
        // while the load protocol picks among the listed subclasses using a tiny big-endian size
        // field.
        tpduFilter.addProtocol(ApplicationProtocol.iso8583, Marshaller.createSingleClassMarshaller(Iso8583Message.class));
        tpduFilter.addProtocol(ApplicationProtocol.tnms, Marshaller.createSingleClassMarshaller(TNMSMessage.class));
        tpduFilter.addProtocol(ApplicationProtocol.maLoad, Marshaller.createMultiClassMarshaller(DataSize.TINY, ByteOrder.BIG_ENDIAN, BaseMultiApplicationMessage.subclasses));

        // Incoming data passes these filters in the order added, so the protocol marshaller at the
        // end only ever sees framed, wrapped messages; outgoing messages pass them in reverse.
        chain.addLast(TraceFilter.class.getName(), new TraceFilter());
        chain.addLast("jump-encoder", new FrameEncoderFilter(false));
        chain.addLast("jump-unit-encoder", new ProtocolUnitFilter(new SingleFrameMessagesFactory(false, false)));
        chain.addLast("jump-msgwrapper", new MessageFilter());
        chain.addLast("jump-marshaller", tpduFilter);

        Jump.addLogger(chain, new JumpLogger(logger));

        this.isoHandler = new ServerIso8583IoHandler(maxDataFieldSize);
        this.tnmsHandler = new ServerTnmsIoHandler();
        this.maHandler = new ServerMultiAppLoadIoHandler();

        // bind and unbind cast the acceptor's handler back to this type, so the handler installed
        // here must stay a multiplexor.
        IsoTNMSIoHandlerMultiplexor handler = new IsoTNMSIoHandlerMultiplexor(idleTime);
        acceptor.setHandler(handler);
        handler.addHandler(ApplicationProtocol.iso8583, isoHandler);
        handler.addHandler(ApplicationProtocol.tnms, tnmsHandler);
        handler.addHandler(ApplicationProtocol.maLoad, maHandler);
    }

    @Override
    public void bind(List<EndpointAddress> addresses) {
        for (EndpointAddress address : addresses) {
            InetSocketAddress sockedAddress;
            // A null or empty host binds the wildcard address on that port, and the preset is then
            // registered with a null host so both use the same key.
            if (address.getHost() != null && !address.getHost().isEmpty()) {
                sockedAddress = new InetSocketAddress(address.getHost(), address.getPort());
            } else {
                sockedAddress = new InetSocketAddress(address.getPort());
            }

            ((IsoTNMSIoHandlerMultiplexor) acceptor.getHandler()).registerPresetAddress(
                    address.getHost() != null && !address.getHost().isEmpty() ? address.getHost() : null,
                    address.getPort(), address.getPreset().name());

            // retry binding a few times before giving up on this address
            for (int i = 0; i < 5; i++) {
                // On success the loop ends; each failure is logged and retried, for five attempts
                // about 200 ms apart. After the last failure the address simply stays unbound and
                // the next address is tried.
                try {
                    acceptor.bind(sockedAddress);
                    break;
                } catch (IOException e) {
                    logger.error("Error binding server address " + sockedAddress, e);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        // The interrupt flag is restored and retries for this address stop, but
                        // the outer loop still goes on to the remaining addresses.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears every preset mapping, then unbinds every address the acceptor holds, not only those
     * from one bind call.
     */
    @Override
    public void unbind() {
        ((IsoTNMSIoHandlerMultiplexor) acceptor.getHandler()).unregisterPresetAddresses();
        acceptor.unbind();
    }

    public int getMaxDataFieldSize() {
        return maxDataFieldSize;
    }

    public void setMaxDataFieldSize(int maxDataFieldSize) {
        this.maxDataFieldSize = maxDataFieldSize;
    }

    // events

    @Override
    public void endpointRegistered(ServerSideEndpoint endpoint) {
        // Endpoints of any other type, and null, fail every instanceof test and are ignored.
        if (endpoint instanceof ServerSideIso8583Endpoint) {
            isoHandler.addServerEndpoint((ServerSideIso8583Endpoint) endpoint);
        } else if (endpoint instanceof ServerSideTnmsEndpoint) {
            tnmsHandler.registerEndpoint((ServerSideTnmsEndpoint) endpoint);
        } else if (endpoint instanceof ServerSideMultiAppLoadEndpoint) {
            maHandler.registerEndpoint((ServerSideMultiAppLoadEndpoint) endpoint);
        }
    }

    /**
     * ISO endpoints are removed by processing code and message type rather than by the endpoint
     * object, so another endpoint with the same pair would also be removed.
     */
    @Override
    public void endpointUnregistered(ServerSideEndpoint endpoint) {
        if (endpoint instanceof ServerSideIso8583Endpoint) {
            isoHandler.removeServerEndpoint(((ServerSideIso8583Endpoint) endpoint).getProcessingCode(),
                    ((ServerSideIso8583Endpoint) endpoint).getMessageType());
        } else if (endpoint instanceof ServerSideTnmsEndpoint) {
            tnmsHandler.unregisterEndpoint((ServerSideTnmsEndpoint) endpoint);
        } else if (endpoint instanceof ServerSideMultiAppLoadEndpoint) {
            maHandler.unregisterEndpoint((ServerSideMultiAppLoadEndpoint) endpoint);
        }
    }

    /**
     * These are the same three protocols given marshallers in the filter chain and handlers in the
     * multiplexor.
     */
    @Override
    public boolean isProtocolAccepted(ApplicationProtocol protocol) {
        return protocol == ApplicationProtocol.iso8583
                || protocol == ApplicationProtocol.tnms
                || protocol == ApplicationProtocol.maLoad;
    }

    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Has no effect once afterPropertiesSet has built the acceptor.
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }
}
