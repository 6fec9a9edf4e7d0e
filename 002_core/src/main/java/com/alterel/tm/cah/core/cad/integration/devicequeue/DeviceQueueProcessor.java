/*
 * Serializes KDH security-device requests onto one TCP link. Callers enqueue SecurityDeviceRequest
 * objects with addRequest, and a single daemon thread started by initDeviceQueueThread takes them
 * one at a time. For each, it wraps the request data in ISO 8583 field 61, with optional fields 48
 * and 42, sends it through a lazily reconnected MINA connector, and blocks on a
 * DeviceResponseFuture until the I/O handler completes it. Outcomes go to the request's listener,
 * and link state goes to the statistics collector. Host and port must be set before
 * initDeviceQueueThread; destroy stops the thread and then disposes the connector.
 */
package com.alterel.tm.cah.core.cad.integration.devicequeue;

import com.alterel.tm.common.devicequeue.SecurityDeviceRequest;
import com.alterel.tm.common.devicequeue.SecurityDeviceResponseListener;
import com.alterel.tm.common.devicequeue.SecurityDeviceStatus;
import com.alterel.tm.common.iso.Field48;
import com.alterel.tm.common.iso.Field61;
import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.net.NetworkProtocol;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.iso8583.ClientIso8583IoHandler;
import com.alterel.tm.common.net.iso8583.ClientRequestData;
import com.alterel.tm.common.net.iso8583.ClientSideIso8583Endpoint;
import com.alterel.tm.common.stat.StatSubject;
import com.alterel.tm.common.stat.StatisticsCollector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.protocol.Jump;
import ru.evdebex.jump.protocol.JumpLogger;

/**
 * Queue processor to handle only KDH requests
 */
@Component ("cadQueueProcessor")
@Scope ("prototype")
public class DeviceQueueProcessor implements DisposableBean, Runnable {

  private Thread thread;
  // Bounded by the size given to initDeviceQueueThread and null until then, so addRequest and
  // getQueueSize need that call first.
  private ArrayBlockingQueue<SecurityDeviceRequest> queue;
  // Millisecond budget measured from the request's own request time: checked before and after
  // connecting, and also used in full as the wait for the device reply.
  private long responseTime = 15000;
  private Logger logger = LoggerFactory.getLogger(getClass());
  private NioSocketConnector connector;
  private String deviceHost;
  private int devicePort;
  private ClientIso8583IoHandler clientIoHandler;
  private IoSession clientSession;
  private Marshaller field61Marshaller = Marshaller.createSingleClassMarshaller(
      Field61.class);
  // Passed to the connector as reader idle time, which MINA counts in seconds.
  private int deviceResponseTimeout = 5;
  private DeviceType deviceType = DeviceType.cad;

  private StatisticsCollector statisticsCollector;
  private StatSubject statDeviceStatus;
  private Marshaller field48Marshaller = Marshaller.createSingleClassMarshaller(
      Field48.class);
  // Written by the I/O thread whenever a reply arrives and read by the queue thread to pace sends,
  // hence volatile.
  private volatile long lastDeviceResponse;
  
  @Autowired 
  public DeviceQueueProcessor(StatisticsCollector statisticsCollector) {
    super();
    this.statisticsCollector = statisticsCollector;
  }

  @Override
  public void destroy()
          throws Exception {
    if (thread != null && thread.isAlive()) {
      thread.interrupt();
      thread.join();
    }
    if (connector != null) {
      connector.dispose();
    }
  }

  // Call once, after host and port are set: the thread name records them at this point, and the
  // stat subject is keyed by device type, e.g. "state.cad".
  public void initDeviceQueueThread(int maxQueueSize) {
    statDeviceStatus = new StatSubject("state."+deviceType.name(), false, false, false);
    thread = new Thread(this);
    thread.setDaemon(true);
    thread.setName(String.format("%s queue processor ip[%s], port [%s]", deviceType.name().toUpperCase(), deviceHost, devicePort));
    queue = new ArrayBlockingQueue<>(maxQueueSize);
    thread.start();
  }

