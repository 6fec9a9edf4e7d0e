/*
 * Checked exception holding a message and an optional cause, which callers must catch or declare.
 */
package com.alterel.tm.kdh.core.exceptions;

public class RaptorImportException extends Exception {
    public RaptorImportException(String message, Throwable cause) {
        super(message, cause);
    }

    public RaptorImportException(String message) {
        super(message);
    }
}
