package com.alterel.tm.kdh.core.exceptions;

/**
 * Checked exception for a change refused because other rows still refer to the row, or because a
 * unique value is taken.
 */
public class ConstraintViolationException extends Exception {
    private static final long serialVersionUID = 4529871093865430187L;

    public ConstraintViolationException(String message) {
        super(message);
    }
}
