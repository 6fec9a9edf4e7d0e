/*
 * Contract the dispatcher uses to drive a server: protocol filtering, endpoint add/remove, and
 * unbind followed by bind with that server's addresses.
 */
package com.alterel.tm.server;

import com.alterel.tm.common.net.ApplicationProtocol;
import com.alterel.tm.common.net.ServerSideEndpoint;

import java.util.List;

public interface EndpointListener {
	void endpointRegistered(ServerSideEndpoint endpoint);
	void endpointUnregistered(ServerSideEndpoint endpoint);
	boolean isProtocolAccepted(ApplicationProtocol protocol);
	void unbind();
	void bind(List<EndpointAddress> addresses);
}
