/*
 * Unchecked exception that carries a message and, optionally, the cause that led to it.
 */
package com.alterel.tm.cah.core.exceptions;

public class DeviceConnectRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 2066875538325601819L;
	public DeviceConnectRuntimeException(String s) {
        super(s);
    }
	public DeviceConnectRuntimeException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
