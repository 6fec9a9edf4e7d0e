/*
 * Accepts connections for the sa protocol only. It owns one MINA acceptor with a trace filter and
 * an SA handler. The acceptor is created when the bean initializes, so bind and unbind work only
 * after that. The dispatcher hands it addresses: each is registered with the handler under its
 * preset and then bound with retries. Unbinding clears those presets. Endpoint events add or
 * remove SA endpoints in the handler, and destroy releases the acceptor.
 */
package com.alterel.tm.server;

import com.alterel.tm.common.net.ApplicationProtocol;
import com.alterel.tm.common.net.ServerSideEndpoint;
import com.alterel.tm.common.net.sa.ServerSAIoHandler;
import com.alterel.tm.common.net.sa.ServerSideSAEndpoint;
import com.alterel.tm.common.net.trace.TraceFilter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class SAServer implements InitializingBean, DisposableBean, EndpointListener {
	private Logger logger = LoggerFactory.getLogger(SAServer.class);
	private NioSocketAcceptor acceptor;
	private ServerSAIoHandler saHandler;
	
	@Override
	public void destroy() throws Exception {
		// Guards against destroy running when initialization never created the acceptor.
		if(acceptor != null) {
			acceptor.unbind();
			acceptor.dispose();
		}
	}
	@Override
	public void afterPropertiesSet() throws Exception {
		acceptor = new NioSocketAcceptor();
		DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
		chain.addLast(TraceFilter.class.getName(), new TraceFilter());
		
		saHandler = new ServerSAIoHandler();
		
		acceptor.setHandler(saHandler);
	}
	@Override
	public void bind(List<EndpointAddress> addresses) {
		for(EndpointAddress a: addresses) {
            InetSocketAddress sockedAddress;
            // A null or empty host gives a wildcard address on all interfaces.
            if(a.getHost() != null && !a.getHost().isEmpty()) {
            	sockedAddress = new InetSocketAddress(a.getHost(), a.getPort());
            }else {
            	sockedAddress = new InetSocketAddress(a.getPort());
            }
			((ServerSAIoHandler)acceptor.getHandler()).registerPresetAddress((a.getHost() != null && !a.getHost().isEmpty())?a.getHost():null, a.getPort(), a.getPreset().name());
			// Up to five attempts, 200 ms apart. After the last failure the address stays unbound
			// with only logged errors, and no exception is raised. On interrupt, the flag is
			// restored and retries stop. Later addresses then get a single attempt each, since
			// sleep throws at once while the flag is set.
			for(int i = 0; i < 5; i++) {
				try {
					acceptor.bind(sockedAddress);
					break;
				} catch (IOException e) {
					logger.error("Error binding server address "+sockedAddress, e);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}
	@Override
	public void unbind() {
		((ServerSAIoHandler)acceptor.getHandler()).unregisterPresetAddresses();
		acceptor.unbind();
	}
	@Override
	public void endpointRegistered(ServerSideEndpoint endpoint) {
		// Endpoints of other types are ignored.
		if(endpoint instanceof ServerSideSAEndpoint) {
			saHandler.addEndpoint((ServerSideSAEndpoint)endpoint);
		}
	}
	@Override
	public void endpointUnregistered(ServerSideEndpoint endpoint) {
		if(endpoint instanceof ServerSideSAEndpoint) {
			saHandler.removeEndpoint((ServerSideSAEndpoint)endpoint);
		}
	}
	@Override
	public boolean isProtocolAccepted(ApplicationProtocol protocol) {
		return protocol == ApplicationProtocol.sa;
	}
}
