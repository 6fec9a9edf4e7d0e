/*
 * Checked exception holding a message and an optional cause, which callers must catch or declare.
 */
package com.alterel.tm.kdh.core.exceptions;

public class UCMSFileDataException extends Exception {
    public UCMSFileDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public UCMSFileDataException(String message) {
        super(message);
    }
}
