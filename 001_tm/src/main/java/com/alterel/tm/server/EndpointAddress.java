/*
 * Mutable description of one address a listener should bind: protocol, port, optional host and
 * port preset. The dispatcher builds one per table row that the listener accepts.
 */
package com.alterel.tm.server;

import com.alterel.tm.common.net.ApplicationProtocol;
import com.alterel.tm.common.net.PortPreset;

public class EndpointAddress {
	private ApplicationProtocol protocol;
	private int port;
	/**
	 * Null or empty means bind on all local addresses, which is how SAServer treats it.
	 */
	private String host;
	private PortPreset preset;
	
	public EndpointAddress() {
		
	}
	
	public EndpointAddress(ApplicationProtocol protocol, int port, String host, PortPreset preset) {
		this.protocol = protocol;
		this.port = port;
		this.host = host;
		this.preset = preset;
	}

	public ApplicationProtocol getProtocol() {
		return protocol;
	}

	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	public PortPreset getPreset() {
		return preset;
	}

	public void setProtocol(ApplicationProtocol protocol) {
		this.protocol = protocol;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPreset(PortPreset preset) {
		this.preset = preset;
	}
	
}
