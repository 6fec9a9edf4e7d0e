/*
 * Talks to one device over TCP using Apache MINA. The constructor validates the address,
 * initPhysicalDevice builds the NIO connector with Iso8583Message marshalling, a logger and a
 * ClientIso8583IoHandler, connectAndGetSession opens a session, and one of the send methods runs a
 * single request/response dialog on that session. Calls must follow this order, because connecting
 * needs the connector and sending uses the handler created at init. Each send closes its session
 * when it finishes, so every request needs a fresh connect, and shutdownPhysicaCad disposes the
 * connector.
 */
package com.alterel.tm.cah.core.cad.integration.device;

import com.alterel.tm.cah.core.cad.integration.devicequeue.DeviceType;
import com.alterel.tm.cah.core.cad.integration.devicequeue.ISO8583ResponseFuture;
import com.alterel.tm.cah.core.cad.integration.devicequeue.KDHDeviceResponseFuture;
import com.alterel.tm.cah.core.exceptions.CahCertificateRuntimeException;
import com.alterel.tm.cah.core.exceptions.CahRuntimeException;
import com.alterel.tm.cah.core.exceptions.DeviceConnectRuntimeException;
import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.iso8583.ClientIso8583IoHandler;
import com.alterel.tm.common.net.iso8583.ClientRequestData;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.protocol.Jump;
import ru.evdebex.jump.protocol.JumpLogger;

public class PhysicalDevice {

  private static final Logger logger = LoggerFactory.getLogger(PhysicalDevice.class);
  
  /**
   * Uses the same octet rule as Cad: four dot-separated parts, each 0-255.
   */
  private static final Pattern PATTERN =
      Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

  public final static int IP_PORT_MIN_VALUE = 1;
  public final static int IP_PORT_MAX_VALUE = 65535;
  
  // request timeout in seconds, response timeout in milliseconds
  private int DEFAULT_DEVICE_REQUEST_TIMEOUT = 5;
  /**
   * With the defaults, the connect wait and reader idle time are 5 seconds, and each response may
   * take up to 15 seconds.
   */
  private int DEFAULT_DEVICE_RESPONSE_TIME = 15000;
  
  private String ip;
  private int port;
  
  /**
   * Stays null until initPhysicalDevice runs; connectAndGetSession and shutdownPhysicaCad both
   * check for that.
   */
  private NioSocketConnector socketConnector;
  
  /**
   * Set as the connector's handler at init; the send methods start and close their dialogs through
   * it.
   */
  private ClientIso8583IoHandler clientHandler;
  
  private int deviceRequestTimeout;
  private int deviceResponseTimeout;
  
  public PhysicalDevice(String ipAdress, int port) {
    if(!PATTERN.matcher(ipAdress).matches()) {
      throw new CahRuntimeException(String.format("Ip adress [%s] does not match the ipv4-address  patten ", ipAdress));
    }
    if(port < IP_PORT_MIN_VALUE || port > IP_PORT_MAX_VALUE) {
      throw new CahRuntimeException(String.format("Port [%s]  must be in between %s and %s",
          port, IP_PORT_MIN_VALUE, IP_PORT_MAX_VALUE));
    }
    this.ip = ipAdress;
    this.port = port;
    // Starts from the defaults, and the setters may override them later; a zero value makes init
    // and connect throw.
    this.deviceRequestTimeout = DEFAULT_DEVICE_REQUEST_TIMEOUT;
    this.deviceResponseTimeout = DEFAULT_DEVICE_RESPONSE_TIME;
  }
  
  public void initPhysicalDevice() {
    logger.info("Start initial device to ip=[{}] and port=[{}]..", ip, port);
    // Zero is rejected because these values feed the reader idle time here and the connect and
    // response waits later.
    if (this.deviceResponseTimeout == 0 || this.deviceRequestTimeout == 0) {
    	throw new CahRuntimeException(String.format("Timeout doesn't set for Ip adress [%s]. ", ip));
    }
      // Each call replaces the connector and handler. Timeouts changed after this call still
      // affect the connect and response waits, but not the idle time already configured.
      socketConnector = new NioSocketConnector();
      // MINA reads this idle time in seconds, the same unit as deviceRequestTimeout.
      socketConnector.getSessionConfig().setReaderIdleTime(this.deviceRequestTimeout);
      
      DefaultIoFilterChainBuilder chain = socketConnector.getFilterChain();
      Jump.addFilters(chain, Marshaller.createSingleClassMarshaller(Iso8583Message.class), false, false, false);
      Jump.addLogger(chain, new JumpLogger(logger));
      clientHandler = new ClientIso8583IoHandler();
      socketConnector.setHandler(clientHandler);
      logger.info("POS Physical device successful initial with ip=[{}] and port=[{}]..", ip, port);
  }
  
