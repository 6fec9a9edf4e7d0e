/*
 * Unchecked exception with a message and an optional cause; the CAD service throws it for empty
 * required parameters.
 */
package com.alterel.tm.cah.core.exceptions;

public class CahRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1832994357492733208L;
	public CahRuntimeException(String s) {
        super(s);
    }
	public CahRuntimeException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
