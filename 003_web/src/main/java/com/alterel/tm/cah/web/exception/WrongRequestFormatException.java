/*
 * Checked exception that ConfigurationController throws for empty or non-numeric parameters, built
 * from a message alone or with its underlying cause kept.
 */
package com.alterel.tm.cah.web.exception;

public class WrongRequestFormatException extends Exception{
    
	private static final long serialVersionUID = -7238678151592886332L;

	public WrongRequestFormatException(String message, Throwable cause) {
        super(message, cause);
    }
	
	public WrongRequestFormatException(String message) {
        super(message);
    }
}