  @Override
  public void run() {
    try {
      while (!thread.isInterrupted()) {
        SecurityDeviceRequest request = queue.take();

        // Keeps at least 100 ms between the last device reply and the next send: with a reply at
        // t=1000 and the request taken at t=1030 the thread sleeps 70 ms, while at t=1150 it does
        // not wait. Zero means no reply yet, so the first request is not delayed.
        if (lastDeviceResponse != 0) {
          long waitTime = Math.max(0, 100 - (System.currentTimeMillis() - lastDeviceResponse));
          if (waitTime > 0) {
            Thread.sleep(waitTime);
          }
        }

        SecurityDeviceResponseListener listener = request.getListener();
        boolean closeOnFailure = false;
        try {
          // Retries only connection failures: an IOException from checkAndReconnect logs, reports
          // error state and sleeps 1 s before looping, until the expiry check throws
          // TimeoutException; every other path leaves by break or exception.
          while (true) {
            try {
              // An expired request is dropped before the link is touched; closeOnFailure is still
              // false here, so the connection is kept.
              if (
                  System.currentTimeMillis() - request.getRequestTime()
                      > responseTime
                      ) {
                throw new TimeoutException("Request in queue is expired");
              }

              checkAndReconnect();
              statisticsCollector.reportNetworkValue(NetworkProtocol.tcpip, statDeviceStatus,SecurityDeviceStatus.ok.getValue());

              // Checked again because connecting may use up the budget, e.g. with 15000 ms and a
              // request already 14000 ms old, a 2 s connect expires it here.
              if (
                  System.currentTimeMillis() - request.getRequestTime()
                      > responseTime
                      ) {
                throw new TimeoutException("Time out while connectint to "+deviceType.name().toUpperCase());
              }

              // The raw request data becomes the single tag of field 61, the payload field handed
              // to ClientRequestData.
              Field61 field61 = new Field61(new Object[]{request.getRequestData()});
              FifoBuffer field61Buf = new FifoBuffer();
              field61Marshaller.marshall(field61, field61Buf);

              DeviceResponseFuture result = new DeviceResponseFuture();
              ClientRequestData requestData = new ClientRequestData(1800, request.getProcessingCode(), 61, field61Buf.toByteArray());

              Field48 field48 = request.getDeviceInfoField();
              if (field48 != null) {
                FifoBuffer field48Buf = new FifoBuffer();
                field48Marshaller.marshall(field48, field48Buf);

                requestData.setField(48, field48Buf.toByteArray());
              }

              // Serial numbers longer than 15 characters are sent as a blank field 42
              if (request.getSerialNumber() != null) {
                if(request.getSerialNumber().length() > 15){
                  requestData.setField(42, "               ");
                }else {
                  requestData.setField(42, request.getSerialNumber());
                }
              }

              // The future is registered as the dialog's endpoint, so the I/O handler's callbacks
              // complete it on the MINA thread while this thread waits below.
              clientIoHandler.startDialog(clientSession, requestData, result);

              KDHDataField deviceResponse = null;
              try {
                // Waits the full responseTime from now, regardless of time already spent queued; a
                // null result means the reply had no field 61 or no KDHDataField tag in it.
                deviceResponse = result.get(responseTime, TimeUnit.MILLISECONDS);
                listener.handleSuccessResponse(request, deviceResponse);
                break;
              } catch (TimeoutException e) {
                closeOnFailure = true;
                throw e;
              } catch (ExecutionException e) {
                // A device response code keeps the connection and is forwarded as is, including
                // the "96" produced when the reply's field 61 fails to unmarshal.
                if (e.getCause() instanceof ProtocolException.ResponseCodeException) {
                  logger.info("{} responded with error {}", deviceType.name().toUpperCase(), ((ProtocolException.ResponseCodeException) e.getCause()).getResponseCode());
                  listener.handleErrorResponse(request, ((ProtocolException.ResponseCodeException) e.getCause()).getResponseCode());
                } else {
                  // Any other cause, such as a session protocol exception, reports "96" and drops
                  // the connector so checkAndReconnect builds a new one.
                  closeOnFailure = true;
                  listener.handleErrorResponse(request, "96");
                  logger.warn("Severe error in "+deviceType.name().toUpperCase() + " link", (Exception) e.getCause());
                  statisticsCollector.reportNetworkValue(NetworkProtocol.tcpip, statDeviceStatus,SecurityDeviceStatus.error.getValue());
                  if (connector != null) {
                    connector.dispose();
                    connector = null;
                  }
                }
                break;
              }
            } catch (IOException e) {
              logger.warn("Error connecting to "+deviceType.name().toUpperCase(), e);
              statisticsCollector.reportNetworkValue(NetworkProtocol.tcpip, statDeviceStatus,SecurityDeviceStatus.error.getValue());
              Thread.sleep(1000);
            }
          }
        } catch (TimeoutException e) {
          logger.warn("Request {} to {} timed out: {}", request.getSourceId(), deviceType.name().toUpperCase(), e.getMessage());
          listener.handleErrorResponse(request, "96");
          if (closeOnFailure && connector != null && connector.isActive()) {
            connector.dispose();
            connector = null;
          }
          statisticsCollector.reportNetworkValue(NetworkProtocol.tcpip, statDeviceStatus,SecurityDeviceStatus.error.getValue());
        } catch (JumpException e) {
          logger.error("Error marshalling request for "+request.getSourceId(), e);
          listener.handleErrorResponse(request, "96");
        } catch (ProtocolException e) {
          logger.error("Protocol exception while sending request for "+request.getSourceId(), e);
          listener.handleErrorResponse(request, "96");
        }
      }
    } catch (InterruptedException exc) {
      // terminating
    }
  }

