/*
 * Message body that controllers serialize to JSON for error replies. The message-only constructor
 * leaves the stack trace, timeout and exception name unset. The full constructor also captures the
 * throwable's printed stack trace as text and stores a timeout.
 */
package com.alterel.tm.cah.web.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MessageResponse {
	private String message;
	private String stackTrace;
	private Integer timeout;
	private String exceptionName;
	
	public MessageResponse(String message) {
		this.message = message;
	}
	
	public MessageResponse(String message, Throwable throwable, int timeout) {
		// A null message is replaced by a generic server-error text.
		this.message = message != null ? message : "Server error occured. Please contact support.";
		if (throwable != null) {
			StringWriter errors = new StringWriter();
			throwable.printStackTrace(new PrintWriter(errors));
			this.stackTrace = errors.toString();
		}
		
		this.timeout = timeout;
	}
	
	public String getMessage() { return message; }
	public String getStackTrace() { return stackTrace; }
	// timeout is unset when built from a message only
	public int getTimeout() { return timeout == null ? 0 : timeout; }
	public String getExceptionName() { return exceptionName; }
	public void setExceptionName(String exceptionName) { this.exceptionName = exceptionName; }
}
