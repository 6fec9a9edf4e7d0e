/*
 * Unchecked exception, with a message and an optional cause, that the CAD service throws when
 * device certificate data fails its checks.
 */
package com.alterel.tm.cah.core.exceptions;

public class CahCertificateRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1967903503290732373L;
	public CahCertificateRuntimeException(String s) {
        super(s);
    }
	public CahCertificateRuntimeException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
