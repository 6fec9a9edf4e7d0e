/*
 * Checked exception holding a message and an optional cause, so callers must catch it or declare
 * it.
 */
package com.alterel.tm.kdh.core.exceptions;

public class DTSImportException extends Exception {
    private static final long serialVersionUID = -6831424259237865512L;

    public DTSImportException(String message, Throwable cause) {
        super(message, cause);
    }

    public DTSImportException(String message) {
        super(message);
    }
}
