/*
 * Spring configuration that builds the two socket servers and the dispatcher that binds them to
 * configured ports, along with the MINA filters. The TCP server is given its thread count and idle
 * time from properties. The dispatcher receives the shared config holder and both servers as
 * listeners. When it initializes, it reads the port table and hands each server its addresses.
 */
package com.alterel.tm.config;

import com.alterel.tm.common.config.ConfigPropertyHolder;
import com.alterel.tm.server.EndpointListener;
import com.alterel.tm.server.EndpointsDispatcher;
import com.alterel.tm.server.SAServer;
import com.alterel.tm.server.TcpIpIso8583AndTnmsServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.filter.logging.MdcInjectionFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
public class MinaSocketConfig {
	
	private final static Logger LOG = LoggerFactory.getLogger(MinaSocketConfig.class);
	
	@Autowired
	private ConfigPropertyHolder configHolder;
	
	/**
	 * Read from the session.thread.count property and passed on to the TCP server bean.
	 */
	@Value("${session.thread.count}")
	private int threadCount;
	
	/**
	 * Read from session.idle.time and passed to the TCP server as its idle time.
	 */
	@Value("${session.idle.time}")
	private int idleTime;
	
	@Bean
    public TcpIpIso8583AndTnmsServer getTcpIpIso8583AndTnmsServer() {
		TcpIpIso8583AndTnmsServer tcpIpIso8583AndTnmsServer = new TcpIpIso8583AndTnmsServer();
		tcpIpIso8583AndTnmsServer.setThreadCount(threadCount);
		tcpIpIso8583AndTnmsServer.setIdleTime(idleTime);
        return tcpIpIso8583AndTnmsServer;
    }
	
	@Bean
    public SAServer getSAServer() {
		return new SAServer();
    }
	
	@Bean
	public EndpointsDispatcher getEndpointsDispatcher() {
		EndpointsDispatcher dispatcher = new EndpointsDispatcher();
        dispatcher.setConfigHolder(configHolder);
        List<EndpointListener> listeners = new ArrayList<>();
        // Inside a @Configuration class, these calls go through the Spring proxy, so the
        // dispatcher gets the same singleton server beans rather than new instances. List order
        // fixes the order in which rebind unbinds and binds the servers.
        listeners.add(getTcpIpIso8583AndTnmsServer());
        listeners.add(getSAServer());
        dispatcher.setListeners(listeners);
        return dispatcher;
	}
	
	@Bean
	public ExecutorFilter executorFilter() {
	    return new ExecutorFilter();
	}
	
	@Bean
	public MdcInjectionFilter mdcInjectionFilter() {
	    // Keys the logging MDC on each session's remote address, so log lines carry the client
	    // address.
	    return new MdcInjectionFilter(MdcInjectionFilter.MdcKey.remoteAddress);
	}
	
	@Bean
	public LoggingFilter loggingFilter(){
		return new LoggingFilter();
	}
	
	public void setConfigHolder(ConfigPropertyHolder configHolder) {
		this.configHolder = configHolder;
	}

	public int getThreadCount() {
		return threadCount;
	}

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