  // Reuses an active connector; otherwise it disposes any stale one and builds a new connector
  // with ISO 8583 marshalling filters, a logging filter and a fresh SecurityDeviceClientIoHandler,
  // then blocks until connected. clientIoHandler and clientSession are replaced together here and
  // used by run to start dialogs.
  private void checkAndReconnect()
          throws IOException, InterruptedException {
    boolean needCloseConnector = false;
    if (connector != null && connector.isActive()) {
      return;
    }
    if (connector != null) {
      connector.dispose();
      connector = null;
    }
    try {
      logger.info("Connecting to {}..", deviceType.name().toUpperCase());
      connector = new NioSocketConnector();
      connector.getSessionConfig().setReaderIdleTime(deviceResponseTimeout);
      DefaultIoFilterChainBuilder chain = connector.getFilterChain();
      Jump.addFilters(chain,
        Marshaller.createSingleClassMarshaller(Iso8583Message.class),
        false, false, false);
      Jump.addLogger(chain, new JumpLogger(logger));
      clientIoHandler = new SecurityDeviceClientIoHandler();
      connector.setHandler(clientIoHandler);

      ConnectFuture connectFuture = connector.connect(new InetSocketAddress(deviceHost, devicePort));
      connectFuture.await();
      if (!connectFuture.isConnected()) {
        throw new IOException("Cannot connect to "+deviceType.name().toUpperCase(), connectFuture.getException());
      }

      clientSession = connectFuture.getSession();
      logger.info("Connection to {} estabished", deviceType.name().toUpperCase());
      // Marks success; the finally block disposes and nulls the half-built connector whenever this
      // point is not reached, whether through the IOException above or any other exception.
      needCloseConnector = true;
    } finally {
      if (!needCloseConnector) {
        connector.dispose(false);
        connector = null;
      }
    }

  }

  // Reports idle link state once a session closes, after the base handler's own close handling.
  public class SecurityDeviceClientIoHandler
          extends ClientIso8583IoHandler {

    @Override
    public void sessionClosed(IoSession session)
            throws Exception {
      super.sessionClosed(session);
      statisticsCollector.reportNetworkValue(NetworkProtocol.tcpip, statDeviceStatus,SecurityDeviceStatus.idle.getValue());
    }
  }

