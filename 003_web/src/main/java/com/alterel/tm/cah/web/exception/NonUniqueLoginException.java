/*
 * Checked exception with a message only; callers must catch or declare it.
 */
package com.alterel.tm.cah.web.exception;

public class NonUniqueLoginException extends Exception {
	
	private static final long serialVersionUID = 9007826628521355451L;

	public NonUniqueLoginException(String message) {
		super(message);
	}
}
