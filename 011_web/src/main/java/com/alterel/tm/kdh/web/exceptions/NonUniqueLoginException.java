/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.alterel.tm.kdh.web.exceptions;

public class NonUniqueLoginException extends Exception {
    private static final long serialVersionUID = 1730652755866514442L;

    public NonUniqueLoginException(String message)	{
        super(message);
    }
}