  // One-shot future per request: one of the three endpoint callbacks completes it on the I/O
  // thread, and get blocks on this object's monitor until then. Cancellation is not supported.
  protected class DeviceResponseFuture
          implements Future<KDHDataField>, ClientSideIso8583Endpoint {

    private Marshaller marshaller = Marshaller.createSingleClassMarshaller(Field61.class);
    private KDHDataField result;
    private Exception resultEx;
    private boolean completed;

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
    }

    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public boolean isDone() {
      return completed;
    }

    @Override
    public KDHDataField get()
            throws InterruptedException, ExecutionException {
      synchronized (this) {
        while (!completed) {
          wait();
        }
        if (resultEx != null) {
          throw new ExecutionException(resultEx);
        }
        return result;
      }
    }

    @Override
    public KDHDataField get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
      synchronized (this) {
        long now = System.currentTimeMillis();
        while (!completed) {
          // The deadline is fixed on entry, so early wakeups wait only the remainder: with 15000
          // ms and a wakeup after 4000 ms, the next wait is 11000 ms.
          long timeLeft = now + unit.toMillis(timeout) - System.currentTimeMillis();
          if (timeLeft <= 0) {
            throw new TimeoutException(deviceType.name().toUpperCase()+" response timed out");
          }
          wait(timeLeft);
        }
        if (resultEx != null) {
          throw new ExecutionException(resultEx);
        }
        return result;
      }
    }

    public DeviceResponseFuture() {
    }

    @Override
    public void handleReceivedMessage(IoSession session, Iso8583Message iso8583Message) {
      try {
        // Stamped before parsing, so even a malformed reply delays the next send through the 100
        // ms pacing in run.
        lastDeviceResponse = System.currentTimeMillis();

        KDHDataField kdhDataField = null;
        if (iso8583Message.bitmap.field61) {
          Field61 field61;
          try {
            field61 = (Field61) marshaller.unmarshal(new FifoBuffer(iso8583Message.field61));
          } catch (JumpException e) {
            throw new ProtocolException.ResponseCodeException("96", "Error unmarshalling field #61 in " + deviceType.name().toUpperCase() + " response");
          }

          // The first KDHDataField tag wins; other tag types are skipped, and a field 61 without
          // one yields a null result.
          for (Object tag : field61.tags) {
            if (tag instanceof KDHDataField) {
              kdhDataField = (KDHDataField) tag;
              break;
            }
          }
        }

        synchronized (this) {
          completed = true;
          result = kdhDataField;
          notifyAll();
        }
      } catch (ProtocolException.ResponseCodeException e) {
        synchronized (this) {
          completed = true;
          resultEx = e;
          notifyAll();
        }
      }

    }

    @Override
    public void handleFailedResponseCode(IoSession session, String responseCode) {
      synchronized (this) {
        completed = true;
        resultEx = new ProtocolException.ResponseCodeException(responseCode,
          deviceType.name().toUpperCase()+" returned code " + responseCode);
        notifyAll();
      }
    }

    @Override
    public void handleProtocolException(IoSession session, ProtocolException e, boolean connectionAlive) {
      synchronized (this) {
        completed = true;
        resultEx = e;
        notifyAll();
      }
    }
  }


  // Non-blocking: returns false and drops the request when the queue already holds maxQueueSize
  // entries.
  public boolean addRequest(SecurityDeviceRequest request) {
    logger.info("add request from {}..",request.getSerialNumber());
    return queue.offer(request);
  }

  public int getQueueSize(){
    return queue.size();
  }

  public long getResponseTime() {
    return responseTime;
  }

  public void setResponseTime(long responseTime) {
    this.responseTime = responseTime;
  }

  public String getDeviceHost() {
    return deviceHost;
  }

  public void setDeviceHost(String host) {
    this.deviceHost = host;
  }

  public int getDevicePort() {
    return devicePort;
  }

  public void setDevicePort(int port) {
    this.devicePort = port;
  }

  public StatisticsCollector getStatisticsCollector() {
    return statisticsCollector;
  }

  public void setStatisticsCollector(StatisticsCollector statisticsCollector) {
    this.statisticsCollector = statisticsCollector;
  }

  public DeviceType getDeviceType() {
    return deviceType;
  }
}
