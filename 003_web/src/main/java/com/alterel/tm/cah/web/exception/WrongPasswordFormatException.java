/*
 * Checked exception holding only a message, so callers have to catch or declare it.
 */
package com.alterel.tm.cah.web.exception;

public class WrongPasswordFormatException extends Exception{
    
	private static final long serialVersionUID = -2844457983860313610L;

	public WrongPasswordFormatException(String message) {
        super(message);
    }
}
