package com.alterel.tm.cah.web.exception;

/**
 * Unchecked exception for a password that fails the rules or the check of the old password.
 */
public class PasswordVerificationException extends RuntimeException {

	private static final long serialVersionUID = 3126414953713620543L;

	public PasswordVerificationException(String message) {
		super(message);
	}

	public PasswordVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
