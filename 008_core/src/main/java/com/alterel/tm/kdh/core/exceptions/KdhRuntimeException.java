/*
 * Unchecked exception holding a message and an optional cause, so methods need not declare it.
 */
package com.alterel.tm.kdh.core.exceptions;

public class KdhRuntimeException extends RuntimeException {
    public KdhRuntimeException(String message) {
        super(message);
    }

    public KdhRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
