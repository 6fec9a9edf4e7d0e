/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.alterel.tm.cah.core.exceptions;

public class DuplicateSAMException extends Exception {
	private static final long serialVersionUID = 2899736946133428745L;
	public DuplicateSAMException(String message)
    {
        super(message);
    }
}
