package com.alterel.tm.kdh.web.exceptions;

/**
 * Thrown when the current user lacks the privilege a job needs; unchecked.
 */
public class AccessDeniedException extends RuntimeException {
    public AccessDeniedException(String message) {
        super(message);
    }
}