  public IoSession connectAndGetSession() {
    logger.info("Start connect to Physical device POS with ip=[{}] and port=[{}]..", ip, port);
    if (socketConnector == null) {
      throw new DeviceConnectRuntimeException("NioSocketConnector doesn't initialized. Init Device");
    }
      // connect returns immediately, and the session becomes usable only once the future reports
      // that it is connected.
      ConnectFuture connectFuture = socketConnector.connect(new InetSocketAddress(ip, port));
      if (this.deviceResponseTimeout == 0) {
    	throw new CahRuntimeException(String.format("Timeout doesn't set for Ip adress [%s]. ", ip));
      }
      try {
        // Waits at most deviceRequestTimeout seconds; if time runs out, await simply returns, and
        // the isConnected check below catches the failure.
        connectFuture.await(this.deviceRequestTimeout, TimeUnit.SECONDS);
      }
      catch (InterruptedException e) {
        // Cancelling stops the pending connect from completing after the caller has already been
        // given the exception.
        connectFuture.cancel();
        throw new DeviceConnectRuntimeException(
            String.format("Cannot init socket POS Physical device with ip=[%s] and port=[%s]. Exception: %s", ip, port, e.getMessage()), e);
      }
      // Covers both a refused connection and an expired wait, so the caller never receives an
      // unconnected session.
      if (!connectFuture.isConnected()) {
        connectFuture.cancel();
        if (connectFuture.isConnected()) {
          connectFuture.getSession().close(true);
        }
        throw new DeviceConnectRuntimeException(String.format("Cannot connect to POS Physical device with ip=[%s] and port=[%s].", ip, port));
      }
      logger.info("POS Physical device successful connected with ip=[{}] and port=[{}]..", ip, port);
      return connectFuture.getSession();
  }
  
  public KDHDataField sendKDHDataFieldRequest(ClientRequestData requestData, IoSession session) {
    logger.info("Start sending request to device  with ip=[{}] and port=[{}]..", ip, port);
    if (session == null) {
      throw new DeviceConnectRuntimeException("IO Session doesn't initialized. Init Device and get Session");
    }
      try {
          KDHDeviceResponseFuture responce = new KDHDeviceResponseFuture(DeviceType.cad);
          clientHandler.startDialog(session, requestData, responce);
          logger.info("POS Physical device request get successful ip=[{}] and port=[{}]..", ip, port);
          // Blocks for up to deviceResponseTimeout milliseconds (15000 by default) for the reply
          // delivered through the future passed to startDialog.
          return responce.get(this.deviceResponseTimeout, TimeUnit.MILLISECONDS);
      }
      catch (ProtocolException | InterruptedException | ExecutionException | TimeoutException e) {
        logger.error("POS Physical device  request processed error ip=[{}] and port=[{}]..", ip, port);
        throw new CahCertificateRuntimeException(e.getMessage(), e);
      }
      finally {
        clientHandler.closeDialog(session, true);
        session.close(true);
      }
    
  }
  
  /**
   * Uses the same dialog, wait and cleanup as sendKDHDataFieldRequest, but the future yields the
   * Iso8583Message reply itself.
   */
  public Iso8583Message sendISO8583Request(ClientRequestData requestData, IoSession session) {
    logger.info("Start sending request to device with ip=[{}] and port=[{}]..", ip, port);
    if (session == null) {
      throw new DeviceConnectRuntimeException("IO Session doesn't initialized. Init Device and get Session");
    }
      try {
          ISO8583ResponseFuture responce = new ISO8583ResponseFuture();
          clientHandler.startDialog(session, requestData, responce);
          logger.info("POS Physical device request get successful ip=[{}] and port=[{}]..", ip, port);
          return responce.get(this.deviceResponseTimeout, TimeUnit.MILLISECONDS);
      }
      catch (ProtocolException | InterruptedException | ExecutionException | TimeoutException e) {
        logger.error("POS Physical device  request processed error ip=[{}] and port=[{}]..", ip, port);
        throw new CahCertificateRuntimeException(e.getMessage(), e);
      }
      finally {
        clientHandler.closeDialog(session, true);
        session.close(true);
      }
    
  }
  
  public void shutdownPhysicaCad() {
    // Does nothing before initPhysicalDevice; dispose(false) does not wait for disposal to finish.
    if(this.socketConnector != null) {
      socketConnector.dispose(false);
    }
  }

  public int getDeviceRequestTimeout() {
    return deviceRequestTimeout;
  }

  /**
   * A new value applies to the next connectAndGetSession wait, but reaches the reader idle time
   * only on the next initPhysicalDevice.
   */
  public void setDeviceRequestTimeout(int deviceRequestTimeout) {
    this.deviceRequestTimeout = deviceRequestTimeout;
  }

  public int getDeviceResponseTimeout() {
    return deviceResponseTimeout;
  }

  /**
   * Read on every send, so a change applies from the next request on.
   */
  public void setDeviceResponseTimeout(int deviceResponseTimeout) {
    this.deviceResponseTimeout = deviceResponseTimeout;
  }
  
}
