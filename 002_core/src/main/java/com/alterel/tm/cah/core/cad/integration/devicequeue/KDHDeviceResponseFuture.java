/*
 * Standalone future for a KDH reply, completed once by the endpoint callbacks while a caller
 * blocks in get; the device type only labels error and timeout messages. A received message yields
 * the first KDHDataField tag inside field 61, or null when field 61 is absent or holds no such
 * tag. A field 61 that fails to unmarshal, a failed response code or a protocol exception
 * completes it with an error that get rethrows as ExecutionException. Cancellation is not
 * supported.
 */
package com.alterel.tm.cah.core.cad.integration.devicequeue;

import com.alterel.tm.common.iso.Field61;
import com.alterel.tm.common.iso.Iso8583Message;
import com.alterel.tm.common.kdh.KDHDataField;
import com.alterel.tm.common.net.ProtocolException;
import com.alterel.tm.common.net.iso8583.ClientSideIso8583Endpoint;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.session.IoSession;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;

public class KDHDeviceResponseFuture implements Future<KDHDataField>, ClientSideIso8583Endpoint {

  private Marshaller marshaller = Marshaller.createSingleClassMarshaller(Field61.class);
  private KDHDataField result;
  private Exception resultEx;
  private boolean completed;
  private DeviceType deviceType;
  private long lastDeviceResponse;

  public KDHDeviceResponseFuture(DeviceType deviceType) {
    this.deviceType = deviceType;
  }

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
    synchronized (this) {
      return completed;
    }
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
        // The deadline is fixed on entry, so early wakeups wait only the remainder: with 5000 ms
        // and a wakeup after 1200 ms, the next wait is 3800 ms.
        long timeLeft = now + unit.toMillis(timeout) - System.currentTimeMillis();
        if (timeLeft <= 0) {
          throw new TimeoutException(deviceType.name().toUpperCase() + " response timed out");
        }
        wait(timeLeft);
      }
      if (resultEx != null) {
        throw new ExecutionException(resultEx);
      }
      return result;
    }
  }


  @Override
  public void handleReceivedMessage(IoSession session, Iso8583Message iso8583Message) {
    try {
      lastDeviceResponse = System.currentTimeMillis();

      KDHDataField kdhDataField = null;
      if (iso8583Message.bitmap.field61) {
        Field61 field61;
        try {
          field61 = (Field61) marshaller.unmarshal(new FifoBuffer(iso8583Message.field61));
        } catch (JumpException e) {
          // Turning the parse error into response code "96" lets callers handle it like any code
          // reported by the device.
          throw new ProtocolException.ResponseCodeException("96", "Error unmarshalling field #61 in " + deviceType.name().toUpperCase() + " response");
        }

        for (Object tag : field61.tags) {
          if (tag instanceof KDHDataField) {
            kdhDataField = (KDHDataField) tag;
            break;
          }
        }
      }

      // Completion and result are set under the monitor, so waiting get calls see both after
      // notifyAll.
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
        deviceType.name().toUpperCase() + " returned code " + responseCode);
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
