/*
 * Future for a whole ISO 8583 reply, completed once by the client endpoint callbacks on the I/O
 * thread while a caller blocks in get. A received message is accepted only if field 61 is present
 * and unmarshals and, when present, field 48 unmarshals too. Otherwise the future fails with
 * response code "96". A failed response code or protocol exception also completes it with that
 * error, which get rethrows wrapped in ExecutionException. Cancellation is not supported.
 */
package com.alterel.tm.cah.core.cad.integration.devicequeue;

import com.alterel.tm.common.iso.Field48;
import com.alterel.tm.common.iso.Field61;
import com.alterel.tm.common.iso.Iso8583Message;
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

public class ISO8583ResponseFuture implements Future<Iso8583Message>, ClientSideIso8583Endpoint {

  private Exception resultEx;
  private boolean completed;
  private Iso8583Message result;
  private Marshaller field61Marshaller = Marshaller.createSingleClassMarshaller(Field61.class);
  private Marshaller field48Marshaller = Marshaller.createSingleClassMarshaller(Field48.class);
  private long lastDeviceResponse;

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return false;
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public synchronized boolean isDone() {
    return completed;
  }

  @Override
  public Iso8583Message get()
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
  public Iso8583Message get(long timeout, TimeUnit unit)
          throws InterruptedException, ExecutionException, TimeoutException {
    synchronized (this) {
      long now = System.currentTimeMillis();
      while (!completed) {
        // The deadline is fixed on entry, so a wakeup without completion waits only the remainder:
        // with 10 s and a wakeup after 3 s, the next wait is 7 s.
        long timeLeft = now + unit.toMillis(timeout) - System.currentTimeMillis();
        if (timeLeft <= 0) {
          throw new TimeoutException(" Response timed out");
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

      // Validation throws ResponseCodeException, which the catch below stores as the failure in
      // place of the message.
      validate61and48ISOFields(iso8583Message);

      synchronized (this) {
        completed = true;
        result = iso8583Message;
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
        "ISO8583 response returned code " + responseCode);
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

  /**
   * Parses only to prove the fields decode; the decoded values are discarded, and the caller
   * receives the raw message. Field 48 is checked only when field 61 is present, because a missing
   * field 61 fails first.
   */
  private void validate61and48ISOFields(Iso8583Message iso8583Message)
          throws ProtocolException.ResponseCodeException{
    if (iso8583Message.bitmap.field61) {
      try {
        field61Marshaller.unmarshal(new FifoBuffer(iso8583Message.field61));
      } catch (JumpException e) {
        throw new ProtocolException.ResponseCodeException("96", "Error unmarshalling field #61 in ISO8583 response");
      }

      if (iso8583Message.bitmap.field48) {
        try {
          field48Marshaller.unmarshal(new FifoBuffer(iso8583Message.field48));
        } catch (JumpException e) {
          throw new ProtocolException.ResponseCodeException("96", "Error unmarshalling field #48 in ISO8583 response");
        }
      }
    }else{
      throw new ProtocolException.ResponseCodeException("96", "Field #61 empty in ISO8583 response");
    }
  }
}
