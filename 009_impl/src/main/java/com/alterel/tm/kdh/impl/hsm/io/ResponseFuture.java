/*
 * A single-use Future for one HSM reply. It is completed by HsmHandler through setResult and
 * awaited with wait/notifyAll on its own monitor. The constructor stores the future on the
 * session, and the handler only completes a future it finds there, so it must exist before the
 * reply arrives. Cancellation is not supported.
 */
package com.alterel.tm.kdh.impl.hsm.io;

import com.alterel.tm.kdh.impl.hsm.responses.DefaultResponse;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.session.IoSession;

public class ResponseFuture implements Future<DefaultResponse> {
    private ExecutionException exception;
    private DefaultResponse result;
	public ResponseFuture(IoSession session) {
		session.setAttribute(HsmHandler.ATTR_RESPONSE_FUTURE, this);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Cancellation always fails. Only a result, an error or a closed session ends the wait.
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public synchronized boolean isDone() {
		return done();
	}

	private boolean done() {
		return result != null || exception != null;
	}

	@Override
	public synchronized DefaultResponse get() throws InterruptedException, ExecutionException {
		while (!done())
			wait();
		if (exception != null)
			throw exception;
		return result;
	}

	@Override
	public synchronized DefaultResponse get(long timeout, TimeUnit unit) 
			throws InterruptedException, ExecutionException, TimeoutException {
		long waitStart = System.currentTimeMillis();
		while (!done()) {
			// The remaining wait is recomputed after each wake-up. For example, a 5-second timeout
			// with 2000 ms already elapsed waits 3000 ms more.
			int w = (int) (TimeUnit.MILLISECONDS.convert(timeout, unit) - (System.currentTimeMillis() - waitStart));
			if (w <= 0)
				throw new TimeoutException();
			wait(w);
		}
		// Done at this point, so get() returns or throws immediately.
		return get();
	}

	synchronized void setResult(DefaultResponse response) {
		// The first completion wins, and later results or errors are ignored.
		if (done())
			return;
		result = response;
		notifyAll();
	}

	synchronized void setResult(Throwable exception) {
		if (done())
			return;
		// Wrapped so both get methods throw it as ExecutionException with the original cause.
		this.exception = new ExecutionException(exception);
		notifyAll();
	}
}
